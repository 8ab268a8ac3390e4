/*
 * Runs the apply bill operations submit, unsubmit and delete over a world that run rebuilds for
 * each call. The world holds a scheme with two templates, nine bills of report, summary and
 * rejection types, cube cells keyed by bill number and member quotes keyed by bill id; only table
 * t_eb_ate_t1 is created for entry rows. run takes the status of bills 11, 12 and 15 and an extra
 * world fragment, makes user 10 current and executes the operation. Messages, statuses, store
 * reads and a direct SQL read then check the outcome.
 */
package kd.epm.eb.opplugin.applybill;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import org.junit.jupiter.api.Test;

class BgApplyBillTest {

    /**
     * Template entry configuration, escaped to sit inside a JSON string: a mandatory text column
     * remark and an org column bound to the Entity dimension; %s picks the entry table suffix.
     */
    private static final String COLS = "{\\\"columns\\\":[{\\\"type\\\":\\\"text\\\",\\\"key\\\":\\\"remark\\\",\\\"title\\\":\\\"Remark\\\","
            + "\\\"category\\\":\\\"e\\\",\\\"ismustinput\\\":true},{\\\"key\\\":\\\"org\\\",\\\"category\\\":\\\"e\\\",\\\"dimnumber\\\":\\\"Entity\\\"}],"
            + "\\\"entityinfomap\\\":{\\\"bizentryentity\\\":\\\"t_eb_ate_%s\\\"}}";

    /**
     * extra is inserted just before the closing brace, so it must start with a comma.
     */
    private static String bill(long id, String no, String type, String status, long creator, String extra) {
        return String.format("{\"id\": %d, \"billnumber\": \"%s\", \"billtype\": \"%s\", \"billstatus\": \"%s\", \"creater\": {\"id\": %d},"
                + " \"model\": {\"id\": 1}, \"org\": {\"id\": 300}, \"applyscheme\": {\"id\": 100, \"number\": \"S1\", \"bizrange\": {\"id\": 7}},"
                + " \"year\": {\"id\": 2026}, \"version\": {\"id\": 5}, \"datatype\": {\"id\": 6} %s}", id, no, type, status, creator, extra);
    }

    /**
     * st sets the status of bills 11, 12 and 15 only, and world must be JSON members without a
     * trailing comma.
     */
    private static OperationResult run(String op, String st, String world, Object... pks) {
        // Bill 11 has entry rows at orgs 301 and 302, bill 12 one row with an empty remark and
        // bill 14 one at org 303; bill 17's org 399 maps to template T2, whose table is never
        // created.
        World.load("""
            {"sql": ["CREATE TABLE t_eb_ate_t1 (fid BIGINT PRIMARY KEY, fbillid BIGINT, fseq INT, fremark VARCHAR(99), forg BIGINT)",
                     "INSERT INTO t_eb_ate_t1 VALUES (1, 11, 1, 'a', 301), (2, 11, 2, 'b', 302), (3, 12, 1, '', 301), (4, 14, 1, 'x', 303)"],
             "eb_bgapplyscheme": [{"id": 100, "entryentity": [{"template": 200}, {"template": 201, "org": 399}]}],
             "eb_applytemplate": [{"id": 200, "number": "T1", "name": "Travel", "entrycfgjson_tag": "%s"},
                                  {"id": 201, "number": "T2", "name": "Lost", "entrycfgjson_tag": "%s"}],
             "eb_bgapplybill": [%s, %s, %s, %s, %s, %s, %s, %s, %s],
             "eb_olapcell": [{"id": 1, "model": 1, "AuditTrail": "AP-4", "value": 5}, {"id": 2, "model": 1, "AuditTrail": "SUM-1", "value": 7},
                             {"id": 3, "model": 1, "AuditTrail": "AP-2", "value": 1}],
             "eb_memberquote": [{"id": 1, "resourcetype": "ApplyBill", "resource": 14}, {"id": 2, "resourcetype": "ApplyBill", "resource": 12}],
             %s}
            """.formatted(COLS.formatted("t1"), COLS.formatted("t2"), bill(11, "AP-1", "1", st, 10, ""), bill(12, "AP-2", "1", st, 10, ""),
                bill(13, "AP-3", "1", "A", 20, ""), bill(14, "AP-4", "1", "E", 10, ""),
                bill(15, "SUM-1", "2", st, 10, ", \"collectorg\": {\"id\": 300}, \"selappbills\": \"[14]\""),
                bill(16, "RJ-1", "4", "A", 20, ", \"rejectiontype\": \"processrejection\", \"srcbillnumber\": \"CA-OLD\""),
                bill(17, "AP-7", "1", "A", 10, ", \"org\": {\"id\": 399}"), bill(18, "AP-8", "1", "C", 10, ""),
                bill(19, "RJ-2", "4", "A", 20, ", \"rejectiontype\": \"processrejection\", \"srcbillnumber\": \"CA-2\""), world));
        RequestContext.get().setCurrUserId(10);
        return RunOperation.run("eb_bgapplybill", op, pks, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList());
    }

