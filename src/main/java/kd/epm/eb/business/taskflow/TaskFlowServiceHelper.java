/*
 * Task flow graph and its node instances.
 * Graph: nodes are the nodeentry rows (nodenumber, subtasks) plus a start node "start" and an end
 * node "end"; lines are the lineentry rows (sourcenodenum -> targetnodenum, transrelation ->
 * eb_tasktransrelation), keyed "source->target".
 * Node instances are rows of eb_taskflownodeinst, one per flow node, subtask, org and task process
 * (eb_taskprocess: task -> subtask with tasklist.model/year/datatype/version, org):
 *   id, flow (eb_bgmtaskflow id), node (node number), task (subtask id), org (org id),
 *   process (eb_taskprocess id), status (NodeInstance.WAITING "0", READY "1", DONE "2").
 * An instance is READY when, for every line into its node, the instances of the source node that
 * it depends on are DONE: those of the same org, or with a transfer relation those whose org is
 * an inflow of a detail row that has this org as outflow. Lines from the start node need nothing.
 */
package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Static helpers that keep no state besides the constants below. Every method reads or writes flow
 * and instance rows through the platform service helpers.
 */
public class TaskFlowServiceHelper {

    /**
     * The entity of the node instances, also queried by TaskFlowPublisher and
     * BgTaskDeployListService.
     */
    public static final String NODE_INSTANCE = "eb_taskflownodeinst";
    public static final String START_NODE = "start";
    public static final String END_NODE = "end";

