/*
 * An immutable value for one node instance, holding its node number and its task, org and task
 * process ids. All are set once by the constructor and only read afterwards.
 */
package kd.epm.eb.business.bizflow.pojo;

/**
 * 任务流程节点实例：流程节点上一个子任务在一个填报单位的任务过程（eb_taskprocess）；
 * 存为 eb_taskflownodeinst 行，字段见 TaskFlowServiceHelper
 */
public class NodeInstance {

    /**
     * The status codes are the strings 0, 1 and 2, not numbers, so comparisons must use equals.
     */
    public static final String WAITING = "0";
    public static final String READY = "1";
    public static final String DONE = "2";

    private final String nodeNumber;
    private final Long taskId;
    private final Long orgId;
    private final Long processId;

    public NodeInstance(String nodeNumber, Long taskId, Long orgId, Long processId) {
        this.nodeNumber = nodeNumber;
        this.taskId = taskId;
        this.orgId = orgId;
        this.processId = processId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getProcessId() {
        return processId;
    }
}
