/*
 * Converts between stored rows of eb_centralapprecord and ApproveRecord objects. getApproveRecord
 * reads one row by bill number, together with its entry rows. saveApproveRecord builds and saves
 * one row per record. Both map the same seven entry fields, so a record read here and handed back
 * keeps its entries. Callers reach both methods through the single instance from getInstance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;

/** The approval records of central approval bills: rows of eb_centralapprecord {billno, model, entryentity}. */
public class ApproveRecordUtil {

    public static final String ENTITY = "eb_centralapprecord";
    private static final ApproveRecordUtil INSTANCE = new ApproveRecordUtil();

    public static ApproveRecordUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when no row has this bill number. getRevokeCheckInfo reads a null record, or
     * one without entries, as nothing approved yet.
     */
    public ApproveRecord getApproveRecord(String billNo) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "*", new QFilter("billno", "=", billNo).toArray());
        if (row == null) {
            return null;
        }
        // The model and id come from the stored row, so the returned record carries the row's own
        // id into a later save.
        ApproveRecord record = new ApproveRecord(billNo, row.getLong("model"));
        record.setId(row.getLong("id"));
        // Each entry row becomes one ApproveRecordEntry, appended in the collection's order; a row
        // without entries adds none.
        for (DynamicObject e : row.getDynamicObjectCollection("entryentity")) {
            ApproveRecordEntry entry = new ApproveRecordEntry();
            entry.setPlans(e.getString("plans"));
            entry.setApprover(e.getLong("approver"));
            entry.setAdminOrg(e.getLong("adminorg"));
            entry.setApproveNode(e.getString("approvenode"));
            entry.setApproveNodeNumber(e.getString("approvenodenumber"));
            entry.setApproveStatus(e.getString("approvestatus"));
            entry.setApproveDate(e.getDate("approvedate"));
            record.getApproveRecordEntries().add(entry);
        }
        return record;
    }

    public void saveApproveRecord(Collection<ApproveRecord> records) {
        for (ApproveRecord record : records) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The record's id goes onto the new row, so a record read earlier is written with the
            // id it was loaded under.
            row.set("id", record.getId());
            row.set("billno", record.getBillNo());
            row.set("model", record.getModel());
            // Entry rows are rebuilt from the record's entry list, in the list's order.
            DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
            for (ApproveRecordEntry entry : record.getApproveRecordEntries()) {
                DynamicObject e = entries.addNew();
                e.set("plans", entry.getPlans());
                e.set("approver", entry.getApprover());
                e.set("adminorg", entry.getAdminOrg());
                e.set("approvenode", entry.getApproveNode());
                e.set("approvenodenumber", entry.getApproveNodeNumber());
                e.set("approvestatus", entry.getApproveStatus());
                e.set("approvedate", entry.getApproveDate());
            }
            // Each record is saved by its own call, not as one batch.
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
