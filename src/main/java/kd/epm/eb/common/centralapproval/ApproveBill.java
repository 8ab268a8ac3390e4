/*
 * A mutable bean for a central approval bill that holds its id, bill number, model, parent bill,
 * status, audit details, current node, a process plan map and its entry list. Callers fill it
 * through the setters, and only the entry list has a starting value.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A central approval bill, eb_centralappbill. */
public class ApproveBill {

    private Long id;
    private String billNo;
    private Long model;
    /**
     * A primitive long, so it reads 0 when never set, while the Long fields read null.
     */
    private long parentId;
    /**
     * Held as the enum rather than the stored code; AppBillStatusEnum.getByNumber converts a code
     * and gives null for one it does not know.
     */
    private AppBillStatusEnum billStatus;
    private Long auditor;
    private Date auditDate;
    private String curNode;
    /**
     * Keyed by a Long id with a set of strings for each key; it stays null until
     * setCentralProcessPlan is called.
     */
    private Map<Long, Set<String>> centralProcessPlan;
    /**
     * Starts as an empty list and has no setter, so callers add entries through
     * getApproveBillEntries.
     */
    private List<ApproveBillEntry> approveBillEntries = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public AppBillStatusEnum getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(AppBillStatusEnum billStatus) {
        this.billStatus = billStatus;
    }

    public Long getAuditor() {
        return auditor;
    }

    public void setAuditor(Long auditor) {
        this.auditor = auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public Map<Long, Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }

    public void setCentralProcessPlan(Map<Long, Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return approveBillEntries;
    }
}
