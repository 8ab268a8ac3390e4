/*
 * Validates apply bills by running the per-bill checks from getCustomValidator and recording the
 * first failing check's message on each bill. The default checks require the bill to be in
 * creation status (or status "E"). They also require the current user to be the bill's creator or
 * to hold root permission on the model, but this creator check is waived for reject bill types.
 * Subclasses can replace the check list and getOpName. preparePropertys makes sure every field
 * these checks read is loaded on the entities.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.RevokeReportBillTipEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplyBillBaseValidator extends AbstractValidator {

    /** 操作的单据类型 */
    private ApplyBillType applyBillType;

    public ApplyBillType getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(ApplyBillType applyBillType) {
        this.applyBillType = applyBillType;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The list is built once per validate call, so CreatorValidator looks up model permission
        // once for the whole batch.
        List<IBillOpValidator> customValidator = getCustomValidator();
        //自定义校验器执行校验
        if (!customValidator.isEmpty()) {
            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntity = dataEntities[i];
                for (IBillOpValidator validator : customValidator) {
                    String result = validator.validate(dataEntity);
                    if (StringUtils.isNotEmpty(result)) {
                        addErrorMessage(dataEntity, result);
                        // Stops at the first failing check, so this loop adds at most one message
                        // per bill.
                        break;
                    }

                }
            }
        }

    }

    public Long getModelId() {
        // Returns 0 when there are no bills; otherwise it returns the first bill's model, read
        // from the loaded "model" field.
        Long modelId = 0l;
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities.length > 0) {
            DynamicObject billObj = dataEntities[0].getDataEntity();
            modelId = billObj.getLong("model.id");
        }
        return modelId;
    }

    public Long getUserId() {
        // The current user is read fresh on each call; getCustomValidator passes it into
        // CreatorValidator.
        return UserUtils.getUserId();
    }

    /**
     * 状态待提交的校验器
     */
    class StatusValidator implements IBillOpValidator {

        private ApplyBillStatusEnum statusEnum;

        public StatusValidator(ApplyBillStatusEnum statusEnum) {
            this.statusEnum = statusEnum;
        }

        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject billObj = dataEntity.getDataEntity();
            //业务状态，取字段值
            String billStatus = billObj.getString("billstatus");
            // 异常状态也允许操作
            if (!statusEnum.getNumber().equals(billStatus) && !"E".equals(billStatus)) {
                return ResManager.loadResFormat("只有%1状态的单据可以%2。",
                        "BgApplyBillDelValidator_1", "epm-eb-opplugin", statusEnum.getName(), getOpName());
            }
            return null;
        }
    }

    /**
     * 创建者的校验器
     */
    class CreatorValidator implements IBillOpValidator {

        private boolean isModelManager;
        private Long currentUser;
        private boolean isRejectBill; //驳回单据直接忽略相关验证

        public boolean isRejectBill() {
            return isRejectBill;
        }

        public void setRejectBill(boolean rejectBill) {
            isRejectBill = rejectBill;
        }

        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject billObj = dataEntity.getDataEntity();
            Long creator = billObj.getLong("creater.id");
            // Example: a user without root permission acting on someone else's apply bill fails.
            // The same user acting on a reject-type bill passes.
            if (!currentUser.equals(creator)
                    && !isModelManager && !isRejectBill()) {
                return ResManager.loadResFormat("只有体系管理员或单据创建者可以%1单据。",
                        "BgApplyBillDelValidator_2", "epm-eb-opplugin", getOpName());
            }
            return null;
        }

        public CreatorValidator(Long modelId, Long currentUser) {
            // Root permission is checked once here in the constructor, not once per bill.
            this.isModelManager = ModelServiceHelper.isUserHasRootPermByModel(currentUser, modelId);
            this.currentUser = currentUser;
        }
    }

    static class RevokeValidator implements IBillOpValidator {
        @Override
        public String validate(ExtendedDataEntity dataEntity) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billnumber");
            String applyBillType = applyBill.getString("billtype");
            //检查是否可以撤回
            String revokeCheckKey = CentralAppBillService.getInstance().getRevokeCheckInfo(billNo, applyBillType);

            RevokeReportBillTipEnum enumByKey = RevokeReportBillTipEnum.getEnumByKey(revokeCheckKey);
            // A key with no matching enum lets the bill pass.
            if(enumByKey == null){
                return null;
            }
            // Only keys flagged as error tips block the operation; their tip text becomes the
            // error message.
            if (enumByKey.isErrorTip()) {
                return enumByKey.getShowTipMessage();
            } else {
                return null;
            }
        }
    }

    /**
     * 自定义校验器
     * @return 校验器列表
     */
    protected List<IBillOpValidator> getCustomValidator() {
        List<IBillOpValidator> result = new ArrayList<>(16);
        // The default status check expects CREATION.
        StatusValidator statusValidator = new StatusValidator(ApplyBillStatusEnum.CREATION);
        CreatorValidator creatorValidator = new CreatorValidator(getModelId(), getUserId());
        // APPLYREJECT, COLLECTREJECT and REJECT skip the creator check. If applyBillType was never
        // set (null), none of them match and the check applies.
        creatorValidator.setRejectBill(applyBillType == ApplyBillType.APPLYREJECT
                || applyBillType == ApplyBillType.COLLECTREJECT
                || applyBillType == ApplyBillType.REJECT);
        result.add(statusValidator);
        result.add(creatorValidator);

        return result;
    }

    /**
     * Returns an empty name here; subclasses supply the operation name inserted into messages.
     */
    protected String getOpName() {
        return "";
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the fields read by this class and its subclasses so they are loaded before
        // validate. "creater" and "model" back the creator check and getModelId.
        Set<String> props = super.preparePropertys();
        props.add("model");
        props.add("billstatus");
        props.add("org");
        props.add("year");
        props.add("creater");
        props.add("applyscheme");
        props.add("billtype");
        props.add("auditpath");
        props.add("version");
        props.add("datatype");
        props.add("collectorg");
        props.add("selappbills");

        return props;
    }

    /**
     * A check returns a message to block the bill, or null or empty to let it pass.
     */
    interface IBillOpValidator {

        String validate(ExtendedDataEntity dataEntity);
    }
}
