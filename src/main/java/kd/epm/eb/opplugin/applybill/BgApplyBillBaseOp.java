/*
 * Base class for apply-bill operations. A subclass puts its work in handleOperation, which runs
 * inside a fresh OLAP transaction at the start of the operation transaction. Any exception marks
 * that OLAP transaction for rollback, cancels the operation and is rethrown as a business
 * exception naming the operation from getOpName. When the operation is not cancelled, an operation
 * log lists which bill numbers succeeded and which failed. A bill counts as failed when its
 * primary key was reported through addErrorInfo.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

public class BgApplyBillBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // requiredNew opens a transaction named after the concrete class. try-with-resources
        // closes the handle on every path, after markRollback when an exception occurred.
        try (OlapTXHandle tx = OlapTX.requiredNew(getClass().getName() + ":handleBatchOp")) {
            try {
                handleOperation(e);
            } catch (Exception exception) {
                tx.markRollback();
                e.setCancelOperation(true);
                // Business exceptions keep only their message; any other exception is rendered
                // through ThrowableHelper.toString so its detail reaches the user.
                if(exception instanceof KDBizException){
                    throw new KDBizException(ResManager.loadResFormat("%1发生异常，请联系管理员。%2", "BgApplyBillBaseOp_1", "epm-eb-opplugin", getOpName(), exception.getMessage()));
                }
                throw new KDBizException(ResManager.loadResFormat("%1发生异常，请联系管理员。%2", "BgApplyBillBaseOp_1", "epm-eb-opplugin", getOpName(), ThrowableHelper.toString(exception)));
            }
        }
        // Runs only after handleOperation completed and the handle closed, because the throw above
        // skips it on failure.
        addOpLog(e);
    }

    private void addOpLog(BeginOperationTransactionArgs e) {
        if(!e.isCancelOperation()){
            String appNumber = this.getOption().getVariableValue("appnumber");

            // Collects the primary keys carried by every error info; a bill's Long id is matched
            // against these keys below.
            Set<Object> failBillIds = getOperationResult().getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
            StringBuilder sb = new StringBuilder();
            Set<String> successBillNums = new HashSet<>(16);
            Set<String> failBillNums = new HashSet<>(16);
            for(DynamicObject obj : e.getDataEntities()){
                String billNumber = obj.getString("billnumber");
                Long billId = obj.getLong("id");
                if(failBillIds.contains(billId)){
                    failBillNums.add(billNumber);
                }else{
                    successBillNums.add(billNumber);
                }
            }

            if(successBillNums.size() > 0){
                sb.append(ResManager.loadKDString("成功单据：", "BgApplyBillBaseOp_6", "epm-eb-opplugin")).append(successBillNums);
            }
            // Example: bill A passes and bill B has an error. The text is then the success label
            // with [A], a comma, and the failure label with [B].
            if(failBillNums.size() > 0){
                if(successBillNums.size() > 0){
                    sb.append(',');
                }
                sb.append(ResManager.loadKDString("失败单据：", "BgApplyBillBaseOp_7", "epm-eb-opplugin")).append(failBillNums);
            }

            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("%1$s",
                    "BgApplyBillBaseOp_8", "epm-eb-opplugin");

            // The whole success/failure text is passed as the single argument filling the "%1$s"
            // description.
            OperationLogUtil.log(appNumber, "eb_bgapplybill", "", "", getOpName(),
                    opDescBridge,new String[]{sb.toString()});

        }

    }

    protected Long getModelId(DynamicObject[] bills) {
        // Returns 0 for an empty array. Otherwise it returns the first bill's model, which stands
        // for the whole batch.
        Long modelId = 0l;
        if (bills.length > 0) {
            DynamicObject billObj = bills[0];
            modelId = billObj.getLong("model.id");
        }
        return modelId;
    }

    /**
     * Hook for subclasses. It runs inside the OLAP transaction opened in
     * beginOperationTransaction, and any exception it throws cancels the operation.
     */
    protected void handleOperation(BeginOperationTransactionArgs e) {
    }

    /**
     * 校验失败返回并添加错误日志
     *
     * @param errorStr   错误信息
     * @param billNumber 单号
     * @param billObj    单据对象
     */
    protected void addErrorInfo(String errorStr, String billNumber, DynamicObject billObj) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        // The message is prefixed with the bill number, for example "B001:reason".
        operateErrorInfo.setMessage(billNumber + ":" + errorStr);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        // The pk ties the error to the bill, so addOpLog lists that bill as failed.
        operateErrorInfo.setPkValue(billObj.getPkValue());
        getOperationResult().addErrorInfo(operateErrorInfo);

        // After the error is recorded, subclasses can restore the bill's status through this hook.
        backStatus4Failed(billObj);
    }

    /**
     * 失败回退状态
     *
     * @param billObj 单据对象
     */
    protected void backStatus4Failed(DynamicObject billObj) {
    }

    /**
     * Returns null here; subclasses give the operation name used in error messages and the log.
     */
    protected MultiLangEnumBridge getOpName(){
        return null;
    }
}
