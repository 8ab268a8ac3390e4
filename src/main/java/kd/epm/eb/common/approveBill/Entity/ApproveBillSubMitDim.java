/*
 * An immutable result of ApproveBillQuery.getApproveBillSubMitDim that holds a bill's status,
 * parent organization id, source id, and its template ids and report process ids.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

/** 审批单提交维度 */
public class ApproveBillSubMitDim {

    private final String status;
    private final Long parentOrgId;
    private final Long sourceId;
    private final List<Long> templateIds;
    private final List<Long> reportProcessIds;

    public ApproveBillSubMitDim(String status, Long parentOrgId, Long sourceId, List<Long> templateIds, List<Long> reportProcessIds) {
        this.status = status;
        this.parentOrgId = parentOrgId;
        this.sourceId = sourceId;
        // The lists are stored as passed, not copied, so changes the caller makes to them show
        // here.
        this.templateIds = templateIds;
        this.reportProcessIds = reportProcessIds;
    }

    public String getStatus() {
        return status;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public List<Long> getReportProcessIds() {
        return reportProcessIds;
    }
}
