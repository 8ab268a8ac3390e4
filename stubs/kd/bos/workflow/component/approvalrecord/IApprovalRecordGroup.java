// Stands in for the host platform: a group of approval-history items.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {

    List<IApprovalRecordItem> getChildren();
}
