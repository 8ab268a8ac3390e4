/*
 * Writes the state of approve bills and their report processes, and collects failed examine
 * results. Both update methods go through update, which loads only the target field of the rows
 * with the given ids, sets the same value on each and saves them at once. Ids with no row are not
 * written.
 */
package kd.epm.eb.business.approveBill.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ApproveBillSubmitHelper {

    private static final ApproveBillSubmitHelper INSTANCE = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return INSTANCE;
    }

    public void updateRptProcess(Set<Long> approveBillIds, BgTaskStateEnum state, OperateOption option, OperationResult result) {
        // The processes are those referenced on the bills' entries, not those whose approvebill
        // field points to the bills.
        Set<Long> processIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveBillIds);
        update("eb_reportprocess", processIds, "status", state.getNumber());
    }

    public void updateBillStatus(Set<Long> approveBillIds, String status) {
        update("eb_approvebill", approveBillIds, "billstatus", status);
    }

    private void update(String entity, Set<Long> ids, String field, String value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, field, new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            row.set(field, value);
        }
        SaveServiceHelper.save(rows);
    }

    /** 报表过程最近一次勾稽检查的结果 eb_examineresult {reportprocess, result}，未通过的逐条返回 */
    public List<ExamineCheckReport> batCheckExamine(List<DynamicObject> bills, Map<Long, List<Long>> reportProcessIdsByBill) {
        List<ExamineCheckReport> reports = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            List<Long> processIds = reportProcessIdsByBill.get(bill.getLong("id"));
            // A bill with no report processes in the map is skipped and adds no report.
            if (processIds == null || processIds.isEmpty()) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query("eb_examineresult", "result", new QFilter("reportprocess", "in", processIds).toArray())) {
                // The stored result must be an enum constant name; any other text makes valueOf
                // throw.
                ExamineCheckResultEnum result = ExamineCheckResultEnum.valueOf(row.getString("result"));
                // Every result row that is not Pass adds its own report, so one bill can appear
                // several times.
                if (result != ExamineCheckResultEnum.Pass) {
                    reports.add(new ExamineCheckReport(bill.getLong("id"), result));
                }
            }
        }
        return reports;
    }
}
