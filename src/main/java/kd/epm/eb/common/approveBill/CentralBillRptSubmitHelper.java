/*
 * Keeps a central approval bill's submit records in eb_centralsubmitrecord. buildSubmitRecord
 * first deletes the bill's existing records, then asks ApproveUtils for the report processes the
 * bill refers to and writes one record per process found, holding the bill id, the process id and
 * that process's org.
 */
package kd.epm.eb.common.approveBill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

/** 集中提交记录 eb_centralsubmitrecord {approvebill, reportprocess, org} */
public class CentralBillRptSubmitHelper {

    private static final String ENTITY = "eb_centralsubmitrecord";

    public static void buildSubmitRecord(ApproveBillInfo billInfo) {
        // Deleting first makes rebuilding repeatable: a second call replaces the records instead
        // of adding duplicates.
        delSubmitRecord(Set.of(billInfo.getId()));
        Set<Long> processIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Set.of(billInfo.getId()));
        // Only ids that have a row in eb_reportprocess get a record; the query silently drops any
        // others.
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "id,org", new QFilter("id", "in", processIds).toArray())) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("approvebill", billInfo.getId());
            record.set("reportprocess", process.getLong("id"));
            record.set("org", process.getLong("org"));
            // Each record is saved in its own save call inside the loop.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    public static void delSubmitRecord(Set<Long> approveBillIds) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("approvebill", "in", approveBillIds).toArray());
    }
}
