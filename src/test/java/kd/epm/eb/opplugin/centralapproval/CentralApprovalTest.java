/*
 * Tests the audit operations on the central approval bill. The world has two main bills with child
 * bills, two apply bills and a two-step workflow. run fills WORLD's first placeholder with the
 * node where the workflow task stands and its second with extra world entries. It then makes user
 * 10 current, passes the task id as an operation variable when one is given, and runs the
 * operation on the listed bills. Results are read back from the store through row.
 */
package kd.epm.eb.opplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import org.junit.jupiter.api.Test;

class CentralApprovalTest {

    /**
     * Task 901's key is "AuditTask_%s", so the node argument picks where the task stands: "2" is
     * the last audit node, whose outgoing line leads to the end event, and "1" comes before it.
     * Bill 1's children are D and E, while both of bill 4's children are still B. Apply bills 11
     * and 12 carry the numbers AP-1 and SUM-1 named in bill 1's report entries. The last %s
     * follows a closing bracket with no comma, so extra text must begin with one.
     */
    private static final String WORLD = """
        {"bos_user": [{"id": 10, "mainorg": {"id": 500}}],
         "wf_node": [
          {"id": "AuditTask_1", "type": "AuditTask", "number": "1", "name": "Dept", "outgoing": [{"target": "AuditTask_2"}]},
          {"id": "AuditTask_2", "type": "AuditTask", "number": "2", "name": "Final", "outgoing": [{"target": "EndEvent_1"}]},
          {"id": "EndEvent_1", "type": "EndEvent"}],
         "wf_execution": [{"id": 71, "node": "AuditTask_2"}],
         "wf_task": [{"id": 901, "name": "Final", "taskdefinitionkey": "AuditTask_%s", "businesskey": "1", "execution": 71}],
         "eb_centralappbill": [
          {"id": 1, "billno": "CA-1", "billstatus": "B", "model": {"id": 1}, "parentid": 0,
           "centralapprptentity": [{"reportbillno": "AP-1", "sumbillno": ""}, {"reportbillno": "AP-2", "sumbillno": "SUM-1"}]},
          {"id": 2, "billno": "CA-1-1", "billstatus": "D", "model": {"id": 1}, "parentid": 1},
          {"id": 3, "billno": "CA-1-2", "billstatus": "E", "model": {"id": 1}, "parentid": 1},
          {"id": 4, "billno": "CA-2", "billstatus": "B", "model": {"id": 1}, "parentid": 0},
          {"id": 5, "billno": "CA-2-1", "billstatus": "B", "model": {"id": 1}, "parentid": 4},
          {"id": 6, "billno": "CA-2-2", "billstatus": "B", "model": {"id": 1}, "parentid": 4}],
         "eb_bgapplybill": [{"id": 11, "billnumber": "AP-1", "billstatus": "B"}, {"id": 12, "billnumber": "SUM-1", "billstatus": "B"}]
         %s}
        """;

    private static OperationResult run(String node, String extra, String op, String taskId, Object... pks) {
        World.load(String.format(WORLD, node, extra));
        RequestContext.get().setCurrUserId(10);
        OperateOption option = OperateOption.create();
        // Without a task id no variable is set, and one test uses this to show that nothing gets
        // recorded.
        if (taskId != null) {
            option.setVariableValue("taskid", taskId);
        }
        return RunOperation.run("eb_centralappbill", op, pks, option);
    }

