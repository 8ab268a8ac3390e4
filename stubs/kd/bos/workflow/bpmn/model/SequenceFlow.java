// Stands in for the host platform: a flow from one node to the next.
package kd.bos.workflow.bpmn.model;

public class SequenceFlow {

    private final String target;

    public SequenceFlow(String target) {
        this.target = target;
    }

    public FlowElement getTargetFlowElement() {
        return FlowElement.of(target);
    }
}
