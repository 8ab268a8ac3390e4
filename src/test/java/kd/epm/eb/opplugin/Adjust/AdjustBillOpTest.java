/*
 * Drives the adjustment bill operations submit, unsubmit, nopass and audit against an in-memory
 * world, then checks stored bill fields and cube cells. Each test first calls world, which
 * rebuilds the whole store from the BASE template, a dimension fragment, the Actual and Occupation
 * values and bills made by bill. Operations go through run, and results are read back with stored
 * and cell. Expected numbers follow from budget 100 on A1 and 200 on A2, with an adjustment of -50
 * on A1 and +80 on A2.
 */
package kd.epm.eb.opplugin.Adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.olap.cube.OlapCube;
import org.junit.jupiter.api.Test;

class AdjustBillOpTest {

    // Model 1 with custom dimension Project, members E1 and A1 named; budget 100 on A1/M_01, 200 on A2/M_01; ACTUAL executed on A1; month control, no overrun.
    private static final String BASE = """
            "epm_model": [{"id": 1, "reporttype": "EB"}],
            "epm_dimension": [{"id": 501, "model": {"id": 1}, "number": "Project", "name": "项目", "shortnumber": "PRJ", "issysdimension": false, "dseq": 1},
              {"id": 511, "model": {"id": 1}, "number": "Entity", "issysdimension": true}, {"id": 512, "model": {"id": 1}, "number": "Account", "issysdimension": true}],
            "epm_member": [{"id": 5111, "model": 1, "dimension": 511, "number": "E1", "name": "总部"}, {"id": 5121, "model": 1, "dimension": 512, "number": "A1", "name": "差旅费"}],
            "epm_accountmembertree": [{"id": 41, "number": "A1", "dataset": {"id": 91}}],
            "eb_dataset": [{"id": 91, "dimensions": [{"id": 501, "number": "Project"}, {"id": 502, "number": "InternalCompany"}]}],
            "eb_bgmcontroldimension": [{"id": 1, "model": {"id": 1}, "businessmodel": {"id": 7}}],
            "eb_bgcontrolsetting": [{"id": 1, "model": {"id": 1}, "settingtype": "month", "group": "", "beyond": false}],
            "eb_olapcell": [
              {"model": 1, "Entity": "E1", "Account": "A1", "PER", "DataType": "Budget", "AuditTrail": "EntityInput", "Project": "PRJNone", "value": 100},
              {"model": 1, "Entity": "E1", "Account": "A1", "PER", "DataType": "Actual", "AuditTrail": "EntityInput", "Project": "PRJNone", "value": ACTUAL},
              {"model": 1, "Entity": "E1", "Account": "A1", "PER", "DataType": "Occupation", "AuditTrail": "EBAdjust", "Project": "PRJNone", "value": OCCUPIED},
              {"model": 1, "Entity": "E1", "Account": "A2", "PER", "DataType": "Budget", "AuditTrail": "EntityInput", "Project": "PRJ01", "value": 200}],
            """;
    /**
     * Dimension fragment for the classic model: fixed Period, Year and Version members, spliced
     * into every cube cell in place of the PER marker.
     */
    private static final String CLASSIC = "\"Period\": \"M_01\", \"Year\": \"FY26\", \"Version\": \"V1\"";
    /**
     * Dimension fragment for business-model bills, which use BudgetPeriod and Metric instead of
     * Period and Year and add an InternalCompany member matching the dataset's second dimension.
     */
    private static final String BGM = "\"BudgetPeriod\": \"FY26.M01\", \"Metric\": \"Amt\", \"Version\": \"V1\", \"InternalCompany\": \"ICNone\"";
    /**
     * Header fields shared by every bill; handler 10 is what nopass is expected to keep and
     * unsubmit to clear.
     */
    private static final String HEAD = """
            "model": {"id": 1}, "version": {"id": 21, "number": "V1"}, "year": {"id": 22, "number": "FY26"}, "datatype": {"id": 24, "number": "Budget"},
            "currency": {"id": 23, "number": "CNY"}, "changetype": {"id": 25, "number": "CT1"}, "applier": {"id": 10}, "handler": {"id": 10}""";
    /**
     * Two detail rows: a -50 reduction on A1 with no project and a +80 increase on A2 for project
     * PRJ01; bill fills in SUB1 and SUB2.
     */
    private static final String ROWS = """
            "adjdetailentity": [
              {"entity": {"number": "E1"}, "account": {"id": 41, "number": "A1"}, "period": {"number": "M_01"}, "budgetperiod": {"number": "FY26.M01"},
               "metric": {"number": "Amt"}, "ordersign": "1:1", "adjustdata": -50.0, "submitvalue": SUB1, "budgetdata": 0.0, "finaldata": 0.0},
              {"entity": {"number": "E1"}, "account": {"id": 42, "number": "A2"}, "period": {"number": "M_01"}, "budgetperiod": {"number": "FY26.M01"},
               "metric": {"number": "Amt"}, "customdim1": {"number": "PRJ01"}, "ordersign": "2:1", "adjustdata": 80.0, "submitvalue": SUB2, "budgetdata": 0.0, "finaldata": 0.0}]""";

