/*
 * Reads and changes the reject bills linked to approve bills: it lists the numbers of those in
 * process, and voids, audits or deletes them. Each status change loads only the status field, sets
 * it on every match and saves them all together.
 */
package kd.epm.eb.business.approveBill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 汇报驳回（红冲）单 eb_rejectbill {billno, approvebill, status: A处理中/C已审核/X已作废} */
public class RejectOnReportService {

    private static final String ENTITY = "eb_rejectbill";
    private static final RejectOnReportService INSTANCE = new RejectOnReportService();

    public static RejectOnReportService getInstance() {
        return INSTANCE;
    }

    public Set<String> getRejectBillNos(Set<Long> approveBillIds) {
        Set<String> billNos = new HashSet<>(16);
        // Only in-process (A) reject bills give a number, and the set drops repeats.
        QFilter filter = new QFilter("approvebill", "in", approveBillIds).and("status", "=", "A");
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "billno", filter.toArray())) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    public void discardRefRejectBills(Set<Long> approveBillIds) {
        // Every reject bill of these approve bills that is not yet voided becomes voided, whatever
        // its current status.
        setStatus(new QFilter("approvebill", "in", approveBillIds).and("status", "!=", "X"), "X");
    }

    public void auditSelfRejectBill(Set<Long> rejectBillIds) {
        setStatus(new QFilter("approvebill", "in", rejectBillIds).and("status", "=", "A"), "C");
    }

    public void deleteRefRejectBills(Set<Long> approveBillIds) {
        // Deletes the linked reject bills whatever their status.
        DeleteServiceHelper.delete(ENTITY, new QFilter("approvebill", "in", approveBillIds).toArray());
    }

    private void setStatus(QFilter filter, String status) {
        DynamicObject[] rejectBills = BusinessDataServiceHelper.load(ENTITY, "status", filter.toArray());
        for (DynamicObject rejectBill : rejectBills) {
            rejectBill.set("status", status);
        }
        SaveServiceHelper.save(rejectBills);
    }
}
