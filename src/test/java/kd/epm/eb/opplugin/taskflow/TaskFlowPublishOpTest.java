package kd.epm.eb.opplugin.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TaskFlowPublishOpTest {

    static final String WORLD = """
        {"eb_bgmtaskflow": [
          {"id": 100, "number": "TF01", "lineentry": [{"sourcenodenum": "start", "targetnodenum": "N1"},
            {"sourcenodenum": "N1", "targetnodenum": "N2", "transrelation": {"id": 502}}, {"sourcenodenum": "N2", "targetnodenum": "end"}]},
          {"id": 200, "number": "TF02", "lineentry": [{"sourcenodenum": "start", "targetnodenum": "N1", "transrelation": {"id": 501}},
            {"sourcenodenum": "N1", "targetnodenum": "N2"}, {"sourcenodenum": "N2", "targetnodenum": "end"}]}]}
        """;

    @Test
    void publishesOnlyACompleteFlow() {
        World.load(WORLD);
        // Publishing works from the stored row alone, with no option passed.
        assertTrue(OperationServiceHelper.executeOperate("publish", "eb_bgmtaskflow", new Object[]{100L}, null).isSuccess());
        assertEquals("1", MemoryStore.get("eb_bgmtaskflow", 100L).getString("publishstatus"));

        OperationResult result = OperationServiceHelper.executeOperate("publish", "eb_bgmtaskflow", new Object[]{200L}, null);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().startsWith("第2行"));
        // A refused publish leaves publishstatus unset rather than writing any value.
        assertNull(MemoryStore.get("eb_bgmtaskflow", 200L).get("publishstatus"));
    }
}
