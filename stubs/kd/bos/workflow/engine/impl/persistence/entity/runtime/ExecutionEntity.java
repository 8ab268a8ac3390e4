// Stands in for the host platform: a running process path, a row of wf_execution.
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.FlowElement;

public class ExecutionEntity {

    private final DynamicObject row;

    public ExecutionEntity(DynamicObject row) {
        this.row = row;
    }

    public FlowElement getCurrentFlowElement() {
        return FlowElement.of(row.getString("node"));
    }
}
