/*
 * Holds one approval record: the bill number and model are fixed at construction, the id is set
 * later, and step entries are attached by adding to the list that getApproveRecordEntries returns.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.List;

/** The approval record of a central approval bill, eb_centralapprecord. */
public class ApproveRecord {

    private Long id;
    private final String billNo;
    private final Long model;
    /**
     * The getter returns this list itself, so adding to the returned list is the only way entries
     * reach the record.
     */
    private final List<ApproveRecordEntry> approveRecordEntries = new ArrayList<>();

    public ApproveRecord(String billNo, Long model) {
        this.billNo = billNo;
        this.model = model;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getModel() {
        return model;
    }

    public List<ApproveRecordEntry> getApproveRecordEntries() {
        return approveRecordEntries;
    }
}