    /**
     * Replaces the PER marker with the dimension fragment plus Currency and ChangeType, so each
     * cell matches the bill header, and substitutes the ACTUAL and OCCUPIED numbers; BASE ends in
     * a comma so the bills fragment can follow inside the same braces.
     */
    private static void world(String dims, int actual, int occupied, String bills) {
        World.load("{" + BASE.replace("\"PER\"", dims + ", \"Currency\": \"CNY\", \"ChangeType\": \"CT1\"")
                .replace("ACTUAL", "" + actual).replace("OCCUPIED", "" + occupied) + bills + "}");
    }

    /**
     * A bill in status B gets the submitted values -50 and 80 on its rows and any other status
     * gets null, matching what submit writes; more must be one JSON member so the commas stay
     * valid.
     */
    private static String bill(int id, String status, String type, String more) {
        return "{\"id\": " + id + ", \"billno\": \"B" + id + "\", \"billstatus\": \"" + status + "\", \"billtype\": \"" + type + "\", "
                + HEAD + ", " + more + ", " + ROWS.replace("SUB1", status.equals("B") ? "-50.0" : "null").replace("SUB2", status.equals("B") ? "80.0" : "null") + "}";
    }

    private static OperationResult run(String op, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(op, entity, pks, null);
    }

    private static DynamicObject stored(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * Reads the model 1 value at the given account and data type, leaving every other dimension
     * unfiltered.
     */
    private static BigDecimal cell(String account, String dataType) {
        return OlapCube.getValue(1L, Map.of("Account", account, "DataType", dataType));
    }

    @Test
    void submitSetsSubmittedAndOccupiesReductions() {
        world(CLASSIC, 30, 0, "\"eb_adjustbill\": [" + bill(1, "A", "adjust", "\"x\": 0") + "]");
        assertTrue(run("submit", "eb_adjustbill", 1L).isSuccess());
        DynamicObject bill = stored("eb_adjustbill", 1L);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("-50").compareTo(bill.getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("submitvalue")));
        // Only reductions are occupied: the -50 on A1 becomes +50 Occupation, while the +80 on A2
        // occupies nothing.
        assertEquals(0, new BigDecimal("50").compareTo(cell("A1", "Occupation")));
        assertEquals(0, BigDecimal.ZERO.compareTo(cell("A2", "Occupation")));
    }

