package kd.epm.eb.common.applyTemplate.constants;

/** The form a template is shown in: an apply bill or a collect bill. */
public enum FormTypeEnum {
    APPLY, COLLECT
}
