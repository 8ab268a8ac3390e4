/*
 * Tests which template catalogs the save operation accepts. Every save loads the same two stored
 * catalogs next to one input bill and runs "save" through RunOperation; a success leaves three
 * stored rows, while a refusal leaves two and reports the expected text in its first error.
 */
package kd.epm.eb.opplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;

class BgTemplateCatalogSaveValidatorTest {

    /**
     * Two catalogs of model 7, ids 1 and 3 with numbers C01 and C03; the duplicate cases are built
     * against these.
     */
    private static final String STORED = "\"eb_templatecatalog\": [{\"id\": 1, \"number\": \"C01\", \"name\": \"Costs\", \"model\": {\"id\": 7}},"
            + " {\"id\": 3, \"number\": \"C03\", \"name\": \"Other\", \"model\": {\"id\": 7}}]";

    private static OperationResult save(String input) {
        World.load("{" + STORED + ", \"input\": {\"eb_templatecatalog\": [" + input + "]}}");
        return RunOperation.run("eb_templatecatalog", "save", new Object[0], OperateOption.create());
    }

    @Test
    void savesAValidCatalog() {
        OperationResult result = save("{\"number\": \"C02\", \"name\": \"Sales\", \"model\": {\"id\": 7},"
                + " \"parent\": {\"id\": 1, \"fullname\": {\"zh_CN\": \"Costs\"}, \"longnumber\": \"C01\"}}");
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertEquals(3, MemoryStore.rows("eb_templatecatalog").size());
    }

    @Test
    void eachFaultStopsTheSave() {
        // Used once as the parent's full name and once as the number, while the rest of each of
        // those cases stays short.
        String longName = "x".repeat(255);
        // Map.of keeps no fixed order, so no case may rely on another; each calls save, which
        // loads the fixture again. Id 3 with number C01 edits the stored C03 and gives it the
        // number of id 1.
        Map<String, String> faults = Map.of(
                "{\"number\": \"C 02\", \"name\": \"Sales\", \"model\": {\"id\": 7}}", "编码只能由字母",
                "{\"number\": \"C02\", \"name\": \"Sales\", \"model\": {\"id\": 7}, \"parent\": {\"id\": 1, \"fullname\": {\"zh_CN\": \"" + longName + "\"}}}", "名称超长。",
                "{\"number\": \"" + longName + "\", \"name\": \"Sales\", \"model\": {\"id\": 7}, \"parent\": {\"id\": 1, \"longnumber\": \"C01\"}}", "编码超长。",
                "{\"number\": \"C02\", \"name\": \"\", \"model\": {\"id\": 7}, \"parent\": {\"id\": 1, \"fullname\": {\"zh_CN\": \"Costs\"}}}", "名称不能为空。",
                "{\"number\": \"C01\", \"name\": \"Sales\", \"model\": {\"id\": 7}}", "编码重复。",
                "{\"id\": 3, \"number\": \"C01\", \"name\": \"Other\", \"model\": {\"id\": 7}}", "编码重复。",
                "{\"id\": 2, \"number\": \"C02\", \"name\": \"Costs\", \"model\": {\"id\": 7}}", "名称重复。");
        faults.forEach((bill, message) -> {
            OperationResult result = save(bill);
            assertFalse(result.isSuccess(), bill);
            // Matched by contained text, as the first case gives only the start of its message.
            assertTrue(result.getAllErrorInfo().get(0).getMessage().contains(message), result.getAllErrorInfo().toString());
            assertEquals(2, MemoryStore.rows("eb_templatecatalog").size());
        });
    }

    @Test
    void theSameNumberInAnotherModelOrOnEditIsNoDuplicate() {
        // C01 again, but in model 8.
        assertTrue(save("{\"number\": \"C01\", \"name\": \"Sales\", \"model\": {\"id\": 8}}").isSuccess());
        // The stored catalog id 1, saved with its own number and name.
        assertTrue(save("{\"id\": 1, \"number\": \"C01\", \"name\": \"Costs\", \"model\": {\"id\": 7}}").isSuccess());
    }
}