    private static String status(String entity, long id) {
        return MemoryStore.get(entity, id).getString("billstatus");
    }

    @Test
    void submitCreatesCentralApprovalBillsAndRefusesBadBills() {
        // With no model managers only creator 10 may submit: bill 13 (creator 20) is refused, bill
        // 18 is not in A, and bill 12 has a blank mandatory remark.
        OperationResult result = run("submit", "A", "\"eb_modelmanager\": []", 11L, 12L, 13L, 15L, 18L);
        assertEquals(List.of("AP-2:“Travel”中有必录项“Remark”未填写。", "只有体系管理员或单据创建者可以提交单据。", "只有暂存状态的单据可以提交。"),
                messages(result).stream().sorted().collect(Collectors.toList()));
        assertEquals("B A A B C", status("eb_bgapplybill", 11) + " " + status("eb_bgapplybill", 12) + " " + status("eb_bgapplybill", 13)
                + " " + status("eb_bgapplybill", 15) + " " + status("eb_bgapplybill", 18));
        // The summary bill's audit path lists the bill it selects, AP-4, before its own number.
        assertEquals("[\"AP-4\",\"SUM-1\"]", MemoryStore.get("eb_bgapplybill", 15L).getString("auditpath"));
        List<String> bills = MemoryStore.rows("eb_centralappbill").stream()
                .map(b -> b.getString("billno") + ":" + b.getDynamicObjectCollection("centralapprptentity").size()).collect(Collectors.toList());
        // One central approval bill, CA-AP-1, carries the two submitted bills, with one child per
        // entry-row org: 301 and 302 from AP-1 and 303 from AP-4 through SUM-1.
        assertEquals(List.of("CA-AP-1:2", "CA-AP-1-301:0", "CA-AP-1-302:0", "CA-AP-1-303:0"), bills);
        // The operation log reports only successes even though three bills were refused.
        String log = MemoryStore.rows("eb_oplog").get(0).getString("description");
        assertTrue(log.startsWith("成功单据：") && !log.contains("失败单据"), log);
    }

    @Test
    void submitRejectBillsSubmitTheirCentralApprovalBills() {
        // The rejection bills point by srcbillnumber at central bills in status C; submitting them
        // moves both central bills and both rejection bills to B.
        run("submit", "A", "\"eb_centralappbill\": [{\"id\": 1, \"billno\": \"CA-OLD\", \"billstatus\": \"C\"}, "
                + "{\"id\": 2, \"billno\": \"CA-2\", \"billstatus\": \"C\"}]", 16L, 19L);
        assertEquals("B B", status("eb_centralappbill", 1) + " " + status("eb_centralappbill", 2));
        assertEquals("B B", status("eb_bgapplybill", 16) + " " + status("eb_bgapplybill", 19));
    }

    @Test
    void submitFailureRollsBackEveryBill() {
        // Bill 17 uses template T2, whose entry table is missing, so the whole submit fails with a
        // general message and bill 11 is not submitted either.
        OperationResult result = run("submit", "A", "\"eb_x\": []", 11L, 17L);
        assertTrue(result.getMessage().startsWith("提交发生异常，请联系管理员。"), result.getMessage());
        assertTrue(MemoryStore.rows("eb_centralappbill").isEmpty());
        assertEquals("A", status("eb_bgapplybill", 11));
    }