    @Test
    void submitRefusesBillsNotSavedAndUnbalancedSimpleGroups() {
        // Group 1 balances at -30 - 20 + 50 = 0; group 2 holds the single value GROUP2, so 0.0
        // balances and 5.0 does not.
        String periods = "\"multperiod\": [{\"id\": 51}, {\"id\": 52}], \"entryentity\": [{\"adjgroupnum\": \"1\", \"adjadjustdata1\": -30.0, \"adjadjustdata2\": -20.0}, "
                + "{\"adjgroupnum\": \"1\", \"adjadjustdata1\": 50.0}, {\"adjgroupnum\": \"2\", \"adjadjustdata2\": GROUP2}]";
        // Bill 1 is balanced and saved, bill 2 has the unbalanced group 2, and bill 3 is balanced
        // but already submitted, so only bill 1 can pass.
        world(CLASSIC, 30, 0, "\"eb_adjpstbill\": [" + bill(1, "A", "adjpst", periods.replace("GROUP2", "0.0")) + ", "
                + bill(2, "A", "adjpst", periods.replace("GROUP2", "5.0")) + ", " + bill(3, "B", "adjpst", periods.replace("GROUP2", "0.0")) + "]");
        OperationResult result = run("submit", "eb_adjpstbill", 1L, 2L, 3L);
        String messages = result.getAllErrorInfo().toString();
        assertTrue(messages.contains("提交失败,第2组调整的数据不平衡，请调整后再提交。"), messages);
        assertTrue(messages.contains("单据B3不是暂存状态，不能提交。"), messages);
        // Bills are judged one by one: bill 1 goes through and occupies 50 even though bills 2 and
        // 3 are refused in the same call.
        assertEquals("B", stored("eb_adjpstbill", 1L).getString("billstatus"));
        assertEquals("A", stored("eb_adjpstbill", 2L).getString("billstatus"));
        assertEquals(0, new BigDecimal("50").compareTo(cell("A1", "Occupation")));
    }

    @Test
    void takeBackAndNoPassReleaseTheOccupation() {
        world(CLASSIC, 30, 50, "\"eb_adjustbill\": [" + bill(1, "B", "adjust", "\"x\": 0") + "]");
        assertTrue(run("unsubmit", "eb_adjustbill", 1L).isSuccess());
        assertEquals("A", stored("eb_adjustbill", 1L).getString("billstatus"));
        assertNull(stored("eb_adjustbill", 1L).get("handler"));
        assertEquals(0, BigDecimal.ZERO.compareTo(cell("A1", "Occupation")));
        // The world is reloaded so that nopass starts from the same submitted state, not from the
        // withdrawn bill.
        world(CLASSIC, 30, 50, "\"eb_adjustbill\": [" + bill(1, "B", "adjust", "\"x\": 0") + "]");
        assertTrue(run("nopass", "eb_adjustbill", 1L).isSuccess());
        // Unlike unsubmit, nopass leaves handler at 10 but still releases the occupation.
        assertEquals(10L, stored("eb_adjustbill", 1L).getLong("handler"));
        assertEquals(0, BigDecimal.ZERO.compareTo(cell("A1", "Occupation")));
    }

