/*
 * Helpers over approve bills and their linked records, each read or written through a single
 * in-filter built by in. Report processes are found two ways: through the bill's entry rows, which
 * getApproveRefReportProcessIds reads, and through the process's own approvebill field, which
 * getApproveReportProcessIds adds. The other methods record operation history, clear linked
 * descriptions, opinions, org links and workflow tasks, and switch reject bills between C and A.
 * They also audit or reject the main bill of a joint report through
 * ApproveBillSubmitHelper.updateBillStatus.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 审批单工具。审批单分录 entryentity.reportprocess 为随单提交的报表过程，eb_reportprocess.approvebill 为所属审批单；
 * parentid 指向上级审批单，mainbill 指向集团合报主单。其余记录：
 * eb_approvehistory {approvebill, billno, org, opkey, opname, user, time}、eb_rejectopinion {approvebill}、
 * eb_approvedesc {reportprocess}、eb_approvebillorg {approvebill, org}、
 * eb_rejectbill {billno, approvebill, status: A处理中/C已审核/X已作废, entryentity.reportprocess}
 */
public class ApproveUtils {

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the one-element filter array used by the queries and deletes in this class.
     */
    static QFilter[] in(String field, Collection<?> values) {
        return new QFilter(field, "in", values).toArray();
    }

