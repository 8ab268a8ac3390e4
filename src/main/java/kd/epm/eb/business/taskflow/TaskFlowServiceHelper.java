package kd.epm.eb.business.taskflow;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskFlowServiceHelper {

    /** 后置节点已完成时不能反审核 */
    public static boolean canUnaudit(Long approveBillId) {
        for (DynamicObject node : TaskFlowPublisher.billNodes(Collections.singleton(approveBillId))) {
            for (DynamicObject next : TaskFlowPublisher.linkedNodes(node, true)) {
                if (TaskFlowPublisher.DONE.equals(next.getString("status"))) {
                    return false;
                }
            }
        }
        return true;
    }
}
