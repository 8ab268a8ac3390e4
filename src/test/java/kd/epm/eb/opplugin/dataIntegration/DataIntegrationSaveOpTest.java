/*
 * Tests the checks that run when a data integration scheme is saved, covering its dimension and
 * metric mapping rows, and also tests deleting an integration map. save reloads a world holding
 * one scheme built from the given row JSON, saves it and returns every error message in order, so
 * an empty list means the save passed.
 */
package kd.epm.eb.opplugin.dataIntegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class DataIntegrationSaveOpTest {

    private static List<String> save(String dimRows, String metricRows) {
        World.load("{\"eb_dataintegration\": [{\"id\": 1, \"number\": \"DI01\", \"dimmapentity\": [" + dimRows
                + "], \"metricmapentity\": [" + metricRows + "]}]}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "eb_dataintegration", new Object[]{1L}, null);
        return result.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void aCompleteSchemeSaves() {
        // A dimension row is complete with either a source field or a specified member, while a
        // metric row needs both a source and a target.
        assertEquals(List.of(), save("{\"dimsource\": \"f1\"}, {\"dimmember\": \"M1\"}", "{\"metricsource\": \"amount\", \"metrictarget\": \"Amount\"}"));
    }

    @Test
    void eachIncompleteMappingStopsTheSave() {
        // Both failures come back from one save, in this order: a dimension row with neither
        // field, then no metric rows at all.
        assertEquals(List.of("维度映射分录有行未选择源字段且未选择指定的维度成员", "度量映射分录未设置。"), save("{\"dimsource\": \"f1\"}, {}", ""));
        // A metric row with a source but no target is reported on its own, while the single
        // dimension row passes.
        assertEquals(List.of("度量映射分录有行未设置必录项。"), save("{\"dimsource\": \"f1\"}", "{\"metricsource\": \"amount\"}"));
    }

    @Test
    void anIntegrationMapIsDeleted() {
        World.load("{\"eb_integrationmap\": [{\"id\": 5, \"number\": \"MAP01\"}]}");
        assertTrue(OperationServiceHelper.executeOperate("delete", "eb_integrationmap", new Object[]{5L}, null).isSuccess());
        assertTrue(MemoryStore.rows("eb_integrationmap").isEmpty());
    }
}
