/*
 * Guards and follows up the save of a task flow. Before the transaction it builds the flow graph
 * from the bill and cancels the save when any node other than start or end lacks an incoming or
 * outgoing line. After the transaction, and only for an enabled flow, it compares the new graph
 * with the JSON snapshot kept on the bill. A flow switched from disabled to enabled is started;
 * otherwise the changed nodes and the lines whose transfer relations differ go out in one
 * NodeUpdateEvent. The snapshot is then overwritten with the new graph, so the next save compares
 * against this one.
 */
package kd.epm.eb.opplugin.taskflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.pojo.NodeInstance;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.taskflow.graph.TaskFlowLine;
import kd.epm.eb.common.taskflow.graph.TaskFlowNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 任务流程保存
 */
public class TaskFlowSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskFlowSaveOp.class);


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the number, name, node-entry and line-order checks of TaskFlowSaveValidator to this
        // save.
        e.addValidator(new TaskFlowSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Only the first entity of the batch is examined here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        // 获取任务流程图
        TaskFlowGraph taskFlowGraph = TaskFlowServiceHelper.getTaskFlowGraph(dataEntity);

        Collection<TaskFlowNode> values = taskFlowGraph.getNodeMap().values();
        for(TaskFlowNode node : values){
            // Start and end nodes are exempt; every other node must have at least one preceding
            // line and one following line.
            if(node.isStartNode() || node.isEndNode())
                continue;
            List<TaskFlowLine> nodePreRelLine = taskFlowGraph.getNodePreRelLine(node.getNumber());
            List<TaskFlowLine> nextLineByNode = taskFlowGraph.getNextLineByNode(node.getNumber());
            if(CollectionUtils.isEmpty(nodePreRelLine) || CollectionUtils.isEmpty(nextLineByNode)){
                // The node entry row is looked up by nodenumber only to put its seq in the
                // message; a node with no matching row still cancels the save, but no message is
                // set for it.
                DynamicObjectCollection nodeEntry = dataEntity.getDynamicObjectCollection("nodeentry");
                Optional<DynamicObject> findFirst = nodeEntry.stream().filter(n -> StringUtils.equals(node.getNumber(), n.getString("nodenumber"))).findFirst();
                if(findFirst.isPresent()){
                    // When both sides are missing, only the missing-predecessor message is chosen.
                    if(CollectionUtils.isEmpty(nodePreRelLine)){
                        e.setCancelMessage(ResManager.loadResFormat("第%1行任务节点未维护转换关系关联前置任务，请检查。","TaskFlowSaveOp_1","epm-eb-opplugin",findFirst.get().getInt("seq")));
                    }else if(CollectionUtils.isEmpty(nextLineByNode)){
                        e.setCancelMessage(ResManager.loadResFormat("第%1行任务节点未维护转换关系关联后置任务，请检查。","TaskFlowSaveOp_2","epm-eb-opplugin",findFirst.get().getInt("seq")));
                    }
                }
                // The loop does not stop after a cancel, so every remaining node is still visited,
                // and the cancel flag is set whether or not a matching row was found.
                e.setCancel(true);
            }
        }

        // Runs for every save, including cancelled ones, and logs the whole graph as JSON.
        log.info("taskFlowGraph: " + SerializationUtils.toJsonString(taskFlowGraph));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject dataEntity = e.getDataEntities()[0];
        // 只有保存后是启用状态的才执行变更节点对应的实例信息
        if (!dataEntity.getBoolean("status")) {
            return;
        }
        // 获取之前保存已保存的任务流程图
        TaskFlowGraph oldTaskFlowGraph = getOldTaskFlowGraph(dataEntity);
        // 获取新保存的任务流程图
        TaskFlowGraph taskFlowGraph = TaskFlowServiceHelper.getTaskFlowGraph(dataEntity);

        // 之前保存任务流程存在且不启用&&当前保存任务流程启用，即为启用任务流程
        if (oldTaskFlowGraph != null && !oldTaskFlowGraph.isStatus() && dataEntity.getBoolean("status")){
            // Taken only when a snapshot exists and was saved disabled; the status test on
            // dataEntity is already guaranteed true by the early return. Starting the flow takes
            // the place of the node and line diff.
            TaskFlowServiceHelper.startTaskFlow(taskFlowGraph);
        }else {
            // Covers a first save, where the snapshot is null, and saves of a flow whose snapshot
            // was already enabled.
            doNodeUpdate(oldTaskFlowGraph, taskFlowGraph);
        }

        // 以新保存的任务流程图作为已保存任务流程图
        dataEntity.set("oldtaskflowgraph", SerializationUtils.toJsonString(taskFlowGraph));
        SaveServiceHelper.update(new DynamicObject[]{dataEntity});

    }

    /**
     * 执行任务流程节点发生变更
     * @param oldTaskFlowGraph previous task flow graph
     * @param taskFlowGraph current task flow graph
     */
    private void doNodeUpdate(TaskFlowGraph oldTaskFlowGraph, TaskFlowGraph taskFlowGraph) {
        // 获取需要更新的任务信息
        Map<String, List<NodeInstance>> upNodeInstances = getUpdateNodeInstances(oldTaskFlowGraph, taskFlowGraph);
        // 获取需要更新的流向信息
        List<String> upLineKeys = getUpdateLineKeys(oldTaskFlowGraph, taskFlowGraph);

        // No event is sent when nothing changed, for example when a flow is resaved with the same
        // subtasks and the same transfer details.
        if (upNodeInstances.isEmpty() && upLineKeys.isEmpty())
            return;

        // 初始化任务节点更新事件消息
        NodeUpdateEvent nodeUpdateEvent = new NodeUpdateEvent();
        nodeUpdateEvent.setFlowId(taskFlowGraph.getId());
        // True exactly when no snapshot existed. In that case getUpdateLineKeys returns an empty
        // list and every node except start and end is sent.
        nodeUpdateEvent.setFirstSave(null == oldTaskFlowGraph);
        nodeUpdateEvent.setCheckInstance(true);
        nodeUpdateEvent.setUpNodeInstances(upNodeInstances);
        nodeUpdateEvent.setUpLineKeys(upLineKeys);

        TaskFlowServiceHelper.executeTaskFlowNodeUpdate(nodeUpdateEvent);
    }

    /**
     * 获取更新的节点信息
     * @param oldTaskFlowGraph previous task flow graph
     * @param taskFlowGraph current task flow graph
     * @return 更新的节点信息
     */
    private Map<String, List<NodeInstance>> getUpdateNodeInstances(TaskFlowGraph oldTaskFlowGraph, TaskFlowGraph taskFlowGraph) {
        // 任务节点更新 (1、新增的任务节点信息；2、删除的任务节点信息；3、保存前后节点子任务改变)
        List<TaskFlowNode> updateNodes = getUpdateNodes(oldTaskFlowGraph, taskFlowGraph);

        // 任务流程节点关联子任务对应单位-流程信息
        Map<Long, Map<Long, Set<Long>>> taskToOrgProcessMap = getTaskToOrgProcessMap(updateNodes, taskFlowGraph);

        // The helper builds the node instances from the subtask-to-org-to-process map and the
        // changed nodes. Deleted nodes arrive here with null subtask ids.
        return TaskFlowServiceHelper.getNodeInstancesMap(taskToOrgProcessMap, updateNodes);
    }

    /**
     * 获取子任务和填报单位及流程关联信息
     * @param updateNodes 任务节点集合
     * @param taskFlowGraph 任务流程保存信息
     * @return 子任务-填报单位-流程
     */
    private Map<Long, Map<Long, Set<Long>>> getTaskToOrgProcessMap(List<TaskFlowNode> updateNodes, TaskFlowGraph taskFlowGraph) {
        // 获取变更任务节点对应子任务
        Set<Long> subTaskIds = new HashSet<>(16);
        // Subtask ids from all changed nodes are merged into one set, so a subtask shared by two
        // nodes is looked up once. Deleted nodes, whose ids were nulled, add nothing.
        updateNodes.forEach(e -> {
            List<Long> ids = e.getSubTaskIds();
            if (ids != null) {
                subTaskIds.addAll(ids);
            }
        });
        // The lookup is scoped by the graph's model, year, data type and version. It returns a map
        // from subtask id to reporting org to a set of process ids.
        return TaskFlowServiceHelper.getTaskToOrgProcessMap(subTaskIds, taskFlowGraph.getModelId()
                , taskFlowGraph.getYearId(), taskFlowGraph.getDataTypeId(), taskFlowGraph.getVersionId());
    }

    /**
     * 获取更新节点信息
     * @param oldTaskFlowGraph previous task flow graph
     * @param taskFlowGraph current task flow graph
     * @return 更新节点集合
     */
    private List<TaskFlowNode> getUpdateNodes(TaskFlowGraph oldTaskFlowGraph, TaskFlowGraph taskFlowGraph) {
        if (oldTaskFlowGraph == null){ // 首次保存任务流程图，所有的节点均为更新节点
            // The values are copied into a new list so that removeIf does not touch the graph's
            // node map.
            List<TaskFlowNode> taskFlowNodes = new ArrayList<>(taskFlowGraph.getNodeMap().values());
            // 移除开始节点和结束节点
            taskFlowNodes.removeIf(e -> e.isStartNode() || e.isEndNode());
            return taskFlowNodes;
        }

        Map<String, TaskFlowNode> oldNodeMap = oldTaskFlowGraph.getNodeMap();
        Map<String, TaskFlowNode> newNodeMap = taskFlowGraph.getNodeMap();

        // 需要进行实例更新的节点集合
        List<TaskFlowNode> updateNodeList = new ArrayList<>(10);

        // 之前保存存在的新保存不存在的节点需要删除，
        oldNodeMap.forEach((nodeNum, node) -> {
            // A node that is only in the old snapshot counts as deleted.
            if (!newNodeMap.containsKey(nodeNum)){
                // 清除节点对应的子任务信息
                node.setSubTaskIds(null);
                updateNodeList.add(node);
            }
        });


        // 新保存的可能为新增或变更
        newNodeMap.forEach((nodeNum, node) -> {
            // 原节点获取
            TaskFlowNode oldNode = oldNodeMap.get(nodeNum);
            // 之前不存在
            if (oldNode == null){
                // A node that is new in this save is always sent with its full subtask list.
                updateNodeList.add(node);
            }else{
                // 判断保存前后节点的子任务是否变更
                List<Long> oldNodeSubTaskIds = oldNode.getSubTaskIds();
                List<Long> subTaskIds = node.getSubTaskIds();
                // A change is detected only when both lists are non-null. A node whose subtasks go
                // from null to a list, or back, is not added here.
                if (oldNodeSubTaskIds != null && subTaskIds != null){
                    // The check ignores order. For example, old [1,2] and new [2,1] count as
                    // unchanged, while old [1,2] and new [1,3] have the same size but 2 is missing
                    // from the new list, so the node is added.
                    if (oldNodeSubTaskIds.size() != subTaskIds.size() || !subTaskIds.containsAll(oldNodeSubTaskIds)){
                        updateNodeList.add(node);
                    }
                }
            }
        });
        return updateNodeList;
    }

    /**
     * 获取更新流向
     * @param oldTaskFlowGraph previous task flow graph
     * @param taskFlowGraph current task flow graph
     * @return key
     */
    private List<String> getUpdateLineKeys(TaskFlowGraph oldTaskFlowGraph, TaskFlowGraph taskFlowGraph) {
        if (oldTaskFlowGraph == null){ // 首次保存任务流程图，任务流程线都是新增的
            // On a first save no line keys are needed, since every node is already sent.
            return new ArrayList<>(0);
        }
        Map<String, TaskFlowLine> oldLineMap = oldTaskFlowGraph.getLineMap();

        Map<String, TaskFlowLine> lineMap = taskFlowGraph.getLineMap();
        // 需要进行实例更新的流向集合
        List<String> upLineKeys = new ArrayList<>(10);

        // 新保存的流向存在变更，判断是否有任务转换关系发生变化

        for (Map.Entry<String, TaskFlowLine> entry: lineMap.entrySet()) {
            String num = entry.getKey();
            TaskFlowLine line = entry.getValue();

            // 原流向获取
            TaskFlowLine oldLine = oldLineMap.get(num);

            // 之前不存在,新保存时，不做实例更新
            if (oldLine == null){
                // Lines added in this save are skipped. Removed lines are never examined, because
                // only the new line map is walked.
                continue;
            }

            TaskTransRelation transRelation = line.getTransRelation();
            TaskTransRelation oldTransRelation = oldLine.getTransRelation();

            // 保存前后流向均未设置
            if (transRelation == null && oldTransRelation == null)
                continue;

            // 保存后流向发生变化
            if (transRelation == null || oldTransRelation == null){
                // The relation was added or removed in this save.
                upLineKeys.add(line.getNumber());
                continue;
            }

            // 流向关联的任务转换关系信息做比较
            if (!StringUtils.equals(SerializationUtils.toJsonString(transRelation.getDetailList()),
                    SerializationUtils.toJsonString(oldTransRelation.getDetailList()))){
                upLineKeys.add(line.getNumber());
            }
        }

        return upLineKeys;
    }

    /**
     * 获取已保存任务流程图信息
     * @param dataEntity 当前任务流程动态对象信息
     * @return 已保存任务流程图
     */
    private TaskFlowGraph getOldTaskFlowGraph(DynamicObject dataEntity){
        String oldTaskFlowGraph = dataEntity.getString("oldtaskflowgraph");
        // An empty or missing snapshot, as on a first save, yields null.
        if (StringUtils.isNotEmpty(oldTaskFlowGraph)){
            return SerializationUtils.fromJsonString(oldTaskFlowGraph, TaskFlowGraph.class);
        }
        return null;
    }

}
