/*
 * ReportProcessQuoteService checks task processes for TASK and report schemes for REPORT.
 */
package kd.epm.eb.common.enums;

/** 报表过程来源：任务或报表方案 */
public enum ProcessTypeEnum {
    TASK, REPORT
}
