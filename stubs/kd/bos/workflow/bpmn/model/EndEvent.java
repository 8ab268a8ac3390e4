// Stands in for the host platform: the end node of a process.
package kd.bos.workflow.bpmn.model;

public class EndEvent extends FlowElement {
}
