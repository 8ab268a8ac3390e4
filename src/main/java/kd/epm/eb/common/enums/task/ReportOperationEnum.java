/*
 * Names report operations; SUBMIT is the only constant defined.
 */
package kd.epm.eb.common.enums.task;

public enum ReportOperationEnum {
    SUBMIT
}
