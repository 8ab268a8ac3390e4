/*
 * Validates the code (number) of an integration mapping category on save, reusing the base member
 * save validator. The base class supplies the model check and the entity key, and this class fixes
 * the field keys and the code rule. The code check returns null when the code is accepted, or a
 * localized error text when it is not.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.savevalidator.BaseMemberSaveValidator;

public class IntegrationMapCatValidator extends BaseMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
    }
    protected String getModelFieldKey() {
        return "modelid";
    }

    protected String getModelIdFieldKey() {
        return "modelid.id";
    }

    /**
     * Because this returns false, the case-insensitive duplicate check at the end of $checkNumber
     * is never reached.
     */
    protected boolean isCheckNumberIgnIgnoreCase() {
        return false;
    }

    protected String getNumberFieldKey() {
        return "number";
    }

    /**
     * The checks run in this order: empty code, unchanged code, missing model, then duplicate code
     * in the same model.
     */
    protected String $checkNumber(DynamicObject object) {
        String number = object.getString(this.getNumberFieldKey());
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BgmdModelSaveValidator_0", "epm-eb-cube");

        } else {
            Long id = object.getLong("id");
            Long modelId = object.getLong(this.getModelIdFieldKey());
            // A stored record with the same id that already has this code means the code was not
            // changed, so it passes without the model or duplicate checks.
            if (QueryServiceHelper.exists(this.getEntityKey(), QFBuilder.newQFilter().add("id", "=", id).add(this.getNumberFieldKey(), "=", number).toArray())) {
                return null;
            } else if (isCheckModel() && IDUtils.isNull(modelId)) {
                return ResManager.loadKDString("预算体系不允许为空，请选择填写。", "ModelPermSaveValidator_0", "epm-eb-cube");
            } else {
                QFBuilder builder = new QFBuilder();
                builder.add(this.getModelFieldKey(), "=", modelId);
                // The duplicate lookup uses the trimmed code, so " A01" matches an existing "A01".
                builder.add(this.getNumberFieldKey(), "=", number.trim());
                // Leaving out the record's own id stops an edit from clashing with itself; new
                // records without an id skip this.
                if (IDUtils.isNotNull(id)) {
                    builder.and("id", "!=", id);
                }

                if (QueryServiceHelper.exists(this.getEntityKey(), builder.toArrays())) {
                    return ResManager.loadResFormat("编码“%1”已存在于该体系中。", "DimensionMemberSaveValidator_6", "epm-eb-cube", number);
                } else {
                    return this.isCheckNumberIgnIgnoreCase() ? this.$checkNumberIgnIgnoreCase(modelId, id, number) : null;
                }
            }
        }
    }
}
