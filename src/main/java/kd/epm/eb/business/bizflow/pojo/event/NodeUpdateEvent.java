/*
 * A mutable carrier for a task-flow node update: the flow id, two flags, the upNodeInstances map
 * and the upLineKeys list, filled through setters.
 */
package kd.epm.eb.business.bizflow.pojo.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.bizflow.pojo.NodeInstance;

/**
 * 任务流程节点更新事件
 */
public class NodeUpdateEvent {

    /**
     * Until set, flowId stays null and both flags stay false.
     */
    private Long flowId;
    private boolean firstSave;
    private boolean checkInstance;
    /**
     * LinkedHashMap keeps the node keys in insertion order. The getter hands out this map itself,
     * so callers can add to it, while the setter replaces it along with its order.
     */
    private Map<String, List<NodeInstance>> upNodeInstances = new LinkedHashMap<>();
    private List<String> upLineKeys = new ArrayList<>();

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }

    public boolean isFirstSave() {
        return firstSave;
    }

    public void setFirstSave(boolean firstSave) {
        this.firstSave = firstSave;
    }

    public boolean isCheckInstance() {
        return checkInstance;
    }

    public void setCheckInstance(boolean checkInstance) {
        this.checkInstance = checkInstance;
    }

    public Map<String, List<NodeInstance>> getUpNodeInstances() {
        return upNodeInstances;
    }

    public void setUpNodeInstances(Map<String, List<NodeInstance>> upNodeInstances) {
        this.upNodeInstances = upNodeInstances;
    }

    public void setUpLineKeys(List<String> upLineKeys) {
        this.upLineKeys = upLineKeys;
    }
}
