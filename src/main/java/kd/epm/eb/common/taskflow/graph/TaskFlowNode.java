/*
 * Mutable node keyed by its number in TaskFlowGraph's node map. The start and end flags default to
 * false and are independent, so one node can carry both. subTaskIds stays null until set rather
 * than starting empty.
 */
package kd.epm.eb.common.taskflow.graph;

import java.util.List;

public class TaskFlowNode {

    private String number;
    private boolean startNode;
    private boolean endNode;
    private List<Long> subTaskIds;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isStartNode() {
        return startNode;
    }

    public void setStartNode(boolean startNode) {
        this.startNode = startNode;
    }

    public boolean isEndNode() {
        return endNode;
    }

    public void setEndNode(boolean endNode) {
        this.endNode = endNode;
    }

    public List<Long> getSubTaskIds() {
        return subTaskIds;
    }

    public void setSubTaskIds(List<Long> subTaskIds) {
        this.subTaskIds = subTaskIds;
    }
}