    /**
     * Builds the graph from an already loaded eb_bgmtaskflow row. The only further reads are the
     * transfer relations of its lines.
     */
    public static TaskFlowGraph getTaskFlowGraph(DynamicObject taskFlow) {
        TaskFlowGraph graph = new TaskFlowGraph();
        graph.setId(taskFlow.getLong("id"));
        graph.setStatus(taskFlow.getBoolean("status"));
        graph.setModelId(taskFlow.getLong("model.id"));
        graph.setYearId(taskFlow.getLong("year.id"));
        graph.setDataTypeId(taskFlow.getLong("datatype.id"));
        graph.setVersionId(taskFlow.getLong("version.id"));
        // Nodes share one map keyed by number, and later puts win. A nodeentry row numbered start
        // therefore replaces the start node, while the end node, added last, replaces a row
        // numbered end.
        addNode(graph, START_NODE).setStartNode(true);
        for (DynamicObject row : taskFlow.getDynamicObjectCollection("nodeentry")) {
            // Rows with an empty node number are skipped.
            if (StringUtils.isNotEmpty(row.getString("nodenumber"))) {
                addNode(graph, row.getString("nodenumber")).setSubTaskIds(row.getDynamicObjectCollection("subtasks")
                        .stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList()));
            }
        }
        addNode(graph, END_NODE).setEndNode(true);
        for (DynamicObject row : taskFlow.getDynamicObjectCollection("lineentry")) {
            TaskFlowLine line = new TaskFlowLine();
            line.setSourceNode(row.getString("sourcenodenum"));
            line.setTargetNode(row.getString("targetnodenum"));
            // Lines are keyed source->target, e.g. N1->N2. A second row with the same ends
            // replaces the first.
            line.setNumber(line.getSourceNode() + "->" + line.getTargetNode());
            DynamicObject relation = row.getDynamicObject("transrelation");
            // A line without a relation keeps a null one, which isReady treats as a same-org
            // dependency.
            if (relation != null) {
                line.setTransRelation(getTransRelation(relation));
            }
            graph.getLineMap().put(line.getNumber(), line);
        }
        return graph;
    }

    private static TaskFlowNode addNode(TaskFlowGraph graph, String number) {
        TaskFlowNode node = new TaskFlowNode();
        node.setNumber(number);
        graph.getNodeMap().put(number, node);
        return node;
    }

    private static TaskTransRelation getTransRelation(DynamicObject ref) {
        // Reloads the full relation by primary key and falls back to the referenced object when
        // that load returns null.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "eb_tasktransrelation");
        DynamicObject relation = stored == null ? ref : stored;
        TaskTransRelation transRelation = new TaskTransRelation();
        for (DynamicObject row : relation.getDynamicObjectCollection("entryentity")) {
            TaskTransRelation.Detail detail = new TaskTransRelation.Detail();
            // Each detail row pairs input and output ids, which isReady compares against instance
            // org ids.
            row.getDynamicObjectCollection("taskinput").forEach(o -> detail.getInputIds().add(o.getLong("fbasedataid_id")));
            row.getDynamicObjectCollection("taskoutput").forEach(o -> detail.getOutputIds().add(o.getLong("fbasedataid_id")));
            transRelation.getDetailList().add(detail);
        }
        return transRelation;
    }

    /** 启用任务流程：重建流程全部节点实例 */
    public static void startTaskFlow(TaskFlowGraph graph) {
        // Only real nodes get instances; the start and end nodes have no subtasks.
        List<TaskFlowNode> nodes = graph.getNodeMap().values().stream()
                .filter(n -> !n.isStartNode() && !n.isEndNode()).collect(Collectors.toList());
        Set<Long> subTaskIds = new HashSet<>();
        nodes.forEach(n -> subTaskIds.addAll(n.getSubTaskIds()));
        NodeUpdateEvent event = new NodeUpdateEvent();
        event.setFlowId(graph.getId());
        // First save makes executeTaskFlowNodeUpdate delete all of the flow's instances before
        // writing new WAITING ones.
        event.setFirstSave(true);
        event.setUpNodeInstances(getNodeInstancesMap(getTaskToOrgProcessMap(subTaskIds, graph.getModelId(),
                graph.getYearId(), graph.getDataTypeId(), graph.getVersionId()), nodes));
        executeTaskFlowNodeUpdate(event);
    }

    /** 子任务-填报单位-任务过程 */
    public static Map<Long, Map<Long, Set<Long>>> getTaskToOrgProcessMap(Set<Long> subTaskIds, Long modelId, Long yearId, Long dataTypeId, Long versionId) {
        Map<Long, Map<Long, Set<Long>>> result = new HashMap<>(16);
        // Empty input returns an empty map without querying.
        if (subTaskIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("task", "in", subTaskIds);
        filter.and("task.tasklist.model", "=", modelId);
        filter.and("task.tasklist.year", "=", yearId);
        filter.and("task.tasklist.datatype", "=", dataTypeId);
        filter.and("task.tasklist.version", "=", versionId);
        // Groups matching processes by subtask, then by org. Example: rows (p1, t1, o1), (p2, t1,
        // o2) and (p3, t1, o1) give {t1: {o1: {p1, p3}, o2: {p2}}}. Only processes whose task list
        // has the flow's model, year, data type and version count.
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "id,task,org", filter.toArray())) {
            result.computeIfAbsent(row.getLong("task"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getLong("org"), k -> new HashSet<>()).add(row.getLong("id"));
        }
        return result;
    }

    /** 节点编码-节点实例；已删除节点（子任务为空）对应空实例集合 */
    public static Map<String, List<NodeInstance>> getNodeInstancesMap(Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap, List<TaskFlowNode> updateNodes) {
        Map<String, List<NodeInstance>> result = new LinkedHashMap<>(16);
        // Creates one instance per subtask, org and process of each node. A node with null
        // subtasks, or with subtasks that have no processes, maps to an empty list, and
        // executeTaskFlowNodeUpdate uses that list to delete the node's stored rows. The linked
        // map keeps node order.
        for (TaskFlowNode node : updateNodes) {
            List<NodeInstance> instances = new ArrayList<>();
            if (node.getSubTaskIds() != null) {
                for (Long taskId : node.getSubTaskIds()) {
                    taskToOrgProcessMap.getOrDefault(taskId, new HashMap<>()).forEach((orgId, processIds) ->
                            processIds.forEach(p -> instances.add(new NodeInstance(node.getNumber(), taskId, orgId, p))));
                }
            }
            result.put(node.getNumber(), instances);
        }
        return result;
    }

    /** 更新节点实例：首次保存清空流程实例；校验实例时保留已有实例（及其状态）；最后重算实例状态 */
    public static void executeTaskFlowNodeUpdate(NodeUpdateEvent event) {
        QFilter flowFilter = new QFilter("flow", "=", event.getFlowId());
        if (event.isFirstSave()) {
            // After this delete no stored rows are found below, so every instance is written new.
            DeleteServiceHelper.delete(NODE_INSTANCE, flowFilter.toArray());
        }
        for (Map.Entry<String, List<NodeInstance>> entry : event.getUpNodeInstances().entrySet()) {
            QFilter nodeFilter = new QFilter("flow", "=", event.getFlowId()).and(new QFilter("node", "=", entry.getKey()));
            Map<String, DynamicObject> oldRows = new HashMap<>(16);
            for (DynamicObject row : BusinessDataServiceHelper.load(NODE_INSTANCE, "id", nodeFilter.toArray())) {
                oldRows.put(row.getLong("task") + "_" + row.getLong("org") + "_" + row.getLong("process"), row);
            }
            for (NodeInstance instance : entry.getValue()) {
                // Instances are matched to stored rows by task_org_process, e.g. 11_22_33.
                String key = instance.getTaskId() + "_" + instance.getOrgId() + "_" + instance.getProcessId();
                // Only in check mode is a matching stored row kept, status and all, and taken out
                // of the leftovers. Otherwise a new WAITING row is written and the stored row is
                // deleted below, so the node is rebuilt.
                if (event.isCheckInstance() && oldRows.remove(key) != null) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(NODE_INSTANCE);
                row.set("flow", event.getFlowId());
                row.set("node", instance.getNodeNumber());
                row.set("task", instance.getTaskId());
                row.set("org", instance.getOrgId());
                row.set("process", instance.getProcessId());
                // New rows start WAITING; the refresh at the end lifts those whose predecessors
                // are done to READY.
                row.set("status", NodeInstance.WAITING);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
            // Stored rows with no matching instance are deleted one by one by id.
            oldRows.values().forEach(row -> DeleteServiceHelper.delete(NODE_INSTANCE, new QFilter("id", "=", row.getPkValue()).toArray()));
        }
        // Recomputed once, after every node has been written.
        refreshStatus(event.getFlowId());
    }

    /**
     * Recomputes READY or WAITING for every non-DONE instance of the flow and saves only the rows
     * that change. A flow that no longer exists leaves its instances untouched.
     */
    static void refreshStatus(Long flowId) {
        DynamicObject taskFlow = BusinessDataServiceHelper.loadSingle(flowId, "eb_bgmtaskflow");
        if (taskFlow == null) {
            return;
        }
        TaskFlowGraph graph = getTaskFlowGraph(taskFlow);
        DynamicObject[] rows = BusinessDataServiceHelper.load(NODE_INSTANCE, "id,node,org,status", new QFilter("flow", "=", flowId).toArray());
        for (DynamicObject row : rows) {
            // DONE rows are never changed here. Since this loop never produces DONE, and isReady
            // only asks whether predecessors are DONE, the outcome does not depend on row order.
            if (NodeInstance.DONE.equals(row.getString("status"))) {
                continue;
            }
            String status = isReady(graph, rows, row) ? NodeInstance.READY : NodeInstance.WAITING;
            if (!status.equals(row.getString("status"))) {
                row.set("status", status);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }

    /**
     * An instance is blocked when some line into its node has a non-DONE instance of the source
     * node among the orgs it depends on; lines from the start node or from a node absent from the
     * graph are ignored. Example: N2 at org 101, on line N1->N2 whose relation detail has inputs
     * {201, 202} and output 101, waits until N1's instances at orgs 201 and 202 are DONE. With no
     * relation it waits only on N1 at org 101.
     */
    private static boolean isReady(TaskFlowGraph graph, DynamicObject[] rows, DynamicObject instance) {
        long orgId = instance.getLong("org");
        for (TaskFlowLine line : graph.getNodePreRelLine(instance.getString("node"))) {
            TaskFlowNode source = graph.getNodeMap().get(line.getSourceNode());
            if (source == null || source.isStartNode()) {
                continue;
            }
            Set<Long> preOrgIds = new HashSet<>();
            if (line.getTransRelation() == null) {
                preOrgIds.add(orgId);
            } else {
                // If no detail lists this org as an output, the set stays empty and the line
                // blocks nothing; the same holds when the source node has no instance at those
                // orgs.
                line.getTransRelation().getDetailList().stream().filter(d -> d.getOutputIds().contains(orgId))
                        .forEach(d -> preOrgIds.addAll(d.getInputIds()));
            }
            for (DynamicObject pre : rows) {
                if (line.getSourceNode().equals(pre.getString("node")) && preOrgIds.contains(pre.getLong("org"))
                        && !NodeInstance.DONE.equals(pre.getString("status"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 审批单任务的后置节点实例已完成时不能反审核 */
    public static boolean canUnaudit(Long approveBillId) {
        // For each of the bill's instances, each DONE instance of its flow is tested with isReady
        // against that instance alone. A DONE instance that would be blocked depends on it, so
        // unaudit is refused. Example: the bill's instance at N1, org 101, with a DONE instance at
        // N2, org 101, on line N1->N2 gives false. Instances whose flow no longer exists are
        // skipped.
        for (DynamicObject instance : TaskFlowPublisher.billNodes(Collections.singleton(approveBillId))) {
            DynamicObject taskFlow = BusinessDataServiceHelper.loadSingle(instance.getLong("flow"), "eb_bgmtaskflow");
            if (taskFlow == null) {
                continue;
            }
            TaskFlowGraph graph = getTaskFlowGraph(taskFlow);
            // Set only in memory, so isReady sees this instance as not done while the stored row
            // keeps its status.
            instance.set("status", NodeInstance.WAITING);
            for (DynamicObject row : BusinessDataServiceHelper.load(NODE_INSTANCE, "node,org,status", new QFilter("flow", "=", instance.getLong("flow")).toArray())) {
                // 依赖本实例的已完成实例
                if (NodeInstance.DONE.equals(row.getString("status")) && !isReady(graph, new DynamicObject[]{instance}, row)) {
                    return false;
                }
            }
        }
        return true;
    }
}
