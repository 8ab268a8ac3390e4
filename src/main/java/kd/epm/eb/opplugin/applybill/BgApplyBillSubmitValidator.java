/*
 * Supplies the localized operation name "submit" for the apply-bill checks of the base validator.
 */
package kd.epm.eb.opplugin.applybill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算申请单提交校验
 */
public class BgApplyBillSubmitValidator extends BgApplyBillBaseValidator {

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("提交", "BgApplyBillSubmitValidator_0", "epm-eb-opplugin");
    }
}
