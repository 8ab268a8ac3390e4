/*
 * Mutable line between two nodes named by their numbers. TaskFlowGraph matches sourceNode and
 * targetNode against node numbers to find incoming and outgoing lines. transRelation holds the
 * per-line org transfer details and is null until set.
 */
package kd.epm.eb.common.taskflow.graph;

import kd.epm.eb.common.taskflow.TaskTransRelation;

public class TaskFlowLine {

    private String number;
    private String sourceNode;
    private String targetNode;
    private TaskTransRelation transRelation;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(String sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public TaskTransRelation getTransRelation() {
        return transRelation;
    }

    public void setTransRelation(TaskTransRelation transRelation) {
        this.transRelation = transRelation;
    }
}
