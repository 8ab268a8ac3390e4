// Stands in for the host platform: collects the validators a plug-in adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    /** The pipeline hands the bills to the validators, not to this event. */
    public kd.bos.entity.ExtendedDataEntity[] getDataEntities() {
        return new kd.bos.entity.ExtendedDataEntity[0];
    }
}
