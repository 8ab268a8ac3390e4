/*
 * Tests the disable operation on decomposition schemes. The world holds three enabled schemes, and
 * decomposition bills refer to S01 and S03. Disabling all three at once fails with one message
 * that names both referenced schemes, and every scheme stays enabled. Disabling only S02, which no
 * bill refers to, succeeds and sets its enable flag to "0".
 */
package kd.epm.eb.opplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BgSplitSchemeEnableOpTest {

    /**
     * Each test reloads the same world, so a scheme disabled in one test is enabled again in the
     * next.
     */
    @BeforeEach
    void world() {
        World.load("{\"eb_bgdecomposescheme\": [{\"id\": 1, \"number\": \"S01\", \"enable\": \"1\"},"
                + " {\"id\": 2, \"number\": \"S02\", \"enable\": \"1\"}, {\"id\": 3, \"number\": \"S03\", \"enable\": \"1\"}],"
                + " \"eb_bgdecompose\": [{\"id\": 10, \"decomposescheme\": {\"id\": 1}}, {\"id\": 11, \"decomposescheme\": {\"id\": 3}}]}");
    }

    @Test
    void aSchemeWithDecompositionBillsCancelsTheWholeDisable() {
        OperationResult result = OperationServiceHelper.executeOperate("disable", "eb_bgdecomposescheme", new Object[]{1L, 2L, 3L}, null);
        assertFalse(result.isSuccess());
        assertEquals("方案[S01,S03]已生成分解单，不可禁用", result.getMessage());
        // The check covers every row, not just the refused ones: S02 stays "1" as well, because
        // the whole batch is cancelled rather than only the referenced schemes.
        assertTrue(MemoryStore.rows("eb_bgdecomposescheme").stream().allMatch(s -> "1".equals(s.getString("enable"))));
    }

    @Test
    void aSchemeWithoutBillsIsDisabled() {
        // Passing only id 2 leaves both referenced schemes out of the batch, so no bill blocks the
        // operation.
        OperationResult result = OperationServiceHelper.executeOperate("disable", "eb_bgdecomposescheme", new Object[]{2L}, null);
        assertTrue(result.isSuccess());
        assertEquals("0", MemoryStore.get("eb_bgdecomposescheme", 2L).getString("enable"));
    }
}
