/*
 * Exercises the validation that runs when an apply scheme is saved. Each save call reloads a world
 * with one stored scheme S1 in scheme list 1 and one input scheme built from the arguments, then
 * runs save on that input, so every call starts from the same state. refusal wraps save for a
 * scheme that must be rejected, asserts the failure and returns its message.
 */
package kd.epm.eb.opplugin.applyscheme;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import org.junit.jupiter.api.Test;

class ApplySchemeValidatorTest {

    /**
     * Tomorrow's date as ISO text, so a begin date of FUTURE passes the not-in-the-past check on
     * whatever day the tests run.
     */
    private static final String FUTURE = LocalDate.now().plusDays(1).toString();

    /**
     * templates becomes that many {"template": 200} entries: repeat leaves a trailing comma, which
     * replaceAll strips. For example, 3 gives three entries and 0 gives an empty array.
     */
    private static OperationResult save(String number, String name, long list, String begin, String end, int templates) {
        World.load("""
            {"eb_bgapplyscheme": [{"id": 100, "number": "S1", "name": "Scheme 1", "schemelist": {"id": 1}, "begintime": "2020-01-01"}],
             "input": {"eb_bgapplyscheme": [{"number": "%s", "name": "%s", "schemelist": {"id": %d}, "begintime": "%s", "deadline": "%s",
                                             "entryentity": [%s]}]}}
            """.formatted(number, name, list, begin, end, "{\"template\": 200},".repeat(templates).replaceAll(",$", "")));
        // No ids are passed because the scheme to save comes from the world's input block, not
        // from stored rows.
        return RunOperation.run("eb_bgapplyscheme", "save", new Object[0], OperateOption.create());
    }

    private static String refusal(String begin, String end, int templates) {
        OperationResult result = save("S2", "Scheme 2", 1, begin, end, templates);
        assertFalse(result.isSuccess());
        return result.getMessage();
    }

    @Test
    void saveGivesBlankNumberATimestampCode() {
        assertTrue(save("", "Scheme 2", 1, FUTURE, FUTURE, 1).isSuccess());
        // Index 1 is the newly saved row; the preloaded S1 sits at index 0.
        assertTrue(MemoryStore.rows("eb_bgapplyscheme").get(1).getString("number").startsWith("BgApplyscheme-"));
    }

    @Test
    void numberAndNameAreUniqueWithinTheSchemeList() {
        assertEquals("编码已存在。", save("S1", "Scheme 2", 1, FUTURE, FUTURE, 1).getAllErrorInfo().get(0).getMessage());
        assertEquals("名称已存在。", save("S2", "Scheme 1", 1, FUTURE, FUTURE, 1).getAllErrorInfo().get(0).getMessage());
        // S1's own number and name are accepted when the list is 2, so uniqueness is checked per
        // scheme list. The size of 2 confirms that the row was stored next to S1.
        assertTrue(save("S1", "Scheme 1", 2, FUTURE, FUTURE, 1).isSuccess());
        assertEquals(2, MemoryStore.rows("eb_bgapplyscheme").size());
    }

    @Test
    void datesMustBeInOrderAndNotPastAndTemplatesOneToTen() {
        assertEquals("结束日期不能小于起始日期", refusal(FUTURE, "2020-01-01", 1));
        assertEquals("开始日期不能小于当前日期", refusal("2020-01-01", FUTURE, 1));
        assertEquals("请选择关联申报模板", refusal(FUTURE, FUTURE, 0));
        assertEquals("最多只能关联10个模板。", refusal(FUTURE, FUTURE, 11));
        // Exactly ten templates are accepted, so the limit of ten is inclusive.
        assertTrue(save("S2", "Scheme 2", 1, FUTURE, FUTURE, 10).isSuccess());
    }
}
