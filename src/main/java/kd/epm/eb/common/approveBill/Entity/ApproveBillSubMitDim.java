package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

/** 审批单提交维度 */
public class ApproveBillSubMitDim {

    private final Long billId;
    private final String status;
    private final Long orgId;
    private final Long parentOrgId;
    private final Long sourceId;
    private final List<Long> templateIds;
    private final List<Long> reportProcessIds;

    public ApproveBillSubMitDim(Long billId, String status, Long orgId, Long parentOrgId, Long sourceId,
                                List<Long> templateIds, List<Long> reportProcessIds) {
        this.billId = billId;
        this.status = status;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.sourceId = sourceId;
        this.templateIds = templateIds;
        this.reportProcessIds = reportProcessIds;
    }

    public Long getBillId() {
        return billId;
    }

    public String getStatus() {
        return status;
    }

    public Long getOrgId() {
        return orgId;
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
