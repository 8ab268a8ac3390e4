package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审批单审核、反审核时推进任务流程。节点实例 eb_nodeinstance {taskflow, nodenumber, org, task, status}，
 * 流程线 eb_bgmtaskflow.lineentry {sourcenodenum, targetnodenum}
 */
public class TaskFlowPublisher {

    static final String WAITING = "0";
    static final String READY = "1";
    static final String DONE = "2";

    public static void publishMessageForAudit(Set<Long> approveBillIds) {
        for (DynamicObject node : billNodes(approveBillIds)) {
            setStatus(node, DONE);
            for (DynamicObject next : linkedNodes(node, true)) {
                if (WAITING.equals(next.getString("status"))
                        && linkedNodes(next, false).stream().allMatch(pre -> DONE.equals(pre.getString("status")))) {
                    setStatus(next, READY);
                }
            }
        }
    }

    public static void publishMessageForUnAudit(Set<Long> approveBillIds) {
        for (DynamicObject node : billNodes(approveBillIds)) {
            setStatus(node, READY);
            for (DynamicObject next : linkedNodes(node, true)) {
                if (READY.equals(next.getString("status"))) {
                    setStatus(next, WAITING);
                }
            }
        }
    }

    /** 任务审批单的节点实例：来源任务包下该组织、单据模板的子任务 */
    static List<DynamicObject> billNodes(Set<Long> approveBillIds) {
        List<DynamicObject> nodes = new ArrayList<>(16);
        QFilter billFilter = new QFilter("id", "in", approveBillIds).and("rptprocesstype", "=", "1");
        for (DynamicObject bill : BusinessDataServiceHelper.load("eb_approvebill", "source,eborgid,entryentity.tempid", billFilter.toArray())) {
            Set<Long> tempIds = new HashSet<>(16);
            bill.getDynamicObjectCollection("entryentity").forEach(entry -> tempIds.add(entry.getLong("tempid.id")));
            QFilter processFilter = new QFilter("task.tasklist", "=", bill.getLong("source_id"))
                    .and("org", "=", bill.getLong("eborgid_id")).and("template", "in", tempIds);
            Set<Long> taskIds = new HashSet<>(16);
            QueryServiceHelper.query("eb_taskprocess", "task", processFilter.toArray()).forEach(row -> taskIds.add(row.getLong("task")));
            QFilter nodeFilter = new QFilter("task", "in", taskIds).and("org", "=", bill.getLong("eborgid_id"));
            nodes.addAll(List.of(BusinessDataServiceHelper.load("eb_nodeinstance", "status", nodeFilter.toArray())));
        }
        return nodes;
    }

    /** 同一流程、同一组织的后置（next）或前置节点实例 */
    static List<DynamicObject> linkedNodes(DynamicObject node, boolean next) {
        String from = next ? "sourcenodenum" : "targetnodenum";
        String to = next ? "targetnodenum" : "sourcenodenum";
        QFilter lineFilter = new QFilter("id", "=", node.getLong("taskflow")).and("lineentry." + from, "=", node.getString("nodenumber"));
        Set<String> numbers = new HashSet<>(16);
        QueryServiceHelper.query("eb_bgmtaskflow", "lineentry." + to + " as num", lineFilter.toArray()).forEach(row -> numbers.add(row.getString("num")));
        QFilter nodeFilter = new QFilter("taskflow", "=", node.getLong("taskflow")).and("org", "=", node.getLong("org"))
                .and("nodenumber", "in", numbers);
        return List.of(BusinessDataServiceHelper.load("eb_nodeinstance", "status", nodeFilter.toArray()));
    }

    private static void setStatus(DynamicObject node, String status) {
        node.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{node});
    }
}
