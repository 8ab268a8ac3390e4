/*
 * Answers two task-list questions from stored rows: which org view a task list uses, and whether
 * subtasks may be submitted given the task-flow node instances of an org.
 */
package kd.epm.eb.business.task.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.enums.task.ReportOperationEnum;

public class BgTaskDeployListService {

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    public Long getTaskListOrgViewId(Long taskListId) {
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "orgview", new QFilter("id", "=", taskListId).toArray());
        // 0 stands for a task list that does not exist.
        return taskList == null ? 0L : taskList.getLong("orgview");
    }

    /** 任务流程中仍在等待前置任务的节点实例，其子任务不能提交；可提交时返回 null */
    public String checkTaskMonitor(long modelId, Set<Long> taskIds, ReportOperationEnum op, Long orgId, Long orgViewId) {
        // Only WAITING instances block; READY or DONE instances for these subtasks and this org do
        // not.
        QFilter nodeFilter = new QFilter("task", "in", taskIds).and("org", "=", orgId).and("status", "=", NodeInstance.WAITING);
        Set<Long> waitingTasks = new LinkedHashSet<>(16);
        QueryServiceHelper.query(TaskFlowServiceHelper.NODE_INSTANCE, "task", nodeFilter.toArray()).forEach(row -> waitingTasks.add(row.getLong("task")));
        if (waitingTasks.isEmpty()) {
            // No waiting instance means the subtasks may be submitted, signalled by null.
            return null;
        }
        Set<String> names = new LinkedHashSet<>(16);
        // Names come from the processes of the waiting subtasks. The set keeps one copy of a name
        // shared by several processes, in first-seen order.
        QueryServiceHelper.query("eb_taskprocess", "task.name", new QFilter("task", "in", waitingTasks).toArray())
                .forEach(row -> names.add(row.getString("task.name")));
        // The names are joined with 、 into one message, e.g. tasks Alpha and Beta appear as
        // Alpha、Beta.
        return ResManager.loadResFormat("子任务“%1”的前置任务尚未完成。", "BgTaskDeployListService_0", "epm-eb-business", String.join("、", names));
    }
}
