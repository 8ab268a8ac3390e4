/*
 * Audit marks the bills' node instances DONE and unaudit marks them WAITING. Both go through
 * publish, which then reruns TaskFlowServiceHelper.refreshStatus once for each flow touched.
 * billNodes finds the instances of a set of approval bills and is also used by
 * TaskFlowServiceHelper.canUnaudit.
 */
package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;

/** 审批单审核、反审核时更新任务流程的节点实例（TaskFlowServiceHelper.NODE_INSTANCE），再重算后置节点是否就绪 */
public class TaskFlowPublisher {

    public static void publishMessageForAudit(Set<Long> approveBillIds) {
        publish(approveBillIds, NodeInstance.DONE);
    }

    public static void publishMessageForUnAudit(Set<Long> approveBillIds) {
        publish(approveBillIds, NodeInstance.WAITING);
    }

    /**
     * Flow ids are gathered in a set and refreshed only after every instance is saved, so each
     * flow is recomputed once against all the new statuses. After an unaudit, the refresh may lift
     * the reset instance back to READY, and it drops READY successors that relied on it to
     * WAITING.
     */
    private static void publish(Set<Long> approveBillIds, String status) {
        Set<Long> flowIds = new HashSet<>(16);
        for (DynamicObject instance : billNodes(approveBillIds)) {
            instance.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{instance});
            flowIds.add(instance.getLong("flow"));
        }
        flowIds.forEach(TaskFlowServiceHelper::refreshStatus);
    }

    /** 任务审批单的节点实例：来源任务包下该组织、单据模板的任务过程 */
    static List<DynamicObject> billNodes(Set<Long> approveBillIds) {
        List<DynamicObject> instances = new ArrayList<>(16);
        QFilter billFilter = new QFilter("id", "in", approveBillIds).and("rptprocesstype", "=", "1");
        // Only bills whose rptprocesstype is "1" are searched; other bills give no instances.
        for (DynamicObject bill : BusinessDataServiceHelper.load("eb_approvebill", "source,eborgid,entryentity.tempid", billFilter.toArray())) {
            Set<Long> tempIds = new HashSet<>(16);
            bill.getDynamicObjectCollection("entryentity").forEach(entry -> tempIds.add(entry.getLong("tempid.id")));
            // The processes are those of the bill's source task list and org, for any of the
            // bill's entry templates.
            QFilter processFilter = new QFilter("task.tasklist", "=", bill.getLong("source_id"))
                    .and("org", "=", bill.getLong("eborgid_id")).and("template", "in", tempIds);
            Set<Long> processIds = new HashSet<>(16);
            QueryServiceHelper.query("eb_taskprocess", "id", processFilter.toArray()).forEach(row -> processIds.add(row.getLong("id")));
            // Instances are appended per bill without removing duplicates, so two bills that reach
            // one process list its instances twice.
            instances.addAll(List.of(BusinessDataServiceHelper.load(TaskFlowServiceHelper.NODE_INSTANCE, "flow,node,org,status",
                    new QFilter("process", "in", processIds).toArray())));
        }
        return instances;
    }
}
