/*
 * Checks the selected approval bills before the transaction of an approve_check or reject_check
 * operation and cancels the operation with a message when a check fails. The checks run in order.
 * First comes the main central bill type. Then come unfinished reject processes, which also cover
 * referenced reports when approving. Finally, for reject only, each bill's scheme or task status
 * and any bill submitted by a parent organization are checked. A failure in the first two checks
 * returns at once. In the reject loop every bill is still checked, and each failure overwrites the
 * cancel message.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * 审批单审批/驳回操作执行前的校验插件
 *
 */
public class ApproveCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Every other operation passes through untouched.
        if (!"approve_check".equals(operationKey) && !"reject_check".equals(operationKey)) {
            return;
        }
        // 获取审批单
        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> selectApproveIds = instance.getSelectApproveIds(e.getDataEntities());
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(selectApproveIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));

        for (DynamicObject approveBill : approveBills) {
            String billNo = approveBill.getString("billno");
            String centralBillType = approveBill.getString("centralbilltype");
            // Any single bill of the Main central type cancels the whole batch, and the message
            // names the first such bill found.
            if (CentralBillType.Main.getNumber().equals(centralBillType)) {
                e.setCancel(true);
                if ("approve_check".equals(operationKey)) {
                    e.setCancelMessage(ResManager.loadResFormat("审批失败，当前单据“%1”存在未审核通过的子审批单", "ApproveCheckOp_0", "epm-eb-opplugin", billNo));
                } else {
                    e.setCancelMessage(ResManager.loadResFormat("驳回失败，当前单据“%1”存在未审核通过的子审批单", "ApproveCheckOp_1", "epm-eb-opplugin", billNo));
                }
                return;
            }
        }
        // 考虑之前驳回的报表的完成状态.
        List<Long> processIds = new ArrayList<>(16);
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds, processIds);
        // 对于在驳回审批单中的, 查询一下驳回引用的报表.
        if ("approve_check".equals(operationKey) && inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        // The unfinished-process check runs for both operations on the processes gathered above.
        Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, selectApproveIds);
        if (notAllDealProcesses.size() != 0) {
            e.setCancel(true);
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("审批失败，当前单据存在如下未处理完成的驳回报表:", "ApproveCheckOp_2", "epm-eb-opplugin")).append("\r\n")
                    .append(String.join("\r\n", notAllDealProcesses));
            e.setCancelMessage(sb.toString());
            return;
        }
        if ("reject_check".equals(operationKey)) {
            // Every selected bill is checked, so the message shown belongs to the last failing
            // bill. continue skips the parent-organization check for a bill that already failed.
            for (Long selectApproveId : selectApproveIds) {
                boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReportCanOperation(selectApproveId, null, false);
                if (!canOperation) {
                    e.setCancelMessage(ResManager.loadKDString("上级组织已提交，不能驳回。", "ApproveOperationConfirmPlugin_25", "epm-eb-formplugin"));
                    e.setCancel(true);
                    continue;
                }
                // A non-null result is the number of a parent organization's bill, and its
                // presence blocks the reject.
                String billNo = ApproveUtils.getInstance().isParentEntityInApprove(selectApproveId);
                if (billNo != null) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadResFormat("驳回失败，存在上级组织提交的单据“%1”。", "ApproveCheckOp_3", "epm-eb-opplugin", billNo));
                }
            }
        }

    }
}
