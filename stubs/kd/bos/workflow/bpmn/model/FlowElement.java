// Stands in for the host platform: a node of a process model, a row of wf_node.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

/**
 * An unknown or null node id gives null; types other than the two listed become a plain
 * FlowElement.
 */
public class FlowElement {

    protected DynamicObject row;

    public static FlowElement of(Object nodeId) {
        DynamicObject row = nodeId == null ? null : MemoryStore.get("wf_node", nodeId);
        if (row == null) {
            return null;
        }
        String type = row.getString("type");
        FlowElement element = "AuditTask".equals(type) ? new AuditTask() : "EndEvent".equals(type) ? new EndEvent() : new FlowElement();
        element.row = row;
        return element;
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getName() {
        return row.getString("name");
    }

    public List<SequenceFlow> getOutgoingFlows() {
        List<SequenceFlow> flows = new ArrayList<>();
        for (DynamicObject flow : row.getDynamicObjectCollection("outgoing")) {
            flows.add(new SequenceFlow(flow.getString("target")));
        }
        return flows;
    }
}
