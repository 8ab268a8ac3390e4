/*
 * Maps a bill type to a template form type: APPLY for apply bills and COLLECT for any other type,
 * through one shared instance.
 */
package kd.epm.eb.business.applytemplate.config.service;

import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;

public class ApplyTemplateColCfgService {

    private static final ApplyTemplateColCfgService INSTANCE = new ApplyTemplateColCfgService();

    public static ApplyTemplateColCfgService getInstance() {
        return INSTANCE;
    }

    public FormTypeEnum getFormTypeEnumByBillType(String billType) {
        return ApplyBillType.isApplyBill(billType) ? FormTypeEnum.APPLY : FormTypeEnum.COLLECT;
    }
}
