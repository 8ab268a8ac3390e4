// Stands in for the host platform: a workflow task, a row of wf_task.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * getExecution gives null when no wf_execution row matches the task's execution field.
 */
public class TaskEntityImpl {

    private final DynamicObject row;

    public TaskEntityImpl(DynamicObject row) {
        this.row = row;
    }

    public DynamicObject getDynamicObject() {
        return row;
    }

    public ExecutionEntity getExecution() {
        DynamicObject execution = MemoryStore.get("wf_execution", row.get("execution"));
        return execution == null ? null : new ExecutionEntity(execution);
    }
}
