/*
 * Checks whether an approve bill may take an operation. canBillDoOperate tests the bill's status
 * against the operation key. For operations other than submit and delete, it also calls
 * checkCurrentSchemeOrTaskEntityReportCanOperation, which blocks when the parent org has a
 * matching report process under way or completed. A failure is added to the OperationResult as an
 * error info keyed by the bill id; no exception is thrown.
 */
package kd.epm.eb.business.approveBill;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.enums.BgTaskStateEnum;

public class CommitCheck {

    /**
     * These status numbers are compared with the bill's current status, which is taken from dim.
     */
    private static final String SUBMITTED = ApproveBillStatus.SUBMIT.getNumber();
    private static final String AUDITED = ApproveBillStatus.AUDIT.getNumber();

    /** 按单据状态判断操作是否可做；撤销、驳回、反审核及无操作时上级组织不能已提交 */
    public void canBillDoOperate(ApproveBillSubMitDim dim, Long billId, OperationResult result, String opKey) {
        String status = dim.getStatus();
        String error = null;
        // The branches are tried in order and at most one error is set. For example, unsubmit on a
        // submitted bill passes the second test and still reaches the parent-org check.
        if ("submit".equals(opKey) && (SUBMITTED.equals(status) || AUDITED.equals(status))) {
            error = ResManager.loadKDString("单据已提交或已审核，不能提交。", "CommitCheck_0", "epm-eb-business");
        } else if (("unsubmit01".equals(opKey) || "unsubmit".equals(opKey)) && !SUBMITTED.equals(status)) {
            error = ResManager.loadKDString("单据不是已提交状态，不能撤销或驳回。", "CommitCheck_1", "epm-eb-business");
        } else if ("unaudit".equals(opKey) && !AUDITED.equals(status)) {
            error = ResManager.loadKDString("单据不是已审核状态，不能反审核。", "CommitCheck_2", "epm-eb-business");
        } else if (!"submit".equals(opKey) && !"delete".equals(opKey)
                && !checkCurrentSchemeOrTaskEntityReportCanOperation(billId, dim, false)) {
            // This branch is reached only for operations other than submit and delete whose parent
            // check fails. Passing false there counts under-way and completed parent reports
            // alike.
            error = ResManager.loadKDString("上级组织已提交，不能操作。", "CommitCheck_3", "epm-eb-business");
        }
        if (error != null) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(billId);
            info.setMessage(error);
            result.addErrorInfo(info);
        }
    }

    /** 上级组织同一来源、同一模板的报表已提交（onlyCompleted 时为已审批）则不能操作 */
    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long approveBillId, ApproveBillSubMitDim dim, boolean onlyCompleted) {
        if (dim == null) {
            // With no dim, it is built from the bill loaded by id, and a bill that no longer
            // exists is treated as operable.
            DynamicObject[] bills = ApproveBillQuery.getInstance().queryBillInfsByIds(Collections.singleton(approveBillId));
            if (bills.length == 0) {
                return true;
            }
            dim = ApproveBillQuery.getInstance().getApproveBillSubMitDim(bills[0]);
        }
        // A parent org id of 0 means there is no parent that can block the operation.
        if (dim.getParentOrgId() == 0L) {
            return true;
        }
        QFilter filter = new QFilter("org", "=", dim.getParentOrgId()).and("source", "=", dim.getSourceId())
                .and("template", "in", dim.getTemplateIds())
                .and("status", "in", onlyCompleted ? Collections.singletonList(BgTaskStateEnum.COMPLETED.getNumber())
                        : Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()));
        // Returns true only when no report process of the parent org has the same source, one of
        // the bill's templates and a blocking status.
        return !QueryServiceHelper.exists("eb_reportprocess", filter.toArray());
    }
}
