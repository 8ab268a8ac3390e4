/*
 * Ends the workflow of old approve bills by passing their ids to
 * ApproveUtils.stopBillFlowInstance.
 */
package kd.epm.eb.business.approveBill;

import java.util.Set;

import kd.epm.eb.business.approvetype.ApproveUtils;

public class ApproveBillServiceHelper {

    public static void stopWorkFlowForOldBills(Set<Long> approveBillIds) {
        ApproveUtils.getInstance().stopBillFlowInstance(approveBillIds);
    }
}