    private static DynamicObject row(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    @Test
    void auditPassAtLastNodeEndsBillAndApplyBillsAndRefusesMainBillWithOpenChildren() {
        // Bills 1 and 4 go in one call: bill 4 is refused because its children are still B, while
        // bill 1, whose children are D and E, passes.
        OperationResult result = run("2", "", "auditpass", "901", 1L, 4L);
        assertEquals("子单没有全部审核通过，不允许操作。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("B", row("eb_centralappbill", 4).getString("billstatus"));
        DynamicObject bill = row("eb_centralappbill", 1);
        assertEquals("D", bill.getString("billstatus"));
        assertEquals(10L, bill.getLong("auditor"));
        for (long id : new long[]{11, 12}) {
            assertEquals("D", row("eb_bgapplybill", id).getString("billstatus"));
            assertEquals(10L, row("eb_bgapplybill", id).getLong("auditor"));
        }
        // The single record entry holds node number "2", node name "Final", approve status "0" and
        // org 500, which is the main org of user 10.
        DynamicObject entry = MemoryStore.rows("eb_centralapprecord").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("2 Final 0 500", entry.getString("approvenodenumber") + " " + entry.getString("approvenode") + " "
                + entry.getString("approvestatus") + " " + entry.getLong("adminorg"));
    }

    @Test
    void auditPassBeforeLastNodeKeepsStatusAndRecordsTheApproverInThePlan() {
        run("1", "", "auditpass", "901", 1L);
        assertEquals("B", row("eb_centralappbill", 1).getString("billstatus"));
        assertEquals("B", row("eb_bgapplybill", 11).getString("billstatus"));
        assertEquals(10L, row("eb_bgapplybill", 11).getLong("auditor"));
        // Before the last node the bill and apply bill stay B, but the auditor is still stamped.
        // The plan maps user id 10 to a list holding one empty string.
        assertEquals("{\"10\":[\"\"]}", row("eb_centralappbill", 1).getString("processplan"));
        // the next step reads the plan back
        DynamicObject task = row("wf_task", 901);
        // The task moves to the last node and is stored, while the bill keeps the plan from the
        // first pass, so the second pass runs with that plan in place.
        task.set("taskdefinitionkey", "AuditTask_2");
        MemoryStore.save("wf_task", task);
        OperateOption option = OperateOption.create();
        option.setVariableValue("taskid", "901");
        assertTrue(RunOperation.run("eb_centralappbill", "auditpass", new Object[]{1L}, option).isSuccess());
        assertEquals("D", row("eb_centralappbill", 1).getString("billstatus"));
        // a bill from the user's form is no batch approval, so the plan is left as it is
        run("1", ", \"input\": {\"eb_centralappbill\": [{\"id\": 1, \"billno\": \"CA-1\", \"billstatus\": \"B\", \"model\": {\"id\": 1},"
                + " \"parentid\": 0, \"centralapprptentity\": [{\"reportbillno\": \"AP-1\", \"sumbillno\": \"\"}]}]}", "auditpass", "901");
        assertNull(row("eb_centralappbill", 1).get("processplan"));
    }

    @Test
    void auditPassInWorkflowCommandReadsNodeFromExecution() {
        // When a workflow command context exists, the node comes from execution 71, which stands
        // at AuditTask_2. The bill therefore ends even though the task key points at node 1.
        run("1", ", \"wf_commandcontext\": [{\"id\": 1}]", "auditpass", "901", 1L);
        assertEquals("D", row("eb_centralappbill", 1).getString("billstatus"));
        assertEquals("2", MemoryStore.rows("eb_centralapprecord").get(0)
                .getDynamicObjectCollection("entryentity").get(0).getString("approvenodenumber"));
    }

    @Test
    void auditPassRefusesCancelledBillAndRecordsNothingWithoutTask() {
        assertEquals("不能审批已作废的单据！", run("2", "", "auditpass", "901", 3L).getMessage());
        // With no task id the operation still succeeds, but it writes no record and leaves the
        // status as B.
        assertTrue(run("2", "", "auditpass", null, 1L).isSuccess());
        assertTrue(MemoryStore.rows("eb_centralapprecord").isEmpty());
        assertEquals("B", row("eb_centralappbill", 1).getString("billstatus"));
    }

    @Test
    void auditEndSetsApplyBillsAudited() {
        run("2", "", "auditend", null, 1L);
        assertEquals("D", row("eb_bgapplybill", 12).getString("billstatus"));
        // auditend sets the status to D but stamps no auditor, which reads back as 0.
        assertEquals(0L, row("eb_bgapplybill", 12).getLong("auditor"));
    }

    @Test
    void auditSetsParentItemStatus() {
        // Auditing child 3 of bill 1 and child 5 of bill 4 sets itemstatus on each parent: "2" on
        // bill 1 and "1" on bill 4.
        run("2", "", "audit", null, 3L, 5L);
        assertEquals("2", row("eb_centralappbill", 1).getString("itemstatus"));
        assertEquals("1", row("eb_centralappbill", 4).getString("itemstatus"));
    }
}
