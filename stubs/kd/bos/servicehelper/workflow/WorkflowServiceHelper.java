// Stands in for the host platform: the workflow engine, read from rows of the store.
//   wf_task           {businesskey (bill id), ...}  a task of a running process; removing it ends the process
//   wf_approvalrecord {businesskey (bill id), children: [{result}]}  one row per group, its entry rows are the items
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    /** "notWithdrawCause": "billId_reason" for each bill whose process an approver has already dealt with. */
    public static Map<String, List<String>> canWithdraw(DynamicObject[] bills) {
        List<String> causes = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String key = String.valueOf(MemoryStore.key(bill.getPkValue()));
            boolean dealt = MemoryStore.find("wf_approvalrecord", new QFilter("businesskey", "=", key).toArray()).stream()
                    .flatMap(group -> group.getDynamicObjectCollection("children").stream())
                    .anyMatch(item -> item.getString("result") != null && !item.getString("result").isEmpty());
            if (dealt) {
                causes.add(key + "_" + "流程已有审批处理，不能撤回。");
            }
        }
        Map<String, List<String>> result = new HashMap<>();
        result.put("notWithdrawCause", causes);
        return result;
    }
}
