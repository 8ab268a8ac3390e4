/*
 * Validates the number and name of each record in turn: number rule, duplicate number, empty name,
 * then duplicate name. It stops at the first failure and reports only that message. setEntityInfo
 * runs at the start of each validate call, so subclasses can set the entity number that
 * checkNumber receives.
 */
package kd.epm.eb.opplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 编码、名称校验基类：编码规则，编码重复，名称重复
 */
public abstract class AbstractBgValidator extends AbstractValidator {

    private String entityNumber;

    @Override
    public void validate() {
        // Must call setEntityNumber, or checkNumber is given null.
        setEntityInfo();
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject obj = data.getDataEntity();
            String error = checkNumberRule(obj);
            // A number that breaks the rule is never looked up for duplicates.
            if (StringUtils.isEmpty(error) && checkNumber(getEntityNumber(), obj)) {
                error = ResManager.loadKDString("编码已存在。", "AbstractBgValidator_0", "epm-eb-opplugin");
            }
            // The name's emptiness is checked only here; the number's emptiness comes from
            // checkNumberRule.
            if (StringUtils.isEmpty(error) && StringUtils.isEmpty(obj.getString("name"))) {
                error = ResManager.loadKDString("名称不能为空。", "AbstractBgValidator_1", "epm-eb-opplugin");
            }
            if (StringUtils.isEmpty(error) && checkName(obj)) {
                error = ResManager.loadKDString("名称已存在。", "AbstractBgValidator_2", "epm-eb-opplugin");
            }
            if (StringUtils.isNotEmpty(error)) {
                addErrorMessage(data, error);
            }
        }
    }

    protected abstract void setEntityInfo();

    protected void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    protected String getEntityNumber() {
        return entityNumber;
    }

    protected String checkNumberRule(DynamicObject obj) {
        // Overridable; by default it allows only letters, digits, "_", "-" and ".", and an empty
        // number is an error.
        return NumberCheckUtils.checkNumberRule(obj.getString("number"));
    }

    /** true when the number exists already */
    protected abstract boolean checkNumber(String entityNumber, DynamicObject obj);

    /** true when the name exists already */
    protected abstract boolean checkName(DynamicObject obj);
}
