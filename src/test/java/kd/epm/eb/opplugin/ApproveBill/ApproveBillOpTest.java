/*
 * Exercises the approval bill operations submit, unsubmit01, unsubmit, audit, unaudit, delete and
 * the check operations on two bills, 201 and 202, each tied to one report process. Every test
 * starts with load, which fills WORLD with the three statuses and makes user 10 current; add and
 * set adjust the store before run executes the operation. msgs joins all error messages with "|",
 * and col lists one field over every stored row, so a list's size also counts the rows left.
 */
package kd.epm.eb.opplugin.ApproveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ApproveBillOpTest {

    // %1$s bill status, %2$s report process status, %3$s status of the node of task 701
    private static final String WORLD = """
            {"eb_modelmanager":[{"model":{"id":1},"user":{"id":11}}],"eb_tasklist":[{"id":301}],
             "eb_taskprocess":[
              {"id":601,"task":{"id":701,"name":"一季度预算","tasklist":{"id":301,"year":{"id":1},"version":{"id":2},"datatype":{"id":3}}},"org":{"id":101,"name":"华东"},"template":{"id":501}},
              {"id":603,"task":{"id":702,"name":"二季度预算","tasklist":{"id":301}},"org":{"id":101,"name":"华东"},"template":{"id":503}},
              {"id":602,"task":{"id":701,"name":"一季度预算","tasklist":{"id":301}},"org":{"id":102},"template":{"id":502}}],
             "eb_reportprocess":[
              {"id":401,"status":"%2$s","approvebill":201,"org":{"id":101,"name":"华东"},"template":{"id":501,"name":"利润表"},"source":{"id":301}},
              {"id":402,"status":"%2$s","approvebill":202,"org":{"id":102,"name":"华南"},"template":{"id":502,"name":"资产表"},"source":{"id":301}}],
             "eb_approvebill":[
              {"id":201,"billno":"SP-1","billstatus":"%1$s","modelid":{"id":1},"rptprocesstype":"1","source":{"id":301},"creator":{"id":10},
               "eborgid":{"id":101,"parent":{"id":100}},"dim_period":{"id":1},"dim_version":{"id":2},"dim_datatype":{"id":3},
               "entryentity":[{"tempid":{"id":501,"name":"利润表"},"reportprocess":{"id":401}}]},
              {"id":202,"billno":"SP-2","billstatus":"%1$s","modelid":{"id":1},"rptprocesstype":"1","source":{"id":301},"creator":{"id":12},
               "eborgid":{"id":102,"parent":{"id":100}},"centralbilltype":"1","entryentity":[{"tempid":{"id":502,"name":"资产表"},"reportprocess":{"id":402}}]}],
             "eb_taskflownodeinst":[{"id":801,"flow":851,"node":"N1","org":101,"task":701,"process":601,"status":"%3$s"},
              {"id":802,"flow":851,"node":"N2","org":101,"task":702,"process":603,"status":"0"}],
             "eb_bgmtaskflow":[{"id":851,"nodeentry":[{"nodenumber":"N1"},{"nodenumber":"N2"}],"lineentry":[{"sourcenodenum":"N1","targetnodenum":"N2"}]}]}
            """;

    /**
     * User 10 created bill 201 only; bill 202 was created by user 12 and the model manager is user
     * 11, which the delete tests rely on.
     */
    private static void load(String billStatus, String processStatus, String nodeStatus) {
        World.load(WORLD.formatted(billStatus, processStatus, nodeStatus));
        RequestContext.get().setCurrUserId(10);
    }

    private static void add(String entity, String json) {
        MemoryStore.save(entity, World.toRow(entity, JSON.parseObject(json)));
    }

    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = MemoryStore.get(entity, id);
        row.set(field, value);
        MemoryStore.save(entity, row);
    }

    /**
     * Each var is "name=value"; the text between the first and second '=' becomes the value, so a
     * value with another '=' is cut short.
     */
    private static OperationResult run(String op, List<Long> pks, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            option.setVariableValue(var.split("=")[0], var.split("=")[1]);
        }
        return OperationServiceHelper.executeOperate(op, "eb_approvebill", pks.toArray(), option);
    }

    private static String msgs(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    private static List<String> col(String entity, String field) {
        return MemoryStore.rows(entity).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void submitPutsBillsAndProcessesUnderway() throws InterruptedException {
        // Both bills saved, both processes at 2 and node 801 at 1; bill 201 already has a central
        // submit record and bill 202 a workflow task.
        load("A", "2", "1");
        add("eb_centralsubmitrecord", "{\"approvebill\":201}");
        add("wf_task", "{\"businesskey\":\"202\"}");
        OperationResult result = run("submit", List.of(201L, 202L), "fromApprove=1");
        assertTrue(result.isSuccess(), msgs(result));
        assertEquals(List.of("B", "B"), col("eb_approvebill", "billstatus"));
        // Submit moves each report process to 3, writes one history row per bill and removes bill
        // 201's central submit record.
        assertEquals(List.of("3", "3"), col("eb_reportprocess", "status"));
        assertEquals(List.of("\u63d0\u4ea4", "\u63d0\u4ea4"), col("eb_approvehistory", "opname"));
        assertTrue(MemoryStore.rows("eb_centralsubmitrecord").isEmpty());
        // The workflow task for bill 202 goes away asynchronously, so the test polls up to 100
        // times at 10 ms, about one second, before asserting.
        for (int i = 0; i < 100 && !MemoryStore.rows("wf_task").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(MemoryStore.rows("wf_task").isEmpty());
    }

    @Test
    void submitRefusesSubmittedBillsFailedExamineGoneInstancesAndWaitingPreTasks() {
        load("B", "3", "1");
        assertEquals("单据已提交或已审核，不能提交。", msgs(run("submit", List.of(201L))));
        load("A", "2", "1");
        add("eb_examineresult", "{\"reportprocess\":401,\"result\":\"NoPass\"}");
        // A NoPass examine result on process 401 blocks submit; this call spells the variable
        // fromapprove=true.
        assertEquals("单据[SP-1]勾稽检查[不通过]", msgs(run("submit", List.of(201L), "fromapprove=true")));
        load("A", "2", "1");
        // With process 402 gone, bill 202 is refused while bill 201 in the same call is still
        // submitted, as the next assertion shows.
        MemoryStore.delete("eb_reportprocess", 402L);
        assertEquals("\u6240\u9009\u5355\u636e\u5f15\u7528\u7684\u62a5\u8868\u5b9e\u4f8b\u5df2\u4e0d\u5b58\u5728\uff0c\u4e0d\u53ef\u63d0\u4ea4", msgs(run("submit", List.of(201L, 202L), "fromApprove=1")));
        assertEquals(List.of("B", "A"), col("eb_approvebill", "billstatus"));
        // With node 801 at status 0, submit of bill 201 fails naming its subtask, and neither bill
        // changes.
        load("A", "2", "0");
        assertEquals("\u63d0\u4ea4\u5355\u636e\u201cSP-1\u201d\u5931\u8d25\uff0c子任务“一季度预算”的前置任务尚未完成。", msgs(run("submit", List.of(201L), "fromApprove=1")));
        assertEquals(List.of("A", "A"), col("eb_approvebill", "billstatus"));
    }

    @Test
    void withdrawResetsProcessesRemovesRelationsAndRebuildsCentralRecords() {
        load("B", "3", "1");
        // Child bill 203 points at 201; after the withdraw only two bills remain, so the child is
        // deleted.
        add("eb_approvebill", "{\"id\":203,\"parentid\":201}");
        add("eb_approvebillorg", "{\"approvebill\":201}");
        // With canunsubmit true, the decompose adjustment on bill 201 does not block the withdraw
        // and is deleted; the refusing test has no such parameter.
        add("eb_adjustparam", "{\"model\":1,\"canunsubmit\":true}");
        add("eb_decomposeadjust", "{\"model\":1,\"eb_decomposeadjustsub\":[{\"approvebill\":201}]}");
        OperationResult result = run("unsubmit01", List.of(201L, 202L));
        assertTrue(result.isSuccess(), msgs(result));
        assertEquals(List.of("A", "A"), col("eb_approvebill", "billstatus"));
        assertEquals(List.of("2", "2"), col("eb_reportprocess", "status"));
        assertEquals(List.of("\u64a4\u9500", "\u64a4\u9500"), col("eb_approvehistory", "opname"));
        assertTrue(MemoryStore.rows("eb_decomposeadjust").isEmpty() && MemoryStore.rows("eb_approvebillorg").isEmpty());
        // Only process 402 gets a central submit record again, matching bill 202, the one with
        // centralbilltype "1".
        assertEquals(List.of("402"), col("eb_centralsubmitrecord", "reportprocess"));
        load("B", "3", "1");
        // With fromreport=fromreport the withdraw deletes bill 201 and its process 401 instead of
        // resetting them.
        assertTrue(run("unsubmit01", List.of(201L), "fromreport=fromreport").isSuccess());
        assertEquals(List.of("SP-2"), col("eb_approvebill", "billno"));
        assertEquals(List.of("402"), col("eb_reportprocess", "id"));
    }

    @Test
    void withdrawRefusesPendingRejectionsAdjustedReportsAndDealtFlows() {
        load("B", "1", "1");
        // Process status 1, a pending rejection on process 401, a decompose adjustment on bill 202
        // with no canunsubmit parameter, and an already answered approval record for bill 201.
        add("eb_rejectbill", "{\"billno\":\"BH-1\",\"approvebill\":201,\"status\":\"A\",\"entryentity\":[{\"reportprocess\":401}]}");
        add("eb_decomposeadjust", "{\"model\":1,\"eb_decomposeadjustsub\":[{\"approvebill\":202}]}");
        add("wf_approvalrecord", "{\"businesskey\":\"201\",\"children\":[{\"result\":\"同意\"}]}");
        // All three refusals come back from one call joined by "|", and the rejected report is
        // named as organisation-template.
        assertEquals("撤销失败，当前单据存在如下未处理完成的驳回报表：\r\n华东-利润表|以下报表【资产表】已被审批调整，撤销失败。|流程已有审批处理，不能撤回。",
                msgs(run("unsubmit01", List.of(201L, 202L))));
        assertEquals(List.of("B", "B"), col("eb_approvebill", "billstatus"));
    }

    @Test
    void rejectMarksBillsAndTheirMainBillRejected() {
        load("B", "3", "1");
        // Bill 200 becomes the main bill of 201, so rejecting 201 and 202 marks all three rows D.
        add("eb_approvebill", "{\"id\":200,\"billstatus\":\"B\"}");
        set("eb_approvebill", 201, "mainbill", 200L);
        assertTrue(run("unsubmit", List.of(201L, 202L)).isSuccess());
        assertEquals(List.of("D", "D", "D"), col("eb_approvebill", "billstatus"));
        assertEquals(List.of("1", "1"), col("eb_reportprocess", "status"));
        assertEquals(List.of("\u9a73\u56de", "\u9a73\u56de"), col("eb_approvehistory", "opname"));
    }

    @Test
    void auditCompletesProcessesAuditsSelfRejectBillsAndAdvancesTheTaskFlow() {
        load("B", "3", "1");
        set("eb_approvebill", 202, "splitbilltype", "3");
        add("eb_rejectbill", "{\"approvebill\":202,\"status\":\"A\"}");
        add("eb_approvebill", "{\"id\":200,\"billstatus\":\"B\"}");
        set("eb_approvebill", 201, "mainbill", 200L);
        assertTrue(run("audit", List.of(201L, 202L)).isSuccess());
        assertEquals(List.of("C", "C", "C"), col("eb_approvebill", "billstatus"));
        // Both bills and the main bill reach C, but only process 401 advances to 4 while 402 stays
        // at 3.
        assertEquals(List.of("4", "3"), col("eb_reportprocess", "status"));
        assertEquals(List.of("C"), col("eb_rejectbill", "status"));
        // Node 801 moves from 1 to 2, and N2, next along the flow line, moves from 0 to 1.
        assertEquals(List.of("2", "1"), col("eb_taskflownodeinst", "status"));
    }

    @Test
    void unauditReopensBillsProcessesCentralRecordsAndTheTaskFlow() {
        // Starts from audited bills, processes at 4, node 801 done and node 802 started; bill 201
        // has split type 1, a child 203 and a finished rejection bill.
        load("C", "4", "2");
        set("eb_taskflownodeinst", 802, "status", "1");
        set("eb_approvebill", 201, "splitbilltype", "1");
        add("eb_approvebill", "{\"id\":203,\"parentid\":201}");
        add("eb_rejectbill", "{\"approvebill\":201,\"status\":\"C\"}");
        OperationResult result = run("unaudit", List.of(201L, 202L));
        assertTrue(result.isSuccess(), msgs(result));
        assertEquals(List.of("A", "A"), col("eb_approvebill", "billstatus"));
        // Bill 201's split type is cleared to an empty string; bill 202's was never set and stays
        // null.
        assertEquals(List.of("", "null"), List.of(col("eb_approvebill", "splitbilltype").get(0), String.valueOf(col("eb_approvebill", "splitbilltype").get(1))));
        assertEquals(List.of("2", "2"), col("eb_reportprocess", "status"));
        assertEquals(List.of("\u53cd\u5ba1\u6838", "\u53cd\u5ba1\u6838"), col("eb_approvehistory", "opname"));
        assertEquals(List.of("402"), col("eb_centralsubmitrecord", "reportprocess"));
        assertEquals(List.of("X"), col("eb_rejectbill", "status"));
        // Unaudit also sets the finished rejection bill to X and steps the flow back: node 801 to
        // 1 and node 802 to 0.
        assertEquals(List.of("1", "0"), col("eb_taskflownodeinst", "status"));
    }

    @Test
    void unauditRefusesRejectionsAndDonePostTasks() {
        load("C", "4", "2");
        set("eb_taskflownodeinst", 802, "status", "2");
        add("eb_rejectbill", "{\"billno\":\"BH-2\",\"approvebill\":202,\"status\":\"A\"}");
        assertEquals("反审核失败：以下任务的后置任务正在进行或已完成，请检查后置任务的状态。\r\n1.组织：“华东”，子任务:“一季度预算”。\n\r"
                + "|反审核失败，驳回审批单不允许反审核，单据如下：\r\nBH-2", msgs(run("unaudit", List.of(201L, 202L))));
        assertEquals(List.of("C", "C"), col("eb_approvebill", "billstatus"));
    }

    @Test
    void deleteByCreatorOrManagerRemovesTheBillAndItsRecords() {
        load("A", "2", "1");
        add("eb_approvebill", "{\"id\":203,\"parentid\":201}");
        add("eb_approvedesc", "{\"reportprocess\":401}");
        add("eb_rejectopinion", "{\"approvebill\":201}");
        add("eb_rejectbill", "{\"approvebill\":201,\"status\":\"C\"}");
        // As user 10, bill 202 is refused with one message while bill 201 is deleted in the same
        // call.
        assertEquals("\u4ec5\u521b\u5efa\u4eba\u548c\u4f53\u7cfb\u7ba1\u7406\u5458\u53ef\u4ee5\u5220\u9664\u5355\u636e\u3002", msgs(run("delete", List.of(201L, 202L))));
        assertEquals(List.of("SP-2"), col("eb_approvebill", "billno"));
        // Deleting bill 201 also removes its process 401, its child 203 and the description,
        // opinion and rejection rows tied to it, and writes one history row.
        assertEquals(List.of("402"), col("eb_reportprocess", "id"));
        assertEquals(List.of("\u5220\u9664"), col("eb_approvehistory", "opname"));
        assertTrue(MemoryStore.rows("eb_approvedesc").isEmpty() && MemoryStore.rows("eb_rejectopinion").isEmpty()
                && MemoryStore.rows("eb_rejectbill").isEmpty());
        // User 11 is the model manager, so deleting bill 202, which user 11 did not create,
        // succeeds.
        RequestContext.get().setCurrUserId(11);
        assertTrue(run("delete", List.of(202L)).isSuccess());
        assertTrue(MemoryStore.rows("eb_approvebill").isEmpty());
    }

    @Test
    void deleteRefusesSubmittedReportsAndRejectionBills() {
        load("A", "3", "1");
        // Process status 3 blocks deletion, and no history row is written.
        assertEquals("\u5ba1\u6279\u5355\u201cSP-1\u201d\uff0c\u5b58\u5728\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6279\u7684\u62a5\u8868\uff0c\u8bf7\u68c0\u67e5\u3002", msgs(run("delete", List.of(201L))));
        assertTrue(MemoryStore.rows("eb_approvehistory").isEmpty());
        load("A", "2", "1");
        add("eb_rejectbill", "{\"billno\":\"BH-3\",\"approvebill\":201,\"status\":\"A\"}");
        assertEquals("删除失败，驳回审批单不允许删除，单据如下：\r\nBH-3", msgs(run("delete", List.of(201L))));
        assertEquals(2, MemoryStore.rows("eb_approvebill").size());
    }

    @Test
    void checkOnRejectionCancelsWhenTheUpperOrgHasSubmitted() {
        load("B", "3", "1");
        assertTrue(run("checkonrejection", List.of(201L)).isSuccess());
        // Org 100 is the parent of bill 201's organisation; a process there for the same template
        // and source at status 3 makes the check refuse.
        add("eb_reportprocess", "{\"status\":\"3\",\"org\":100,\"template\":501,\"source\":301}");
        assertEquals("上级组织已提交，不能操作。", msgs(run("checkonrejection", List.of(201L))));
    }

    @Test
    void approveAndRejectChecksCancel() {
        load("B", "3", "1");
        assertTrue(run("approve_check", List.of(201L)).isSuccess());
        // Bill 202 is refused by both checks, with the same reason about sub approval bills not
        // yet approved.
        assertEquals("审批失败，当前单据“SP-2”存在未审核通过的子审批单", msgs(run("approve_check", List.of(202L))));
        assertEquals("驳回失败，当前单据“SP-2”存在未审核通过的子审批单", msgs(run("reject_check", List.of(202L))));
        // Bill 204 sits at org 100 in status B with the same source, which makes reject_check on
        // 201 refuse.
        add("eb_approvebill", "{\"id\":204,\"billno\":\"SP-4\",\"billstatus\":\"B\",\"source\":301,\"eborgid\":100}");
        assertEquals("驳回失败，存在上级组织提交的单据“SP-4”。", msgs(run("reject_check", List.of(201L))));
        // Once a process at org 100 reaches status 4, only the upper-org message is reported, even
        // though bill 204 is still stored.
        add("eb_reportprocess", "{\"status\":\"4\",\"org\":100,\"template\":501,\"source\":301}");
        assertEquals("上级组织已提交，不能驳回。", msgs(run("reject_check", List.of(201L))));
        load("B", "1", "1");
        // A pending rejection on process 401 blocks approve_check and names the report as
        // organisation-template.
        add("eb_rejectbill", "{\"approvebill\":201,\"status\":\"A\",\"entryentity\":[{\"reportprocess\":401}]}");
        assertEquals("审批失败，当前单据存在如下未处理完成的驳回报表:\r\n华东-利润表", msgs(run("approve_check", List.of(201L))));
    }
}
