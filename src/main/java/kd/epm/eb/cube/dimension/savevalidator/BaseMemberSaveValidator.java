/*
 * Runs a number check on every record of a save and reports each non-empty message against its own
 * record. Subclasses supply the field keys and $checkNumber. The shared duplicate check is
 * case-insensitive: it queries the entity from getEntityKey for other records of the same model.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/** Checks the number of each saved record; subclasses name the record's fields. */
public abstract class BaseMemberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            String message = $checkNumber(entity.getDataEntity());
            if (StringUtils.isNotEmpty(message)) {
                addErrorMessage(entity, message);
            }
        }
    }

    protected abstract String getModelFieldKey();

    protected abstract String getNumberFieldKey();

    protected abstract String $checkNumber(DynamicObject object);

    protected boolean isCheckModel() {
        return true;
    }

    /** Another record of the model whose number differs only in case. */
    protected String $checkNumberIgnIgnoreCase(Long modelId, Long id, String number) {
        // The id != filter keeps the record itself out, so resaving a record under its own number
        // passes.
        QFilter filter = new QFilter(getModelFieldKey(), "=", modelId).and("id", "!=", id);
        for (DynamicObject row : QueryServiceHelper.query(getEntityKey(), getNumberFieldKey(), filter.toArray())) {
            // Example: saving "ab " clashes with a stored "AB"; number must not be null here.
            if (number.trim().equalsIgnoreCase(row.getString(getNumberFieldKey()))) {
                return ResManager.loadResFormat("编码“%1”已存在于该体系中（不区分大小写）。", "BaseMemberSaveValidator_0", "epm-eb-cube", number);
            }
        }
        return null;
    }
}
