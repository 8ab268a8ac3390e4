/*
 * Revoke checks: the base apply-bill checks, with submitted status required and a revoke check
 * added.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;

/**
 * 预算申请单撤销校验：已提交的单据，且审批单可以撤回
 */
public class BgApplyBillUnSubmitValidator extends BgApplyBillBaseValidator {

    @Override
    protected List<IBillOpValidator> getCustomValidator() {
        List<IBillOpValidator> result = super.getCustomValidator();
        // Replaces whatever check the base puts first with a SUBMIT status check. The list from
        // super must be mutable and non-empty, or set throws.
        result.set(0, new StatusValidator(ApplyBillStatusEnum.SUBMIT));
        result.add(new RevokeValidator());
        return result;
    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("撤销", "BgApplyBillUnSubmitValidator_0", "epm-eb-opplugin");
    }
}
