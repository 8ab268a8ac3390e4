package kd.bos.servicehelper.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.OperationMeta;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;

class OperationPipelineTest {

    public static class FailingPlugIn extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new IllegalStateException("broken");
        }
    }

    @Test
    void validatorErrorsDropOnlyTheFailingBills() {
        World.load("{\"eb_dataintegration\": [{\"id\": 1, \"number\": \"BAD\", \"metricmapentity\": []},"
                + " {\"id\": 2, \"number\": \"GOOD\", \"metricmapentity\": [{\"metricsource\": \"a\", \"metrictarget\": \"b\"}]}]}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "eb_dataintegration", new Object[]{1L, 2L}, null);
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(1L, result.getAllErrorInfo().get(0).getPkValue());
        assertEquals(List.of(2L), result.getSuccessPkIds());
    }

    @Test
    void anExceptionInTheTransactionRollsTheStoreBack() {
        OperationMeta meta = new OperationMeta();
        meta.type = "save";
        meta.set.put("status", "saved");
        meta.plugins.add(FailingPlugIn.class.getName());
        EntityMetadataCache.getDataEntityType("eb_pipelinetest").getOperations().put("save", meta);
        World.load("{\"eb_pipelinetest\": [{\"id\": 1, \"status\": \"new\"}]}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "eb_pipelinetest", new Object[]{1L}, null);
        assertFalse(result.isSuccess());
        assertEquals("broken", result.getMessage());
        DynamicObject row = MemoryStore.get("eb_pipelinetest", 1L);
        assertEquals("new", row.getString("status"));
    }
}
