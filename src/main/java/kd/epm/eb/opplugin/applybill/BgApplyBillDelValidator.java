/*
 * Supplies the localized operation name "delete" for the apply-bill checks of the base validator.
 */
package kd.epm.eb.opplugin.applybill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算申请单删除校验
 */
public class BgApplyBillDelValidator extends BgApplyBillBaseValidator {

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("删除", "BgApplyBillDelValidator_3", "epm-eb-opplugin");
    }
}
