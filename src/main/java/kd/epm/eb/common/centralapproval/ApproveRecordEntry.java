/*
 * Mutable bean for one approval step, filled field by field through setters. Every field starts as
 * null until it is set, and nothing checks or links the values, so any subset may be present when
 * an ApproveRecord's entry list is read.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;

/** One step of a central approval: who approved which node, when. */
public class ApproveRecordEntry {

    private String plans;
    private Long approver;
    private Long adminOrg;
    private String approveNode;
    private String approveNodeNumber;
    private String approveStatus;
    /**
     * The setter stores the given Date reference and the getter returns that same object, so
     * changing it later changes the recorded time.
     */
    private Date approveDate;

    public String getPlans() {
        return plans;
    }

    public void setPlans(String plans) {
        this.plans = plans;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Long getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(Long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public String getApproveNode() {
        return approveNode;
    }

    public void setApproveNode(String approveNode) {
        this.approveNode = approveNode;
    }

    public String getApproveNodeNumber() {
        return approveNodeNumber;
    }

    public void setApproveNodeNumber(String approveNodeNumber) {
        this.approveNodeNumber = approveNodeNumber;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
