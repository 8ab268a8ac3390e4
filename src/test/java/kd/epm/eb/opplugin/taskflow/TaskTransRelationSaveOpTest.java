/*
 * Tests the save operation on eb_tasktransrelation bills. save loads one fixed fixture, hands its
 * single input bill to the test's change and runs "save"; message does the same, asserts that
 * nothing was stored and returns the first error text, so each refusal case is one change and one
 * expected message.
 */
package kd.epm.eb.opplugin.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TaskTransRelationSaveOpTest {

    /**
     * One bill with three entry rows: inputs 11, 12 and 13, and outputs 10 and 20, then 30, then
     * 40, so no output id appears in two rows.
     */
    static final String WORLD = """
        {"input": {"eb_tasktransrelation": [{"number": "TR01", "name": "Relation", "entryentity": [
          {"taskinput": [{"fbasedataid_id": 11}], "taskoutput": [{"fbasedataid_id": 10}, {"fbasedataid_id": 20}]},
          {"taskinput": [{"fbasedataid_id": 12}], "taskoutput": [{"fbasedataid_id": 30}]},
          {"taskinput": [{"fbasedataid_id": 13}], "taskoutput": [{"fbasedataid_id": 40}]}]}]}}
        """;

    static OperationResult save(Consumer<DynamicObject> change) {
        World.load(WORLD);
        DynamicObject bill = World.input("eb_tasktransrelation").get(0);
        change.accept(bill);
        return OperationServiceHelper.executeOperate("save", "eb_tasktransrelation", new DynamicObject[]{bill}, null);
    }

    static String message(Consumer<DynamicObject> change) {
        OperationResult result = save(change);
        // Only the first error is compared, so each change has to raise the refusal it expects
        // before any other.
        assertEquals(0, MemoryStore.rows("eb_tasktransrelation").size());
        return result.getAllErrorInfo().get(0).getMessage();
    }

    /**
     * i counts from zero while the messages count rows from one, so row(b, 1) is the bill's second
     * row.
     */
    static DynamicObject row(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("entryentity").get(i);
    }

    @Test
    void savesRelationWithSeveralRows() {
        assertTrue(save(b -> { }).isSuccess());
        assertEquals(3, MemoryStore.rows("eb_tasktransrelation").get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void refusals() {
        assertEquals("编码不能为空。", message(b -> b.set("number", " ")));
        assertEquals("名称不能为空。", message(b -> b.set("name", null)));
        assertEquals("第2行：任务流入信息不能为空。", message(b -> row(b, 1).getDynamicObjectCollection("taskinput").clear()));
        assertEquals("第3行：任务流出信息不能为空。", message(b -> row(b, 2).getDynamicObjectCollection("taskoutput").clear()));
        // Row 3 is given row 1's own collection object, outputs 10 and 20, so both rows name the
        // same members.
        assertEquals("第1行和第3行的任务流出信息（维度成员）不能存在交叉关系，请调整。",
                message(b -> row(b, 2).set("taskoutput", row(b, 0).getDynamicObjectCollection("taskoutput"))));
    }
}