    public Set<Long> getSelectApproveIds(DynamicObject[] dataEntities) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject bill : dataEntities) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    public Map<Long, Long> queryApproveBillCreateId(Set<Long> approveBillIds) {
        Map<Long, Long> creators = new HashMap<>(16);
        // Maps each bill id to its creator id; ids with no bill are absent from the map.
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,creator", in("id", approveBillIds))) {
            creators.put(bill.getLong("id"), bill.getLong("creator"));
        }
        return creators;
    }

    public Set<Long> getApproveRefReportProcessIds(Collection<Long> approveBillIds) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill", "entryentity.reportprocess", in("id", approveBillIds))) {
            // The entry field is queried per entry row. Values of 0 are skipped, and the set keeps
            // each process once.
            if (row.getLong("entryentity.reportprocess") != 0L) {
                ids.add(row.getLong("entryentity.reportprocess"));
            }
        }
        return ids;
    }

    public Set<Long> getApproveReportProcessIds(Set<Long> approveBillIds) {
        Set<Long> ids = getApproveRefReportProcessIds(approveBillIds);
        // Adds the processes whose approvebill field names one of the bills to those found on the
        // entries.
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id", in("approvebill", approveBillIds))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Set<Long> approveBillIds) {
        Map<Long, ReportProcess> processes = new HashMap<>(16);
        // The keys are the referenced process ids that still exist in eb_reportprocess.
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,status", in("id", getApproveRefReportProcessIds(approveBillIds)))) {
            processes.put(row.getLong("id"), new ReportProcess());
        }
        return processes;
    }

    public Map<Long, List<Long>> getReportProcessIdsByBill(Map<Long, ApproveBillSubMitDim> subMitDims) {
        Map<Long, List<Long>> processIds = new HashMap<>(16);
        // Maps each bill id to the process id list of its dim.
        subMitDims.forEach((billId, dim) -> processIds.put(billId, dim.getReportProcessIds()));
        return processIds;
    }

    public void addHistoryApproveRecord(Set<Long> approveBillIds, String opKey, String opName) {
        // Loads each bill's number and org for the history records.
        addHistoryApproveRecordWithoutRefer(approveBillIds,
                QueryServiceHelper.query("eb_approvebill", "id,billno,eborgid", in("id", approveBillIds)), opKey, opName);
    }

    public void addHistoryApproveRecordWithoutRefer(Set<Long> approveBillIds, DynamicObjectCollection bills, String opKey, String opName) {
        List<DynamicObject> records = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Rows outside approveBillIds are skipped, so the collection may hold more bills than
            // get records.
            if (!approveBillIds.contains(bill.getLong("id"))) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approvehistory");
            record.set("approvebill", bill.getLong("id"));
            record.set("billno", bill.getString("billno"));
            record.set("org", bill.getLong("eborgid"));
            record.set("opkey", opKey);
            record.set("opname", opName);
            // Each record takes the current user and the time of this call, and all records are
            // saved in one batch.
            record.set("user", UserUtils.getUserId());
            record.set("time", new Date());
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** 反审核后单据不再拆分，红冲单除外 */
    public void updateApproveSplitBillType(Set<Long> approveBillIds) {
        // Reject-type bills keep their split type; all others get an empty one.
        QFilter filter = new QFilter("id", "in", approveBillIds).and("splitbilltype", "!=", CentralBillType.Reject.getNumber());
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", "splitbilltype", filter.toArray());
        for (DynamicObject bill : bills) {
            bill.set("splitbilltype", "");
        }
        SaveServiceHelper.save(bills);
    }

    public void deleteRefApproveDesc(Set<Long> reportProcessIds) {
        DeleteServiceHelper.delete("eb_approvedesc", in("reportprocess", reportProcessIds));
    }

    public void deleteRejectOpinions(Set<Long> approveBillIds) {
        DeleteServiceHelper.delete("eb_rejectopinion", in("approvebill", approveBillIds));
    }

    public void deleteRelBailOrg(Set<Long> approveBillIds) {
        DeleteServiceHelper.delete("eb_approvebillorg", in("approvebill", approveBillIds));
    }

    /** 结束单据的流程：删除业务键为单据ID的待办任务 */
    public void stopBillFlowInstance(Set<Long> approveBillIds) {
        DeleteServiceHelper.delete("wf_task", in("businesskey", approveBillIds));
    }

    /** 经这些报表过程重新提交的驳回单，在提交它们的单据撤销或删除后恢复为处理中 */
    public void updateRejectBillStatus(Set<Long> approveBillIds, Set<Long> reportProcessIds) {
        // A reject bill matches when it is audited (C) and one of its entries holds one of the
        // given processes.
        QFilter filter = new QFilter("entryentity.reportprocess", "in", reportProcessIds).and("status", "=", "C");
        DynamicObject[] rejectBills = BusinessDataServiceHelper.load("eb_rejectbill", "status", filter.toArray());
        for (DynamicObject rejectBill : rejectBills) {
            rejectBill.set("status", "A");
        }
        SaveServiceHelper.save(rejectBills);
    }

    /** 处理中驳回单所在的审批单，驳回的报表过程加入 processIds */
    public List<Long> getInRejectApproveBills(Set<Long> approveIds, List<Long> processIds) {
        Set<Long> bills = new HashSet<>(16);
        QFilter filter = new QFilter("approvebill", "in", approveIds).and("status", "=", "A");
        // processIds is filled as a side effect and must be modifiable. One row comes per entry,
        // so the set keeps each bill once while processIds may repeat.
        for (DynamicObject row : QueryServiceHelper.query("eb_rejectbill", "approvebill,entryentity.reportprocess", filter.toArray())) {
            bills.add(row.getLong("approvebill"));
            processIds.add(row.getLong("entryentity.reportprocess"));
        }
        return new ArrayList<>(bills);
    }

    /** 处理中驳回单驳回、尚未重新提交的报表 */
    public Set<String> getNotAllDealProcesses(Collection<Long> processIds, Set<Long> approveIds) {
        List<Long> rejected = new ArrayList<>(16);
        getInRejectApproveBills(approveIds, rejected);
        // Keeps only the rejected processes that are among those asked about. For example,
        // rejected [1, 2, 3] and processIds [2, 4] leave [2], and process 2 is named only if it is
        // neither under way nor completed.
        rejected.retainAll(processIds);
        QFilter filter = new QFilter("id", "in", rejected).and("status", "not in",
                new String[]{BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()});
        Set<String> names = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "org.name,template.name", filter.toArray())) {
            // Each name is the org name and template name joined by a hyphen, and the set drops
            // repeats.
            names.add(row.getString("org.name") + "-" + row.getString("template.name"));
        }
        return names;
    }

    /** 上级组织同一来源下审批中的单据编号 */
    public String isParentEntityInApprove(Long approveBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "eborgid.parent.id,source", new QFilter("id", "=", approveBillId).toArray());
        // No bill, or a bill whose org has no parent, gives null.
        if (bill == null || bill.getLong("eborgid.parent.id") == 0L) {
            return null;
        }
        QFilter filter = new QFilter("eborgid", "=", bill.getLong("eborgid.parent.id")).and("source", "=", bill.getLong("source"))
                .and("billstatus", "=", ApproveBillStatus.SUBMIT.getNumber());
        // Only a submitted bill of the parent org with the same source counts; if there are
        // several, one of them is returned.
        DynamicObject parentBill = QueryServiceHelper.queryOne("eb_approvebill", "billno", filter.toArray());
        return parentBill == null ? null : parentBill.getString("billno");
    }

    /** 主单下所有合报单据审核后，主单审核 */
    public void updateMainApproveStatus(Set<Long> approveBillIds) {
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "mainbill", in("id", approveBillIds))) {
            long mainBillId = bill.getLong("mainbill");
            QFilter notAudit = new QFilter("mainbill", "=", mainBillId).and("billstatus", "!=", ApproveBillStatus.AUDIT.getNumber());
            // A main bill id of 0 means no main bill and skips the query. For example, main bill
            // 100 with one audited and one submitted joint bill stays as it is until the submitted
            // one is audited. A main bill shared by several input bills is checked once per bill.
            if (mainBillId != 0L && !QueryServiceHelper.exists("eb_approvebill", notAudit.toArray())) {
                ApproveBillSubmitHelper.getInstance().updateBillStatus(Set.of(mainBillId), ApproveBillStatus.AUDIT.getNumber());
            }
        }
    }

    /** 由主单下推的单据驳回后，主单也驳回 */
    public void checkAndRejectMainBill(Long approveBillId, Long mainBillId) {
        if (mainBillId == null) {
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "mainbill", new QFilter("id", "=", approveBillId).toArray());
            // A missing bill counts as having no main bill.
            mainBillId = bill == null ? 0L : bill.getLong("mainbill");
        }
        // An explicit 0 skips both the lookup and the reject.
        if (mainBillId != 0L) {
            ApproveBillSubmitHelper.getInstance().updateBillStatus(Set.of(mainBillId), ApproveBillStatus.REJECT.getNumber());
        }
    }
}
