/*
 * Blocks revoking a bill when any non-cancelled child of its central-approval bill already holds
 * an approval item whose result is the localized "agree". For each bill, the code finds the
 * non-cancelled central-approval bill whose entry references it, then lists that bill's
 * non-cancelled children. It reads each child's workflow approval history. A bill passes when
 * there is not exactly one matching central-approval bill.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 检查单据是否可以撤回
 */
public class BgApplyBillSubBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billnumber");
            String applyBillType = applyBill.getString("billtype");
            //检查是否可以撤回

            boolean canUnSubmit = isCanUnSubmit(billNo, applyBillType);
            if (!canUnSubmit) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子单中有审核记录，不允许撤销操作", "BgApplyBillSubBillValidator_1", "epm-eb-opplugin"));
            }
        }

    }


    /**
     * 是否可以进行撤销
     *
     * @param billNo 单号
     * @param billType 单据类型
     * @return 是否可以撤销
     */
    private boolean isCanUnSubmit(String  billNo, String billType) {
        //查询子单据

        QFilter qFilter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        // Bills that are not plain apply bills are matched by the entry's summary bill number.
        String billNoField= "sumbillno";
        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            // Plain apply bills are matched by the report bill number, and only on entries whose
            // summary bill number is empty.
            billNoField="reportbillno";
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }

        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));
        List<ApproveBill> approveBills= ApproveBillUtil.getInstance().getApproveBills(qFilter);

        // Zero matches or several matches both fall through to true, so the revoke is allowed.
        if(approveBills!=null&&approveBills.size()==1){
            ApproveBill bill=approveBills.get(0);
            Long id=bill.getId();
            QFilter subBillFilter=new QFilter("parentid", "=" ,id);
            // Children in cancel status are ignored.
            subBillFilter.and(new QFilter("billstatus","!=",AppBillStatusEnum.CANCEL.getNumber()));

            DynamicObjectCollection subbills=QueryServiceHelper.query("eb_centralappbill",
                    "id",subBillFilter.toArray());
            if(subbills!=null&&!subbills.isEmpty()){
                for (DynamicObject subbill : subbills) {
                    //是否有审核记录，判断子单是否审核通过
                    List<IApprovalRecordItem> recordItems = getInApproveRecords(subbill.getString("id"));
                    // A single approved item in any child is enough to block the revoke.
                    if (!recordItems.isEmpty()) {
                        //有审核记录不允许撤销
                        return false;
                    }
                }

            }
        }

        return true;
    }


    /**
     * 获取审核通过的记录
     *
     * @param id 单据Id
     * @return 审核通过{@link  IApprovalRecordItem}
     */
    private List<IApprovalRecordItem> getInApproveRecords(String id) {
        List<IApprovalRecordItem> records = new ArrayList<>(16);
        // Records come back in groups, and each group's children are the individual approval
        // items.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(id);
        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children) {
                String result = child.getResult();

                //审核同意
                String name = ResManager.loadKDString("同意", "BgApplyBillSubBillValidator_2", "epm-eb-opplugin");

                if (StringUtils.isNotEmpty(result) && name.equals(result.trim())) {
                    records.add(child);
                }
            }
        }
        return records;
    }

}