    /**
     * CA-1 holds AP-1 and has child CA-1-301; CA-2 holds SUM-1 and its child CA-2-303 (id 4) has
     * an approval record; CA-3 holds AP-2 with a formatted status; CA-4 holds AP-1 and AP-9.
     */
    private static final String CENTRAL = """
        "eb_centralappbill": [
         {"id": 1, "billno": "CA-1", "billstatus": "B", "parentid": 0, "centralapprptentity": [{"reportbillno": "AP-1", "sumbillno": ""}]},
         {"id": 2, "billno": "CA-1-301", "billstatus": "B", "parentid": 1},
         {"id": 3, "billno": "CA-2", "billstatus": "B", "parentid": 0, "centralapprptentity": [{"reportbillno": "", "sumbillno": "SUM-1"}]},
         {"id": 4, "billno": "CA-2-303", "billstatus": "B", "parentid": 3},
         {"id": 5, "billno": "CA-3", "billstatus": "%s", "parentid": 0, "centralapprptentity": [{"reportbillno": "AP-2", "sumbillno": ""}]},
         {"id": 6, "billno": "CA-4", "billstatus": "B", "parentid": 0,
          "centralapprptentity": [{"reportbillno": "AP-1", "sumbillno": ""}, {"reportbillno": "AP-9", "sumbillno": ""}]}],
        "wf_approvalrecord": [{"businesskey": "4", "children": [{"result": "同意"}]}],
        "eb_centralapprecord": [{"billno": "CA-3", "entryentity": [{"approvestatus": "0"}]}],
        "eb_rejectdata": [{"id": 1, "spnumber": "CA-1", "model": 1}, {"id": 2, "spnumber": "CA-3", "model": 1}, {"id": 3, "spnumber": "CA-4", "model": 1}],
        "eb_approvebillattach": [{"id": 1, "billno": "CA-1-301", "model": 1}, {"id": 2, "billno": "CA-4", "model": 1}]
        """;

    @Test
    void submitRefusesBillAlreadyInCentralApprovalBill() {
        // With CA-1 open in status B, submitting AP-1 again is refused.
        OperationResult result = run("submit", "A", CENTRAL.formatted("B"), 11L);
        assertEquals(List.of("AP-1:单据已在审批单“CA-1”中。"), messages(result));
        assertEquals("A", status("eb_bgapplybill", 11));
    }

    @Test
    void unsubmitRevokesCentralApprovalBillAndRefusesApprovedOnes() {
        // AP-1 is withdrawn back to A, while AP-2 and SUM-1 stay B, refused with the two messages.
        OperationResult result = run("unsubmit", "B", CENTRAL.formatted("D"), 11L, 12L, 15L);
        assertEquals(List.of("审批单已审核，不允许撤销。", "子单中有审核记录，不允许撤销操作"), messages(result));
        assertEquals("A B B", status("eb_bgapplybill", 11) + " " + status("eb_bgapplybill", 12) + " " + status("eb_bgapplybill", 15));
        // CA-1 and its child go to E, and the reject data of CA-1 and the attachment of CA-1-301
        // are removed, while CA-3's reject data remains.
        assertEquals("E E B", status("eb_centralappbill", 1) + " " + status("eb_centralappbill", 2) + " " + status("eb_centralappbill", 3));
        assertNull(MemoryStore.get("eb_rejectdata", 1L));
        assertNotNull(MemoryStore.get("eb_rejectdata", 2L));
        // CA-4 still holds AP-9 and stays open with its data
        assertEquals("B", status("eb_centralappbill", 6));
        assertNotNull(MemoryStore.get("eb_rejectdata", 3L));
        assertEquals(List.of(2L), MemoryStore.rows("eb_approvebillattach").stream().map(a -> a.getLong("id")).collect(Collectors.toList()));
        // With CA-3 back in B, AP-2 is refused with a different message.
        result = run("unsubmit", "B", CENTRAL.formatted("B"), 12L);
        assertEquals(List.of("审批单已开始审批，不允许撤销。"), messages(result));
    }

    @Test
    void deleteClearsCubeEntryRowsQuotesAndAdjustRecords() {
        // Bill 13 is refused because it belongs to user 20; bills 12, 14 and 15 are deleted.
        OperationResult result = run("delete", "A", "\"eb_centralappadjrecord\": [{\"id\": 1, \"approvebillno\": \"SUM-1\"}, {\"id\": 2, \"approvebillno\": \"X\"}]",
                12L, 14L, 15L, 13L);
        assertEquals(List.of("只有体系管理员或单据创建者可以删除单据。"), messages(result));
        assertEquals(List.of(11L, 13L, 16L, 17L, 18L, 19L), MemoryStore.rows("eb_bgapplybill").stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
        // Every cube cell whose AuditTrail is a deleted bill number is gone, as are the member
        // quotes of bills 12 and 14 and the adjust record of SUM-1.
        assertTrue(MemoryStore.rows("eb_olapcell").isEmpty());
        assertTrue(MemoryStore.rows("eb_memberquote").isEmpty());
        assertEquals(1, MemoryStore.rows("eb_centralappadjrecord").size());
        // Entry rows of bills 12 and 14 are deleted from t_eb_ate_t1, leaving bill 11's two rows.
        assertEquals(List.of(11L, 11L), DB.query(DBRoute.of("epm"), "SELECT fbillid FROM t_eb_ate_t1").stream().map(r -> r.get("fbillid")).collect(Collectors.toList()));
    }
}
