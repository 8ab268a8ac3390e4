// Stands in for the host platform: an approval node.
package kd.bos.workflow.bpmn.model;

public class AuditTask extends FlowElement {
}
