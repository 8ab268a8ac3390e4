/*
 * Validator for deleting mapping rows; its validate adds no errors, so deletion proceeds.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.entity.validate.AbstractValidator;

public class MbgDataIntegrationMapDeleteValidator extends AbstractValidator {

    public void validate() {
    }

}
