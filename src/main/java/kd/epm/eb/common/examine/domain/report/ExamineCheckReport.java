/*
 * Immutable pairing of an approval bill id with one check result, both fixed at construction;
 * nothing prevents several reports for the same bill.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/** 一张审批单的一条勾稽检查结果 */
public class ExamineCheckReport {

    private final Long approveBillId;
    private final ExamineCheckResultEnum examineCheckResultEnum;

    public ExamineCheckReport(Long approveBillId, ExamineCheckResultEnum examineCheckResultEnum) {
        this.approveBillId = approveBillId;
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }
}
