/*
 * Guards "auditpass" on central approval bills so a master bill cannot pass while it has pending
 * sub bills. It gathers the master bills in the batch and queries eb_centralappbill for their sub
 * bills whose status is neither CANCEL nor AUDITED. It then adds an error to each master that has
 * at least one such sub bill. Sub bills and other operation keys are not checked.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;

/**
 * 中心集成审批表 校验器
 */
public class CentralApprovalValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        //检查所有子单审批状态
        if ("auditpass".equals(operateKey)) {
            List<Long> pkids = new ArrayList<>();
            List<Long> mainBillIds = new ArrayList<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                Long parentid = bill.getLong("parentid");
                //先提出所有主单
                if (parentid == null || parentid == 0) {
                    mainBillIds.add(bill.getLong("id"));
                }
            }
            //判断主单是否包含子单且子单审批状态是否都已审批
            if(!mainBillIds.isEmpty()){
                //排除审批完成和作废的子单
                QFilter filter = new QFilter("parentid", "in", mainBillIds);
                // Cancelled and audited sub bills are excluded, so any row left means a sub bill
                // is still pending for that master.
                filter.and(new QFilter("billstatus", "not in",new String[]{AppBillStatusEnum.CANCEL.getNumber(),AppBillStatusEnum.AUDITED.getNumber()}));
                DynamicObjectCollection query =
                        QueryServiceHelper.query("eb_centralappbill", "parentid,id,billstatus", filter.toArray());
                if(query != null && !query.isEmpty()){
                    // The list holds one parent id per pending sub bill, so a master can appear
                    // more than once; the contains check below is unaffected.
                    pkids.addAll(query.stream().map(s->s.getLong("parentid")).collect(Collectors.toList()));
                }

            }
            //这些有非审批完成状态的子单的主单不允许审批通过
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                Long id = bill.getLong("id");
                // Each blocked master gets its own error, and the other bills in the batch can
                // still pass.
                if (pkids.contains(id)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("子单没有全部审核通过，不允许操作。", "CentralApprovalValidator_1", "epm-eb-opplugin", new Object[0]));
                }
            }
        }
    }
}
