/*
 * Tells whether the workflow holds any approval record for a bill, looked up by the bill id as a
 * string.
 */
package kd.epm.eb.business.approveBill;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ApproveBillWF {

    public boolean hasApproveRecord(Long billId) {
        return !WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(billId)).isEmpty();
    }
}
