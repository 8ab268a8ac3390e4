// Stands in for the host platform: the workflow engine, read from rows of the store.
//   wf_task           {id, name, taskdefinitionkey (node id), businesskey, execution (wf_execution id)}
//   wf_execution      {id, node (wf_node id)}
//   wf_node           {id, type ("AuditTask", "EndEvent", other), number, name, outgoing: [{target: wf_node id}]}
//   wf_approvalrecord {businesskey, children: [{result}]}  one row per group, its entry rows are the items
//   wf_commandcontext any row means a workflow command is running (Context.getCommandContext)
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static TaskEntityImpl findTaskById(Long taskId) {
        DynamicObject task = MemoryStore.get("wf_task", taskId);
        return task == null ? null : new TaskEntityImpl(task);
    }

    /** The node after the current task of the business key, as "nextNode". */
    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject task : MemoryStore.find("wf_task", new QFilter("businesskey", "=", businessKey).toArray())) {
            FlowElement node = FlowElement.of(task.getString("taskdefinitionkey"));
            if (node != null && !node.getOutgoingFlows().isEmpty()) {
                Map<String, Object> next = new HashMap<>();
                next.put("nextNode", node.getOutgoingFlows().get(0).getTargetFlowElement());
                result.add(next);
            }
        }
        return result;
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (DynamicObject row : MemoryStore.find("wf_approvalrecord", new QFilter("businesskey", "=", businessKey).toArray())) {
            List<IApprovalRecordItem> items = new ArrayList<>();
            for (DynamicObject child : row.getDynamicObjectCollection("children")) {
                items.add(() -> child.getString("result"));
            }
            groups.add(() -> items);
        }
        return groups;
    }

    /** "notWithdrawCause": "billId_reason" for each bill whose process an approver has already dealt with. */
    public static Map<String, List<String>> canWithdraw(DynamicObject[] bills) {
        List<String> causes = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String key = String.valueOf(MemoryStore.key(bill.getPkValue()));
            boolean dealt = MemoryStore.find("wf_approvalrecord", new QFilter("businesskey", "=", key).toArray()).stream()
                    .flatMap(group -> group.getDynamicObjectCollection("children").stream())
                    .anyMatch(item -> item.getString("result") != null && !item.getString("result").isEmpty());
            if (dealt) {
                causes.add(key + "_" + "流程已有审批处理，不能撤回。");
            }
        }
        Map<String, List<String>> result = new HashMap<>();
        result.put("notWithdrawCause", causes);
        return result;
    }
}
