/*
 * Checks each bill in a submit operation and records a per-bill error instead of throwing. Because
 * the loop continues after an error, one bad bill does not stop the rest from being checked.
 */
package kd.epm.eb.business.adjust.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.Adjust.IsSuperPassBudgetValidator;

/** On submit: only saved (or new) bills, and a simple adjustment's groups must balance. */
public class AdjustBillOpValidator extends AbstractValidator {

    public AdjustBillOpValidator(boolean submit) {
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            String status = bill.getString("billstatus");
            // An empty status counts as a new bill and passes; any status other than saved is
            // refused, and the error names the bill number.
            if (StringUtils.isNotEmpty(status) && !AdjustBillStateEnum.SAVE.getShortNumber().equals(status)) {
                addErrorMessage(data, ResManager.loadResFormat("单据%1不是暂存状态，不能提交。", "AdjustBillOpValidator_0", "epm-eb-business", bill.getString("billno")));
            } else if (EbAdjBillTypeEnum.adjpst.getNumber().equals(bill.getString("billtype"))) {
                try {
                    IsSuperPassBudgetValidator.IsAdjust(bill);
                } catch (KDBizException e) {
                    // The exception's message becomes this bill's error, so a failed balance check
                    // does not abort the whole validation.
                    addErrorMessage(data, e.getMessage());
                }
            }
        }
    }
}
