/*
 * Keeps a flow's nodes and lines in insertion-ordered maps keyed by number. It works out a node's
 * incoming or outgoing lines by scanning every line on demand instead of keeping adjacency lists.
 */
package kd.epm.eb.common.taskflow.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 任务流程图：节点按节点编码、流向按流向编码索引
 */
public class TaskFlowGraph {

    private Long id;
    private boolean status;
    private Long modelId;
    private Long yearId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Returned as the live map by getNodeMap; the graph never checks that lines refer to keys
     * present here.
     */
    private Map<String, TaskFlowNode> nodeMap = new LinkedHashMap<>();
    private Map<String, TaskFlowLine> lineMap = new LinkedHashMap<>();

    /**
     * Returns the lines whose target is this node. A start node or an unknown number gets an empty
     * list, and a null number throws NullPointerException once any line exists.
     */
    public List<TaskFlowLine> getNodePreRelLine(String nodeNumber) {
        return lineMap.values().stream().filter(l -> nodeNumber.equals(l.getTargetNode())).collect(Collectors.toList());
    }

    /**
     * Returns the lines that leave this node, in line-insertion order; each call scans the whole
     * line map.
     */
    public List<TaskFlowLine> getNextLineByNode(String nodeNumber) {
        return lineMap.values().stream().filter(l -> nodeNumber.equals(l.getSourceNode())).collect(Collectors.toList());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Map<String, TaskFlowNode> getNodeMap() {
        return nodeMap;
    }

    public Map<String, TaskFlowLine> getLineMap() {
        return lineMap;
    }
}
