// Stands in for the host platform: one approval-history item; the result is the decision text.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {

    String getResult();
}
