/*
 * Operation plugin for the "unsubmit" and "nopass" operation keys on adjustment bills. It loads
 * header and detail fields, then inside the transaction resets the handler on each bill according
 * to the key. After that it hands all bills to AdjustOp's unSubmit.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.epm.eb.business.adjust.AdjustOp;

/**
 * 撤回插件
 */
public class UnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Unlike the submit plugin, this list loads applier, because beginOperationTransaction
        // reads applier.id for "nopass". The filter-entry fields are not requested here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("year");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("multperiod");
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        //状态
        fieldKeys.add("billstatus");
        //发起人/处理人
        fieldKeys.add("applier");
        fieldKeys.add("handler");

        fieldKeys.add(String.format("adjdetailentity" + ".%s", "entity"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "account"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim1"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim2"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim3"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim4"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim5"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim6"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "groupnum"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "budgetdata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "adjustdata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "finaldata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "adjexplain"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "period"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "ordersign"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "submitvalue"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            // The key is checked for each bill, though it is the same for the whole operation.
            // "nopass" sets the handler to the applier's id, "unsubmit" clears it, and any other
            // key leaves the handler as loaded.
            if ("nopass".equals(e.getOperationKey())) {
                //处理人设置为申请人
                dataEntity.set("handler", dataEntity.getLong("applier.id"));
            } else if ("unsubmit".equals(e.getOperationKey())) {
                //处理人设置为空
                dataEntity.set("handler", null);
            }
        }
        // 撤回
        unSubmit(dataEntities);
    }

    /**
     * The handler is changed on these same objects before this call, so unSubmit receives them
     * already updated. The method is protected so a subclass can replace the call.
     */
    protected void unSubmit(DynamicObject[] adjusts) {
        AdjustOp.get().unSubmit(adjusts);
    }

    public void rollbackOperation(RollbackOperationArgs e) {

    }
}