    @Test
    void auditWritesTheAdjustmentToTheCube() {
        world(CLASSIC, 30, 50, "\"eb_adjustbill\": [" + bill(1, "B", "adjust", "\"x\": 0") + "]");
        assertTrue(run("audit", "eb_adjustbill", 1L).isSuccess());
        DynamicObject bill = stored("eb_adjustbill", 1L);
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject row = bill.getDynamicObjectCollection("adjdetailentity").get(0);
        // After audit, budgetdata holds the budget before the change (100), finaldata is 100 - 50
        // = 50, and budgetbalance is 50 - 30 Actual = 20.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("budgetdata")));
        assertEquals(0, new BigDecimal("50").compareTo(row.getBigDecimal("finaldata")));
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("budgetbalance")));
        assertEquals(0, new BigDecimal("50").compareTo(cell("A1", "Budget")));
        // A2 receives its +80 on top of 200, giving 280, and the 50 occupied on A1 is released
        // once the budget itself is lowered.
        assertEquals(0, new BigDecimal("280").compareTo(cell("A2", "Budget")));
        assertEquals(0, BigDecimal.ZERO.compareTo(cell("A1", "Occupation")));
    }

    @Test
    void auditRefusesOverrunAndBillsNotSubmitted() {
        // Actual 80 against a final budget of 50 leaves 50 - 80 = -30, so audit must refuse.
        world(CLASSIC, 80, 50, "\"eb_adjustbill\": [" + bill(1, "B", "adjust", "\"x\": 0") + "]");
        OperationResult result = run("audit", "eb_adjustbill", 1L);
        assertFalse(result.isSuccess());
        // The refusal names the organisation and account by member name, the custom dimension by
        // name with its PRJNone member, and the period as year number followed by period number.
        assertTrue(result.getMessage().contains("预算组织：总部，预算科目：差旅费，辅助维度：项目:PRJNone，控制方式：按月控制，预算期间：FY26M_01，可用预算余额：-30"), result.getMessage());
        assertEquals("B", stored("eb_adjustbill", 1L).getString("billstatus"));
        // A refused audit writes nothing: the status stays B and the A1 budget is still 100.
        assertEquals(0, new BigDecimal("100").compareTo(cell("A1", "Budget")));
        world(CLASSIC, 30, 0, "\"eb_adjustbill\": [" + bill(1, "A", "adjust", "\"x\": 0") + "]");
        assertFalse(run("audit", "eb_adjustbill", 1L).isSuccess());
        assertEquals("A", stored("eb_adjustbill", 1L).getString("billstatus"));
        // half-year rows beside quarter rows are controlled by half year
        world(CLASSIC.replace("M_01", "HF_01"), 80, 50, "\"eb_adjustbill\": ["
                + bill(1, "B", "adjust", "\"x\": 0").replaceFirst("M_01", "HF_01").replaceFirst("M_01", "Q_01") + "]");
        // The first replaceFirst moves the A1 row to HF_01 and the second moves the A2 row to
        // Q_01, because HEAD and FY26.M01 contain no M_01; the control setting is then switched to
        // halfyear in the store before audit reads it.
        DynamicObject setting = stored("eb_bgcontrolsetting", 1L);
        setting.set("settingtype", "halfyear");
        MemoryStore.save("eb_bgcontrolsetting", setting);
        result = run("audit", "eb_adjustbill", 1L);
        assertFalse(result.isSuccess());
        // Control by half year reports the period as FY26HF_01, with the same -30 balance.
        assertTrue(result.getMessage().contains("控制方式：按半年控制，预算期间：FY26HF_01，可用预算余额：-30"), result.getMessage());
    }

    @Test
    void businessModelAuditWritesTheAdjustmentToTheCube() {
        // The bill links to business model 7, the one configured in eb_bgmcontroldimension, and
        // the cells carry the BGM dimensions.
        world(BGM, 30, 50, "\"eb_bgmadjustbill\": [" + bill(1, "B", "adjust", "\"bizmodel\": {\"id\": 7}") + "]");
        assertTrue(run("audit", "eb_bgmadjustbill", 1L).isSuccess());
        DynamicObject bill = stored("eb_bgmadjustbill", 1L);
        assertEquals("C", bill.getString("billstatus"));
        // After a business-model audit, handler reads 0 rather than the 10 set in HEAD.
        assertEquals(0L, bill.getLong("handler"));
        assertEquals(0, new BigDecimal("50").compareTo(bill.getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("finaldata")));
        assertEquals(0, new BigDecimal("50").compareTo(cell("A1", "Budget")));
        assertEquals(0, BigDecimal.ZERO.compareTo(cell("A1", "Occupation")));
        // The same overrun as in the classic case: Actual 80 leaves -30, so audit fails.
        world(BGM, 80, 50, "\"eb_bgmadjustbill\": [" + bill(1, "B", "adjust", "\"bizmodel\": {\"id\": 7}") + "]");
        assertFalse(run("audit", "eb_bgmadjustbill", 1L).isSuccess());
    }
}
