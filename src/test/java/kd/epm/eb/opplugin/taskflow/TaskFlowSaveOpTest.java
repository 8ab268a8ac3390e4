/*
 * Tests the task flow save operation: its validation refusals and the node instances it creates
 * for each task process. save edits stored flow 100 through a callback, writes it back and saves
 * it, returning "" on success or all error messages joined. refuse does the same after reloading
 * the world. instances reads eb_taskflownodeinst as a map from process id to "node:status". A save
 * stores an oldtaskflowgraph snapshot, and a later save compares with it.
 */
package kd.epm.eb.opplugin.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TaskFlowSaveOpTest {

    /**
     * Flow 100 has node N1 running task 201 and node N2 running task 202, linked by relation 501,
     * which takes orgs 11 and 12 as input and gives org 10 as output. Processes 901 and 902 belong
     * to task 201, 903 belongs to 202, and 904 belongs to task 203, which no node uses yet. Flow
     * 101 holds number TF02 in the same model.
     */
    static final String WORLD = """
        {"eb_tasktransrelation": [{"id": 501, "entryentity": [{"taskinput": [{"fbasedataid_id": 11}, {"fbasedataid_id": 12}],
           "taskoutput": [{"fbasedataid_id": 10}]}]}],
         "eb_taskprocess": [
           {"id": 901, "task": {"id": 201, "tasklist": {"model": 1, "year": 2, "datatype": 3, "version": 4}}, "org": 11},
           {"id": 902, "task": {"id": 201, "tasklist": {"model": 1, "year": 2, "datatype": 3, "version": 4}}, "org": 12},
           {"id": 903, "task": {"id": 202, "tasklist": {"model": 1, "year": 2, "datatype": 3, "version": 4}}, "org": 10},
           {"id": 904, "task": {"id": 203, "tasklist": {"model": 1, "year": 2, "datatype": 3, "version": 4}}, "org": 10}],
         "eb_bgmtaskflow": [{"id": 101, "number": "TF02", "model": {"id": 1}}, {"id": 100, "number": "TF01", "name": "Flow", "model": {"id": 1}, "year": {"id": 2},
           "datatype": {"id": 3}, "version": {"id": 4}, "status": true,
           "nodeentry": [{"seq": 1, "nodenumber": "N1", "orderseq": 1, "subtasks": [{"fbasedataid_id": 201}]},
                         {"seq": 2, "nodenumber": "N2", "orderseq": 2, "subtasks": [{"fbasedataid_id": 202}]}],
           "lineentry": [{"sourcenodenum": "start", "targetnodenum": "N1"},
                         {"sourcenodenum": "N1", "targetnodenum": "N2", "transrelation": {"id": 501}},
                         {"sourcenodenum": "N2", "targetnodenum": "end"}]}]}
        """;

    static String save(Consumer<DynamicObject> change) {
        DynamicObject flow = MemoryStore.get("eb_bgmtaskflow", 100L);
        change.accept(flow);
        // The edited object is written back so that the save, which receives only the id, loads
        // the changed flow.
        MemoryStore.save("eb_bgmtaskflow", flow);
        OperationResult result = OperationServiceHelper.executeOperate("save", "eb_bgmtaskflow", new Object[]{100L}, null);
        // Messages are joined with no separator, so callers check them with contains.
        return result.isSuccess() ? "" : result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining());
    }

    static String refuse(Consumer<DynamicObject> change) {
        World.load(WORLD);
        return save(change);
    }

    /** process id -> node and status */
    static Map<Long, String> instances() {
        // When one process has several instances, the merge function keeps all of them,
        // comma-joined. TreeMap orders entries by process id, so toString is stable.
        return MemoryStore.rows("eb_taskflownodeinst").stream().collect(Collectors.toMap(r -> r.getLong("process"),
                r -> r.getString("node") + ":" + r.getString("status"), (a, b) -> a + "," + b, TreeMap::new));
    }

    @Test
    void secondSaveComparesWithFirst() {
        World.load(WORLD);
        assertEquals("", save(f -> { }));
        // After the first save, N1's processes have status 1 and N2's process has status 0.
        // Process 904 gets nothing because task 203 is in no node.
        assertEquals("{901=N1:1, 902=N1:1, 903=N2:0}", instances().toString());
        assertTrue(MemoryStore.get("eb_bgmtaskflow", 100L).getString("oldtaskflowgraph").contains("\"subTaskIds\":[202]"));

        // Every instance is set to done ("2") so that the second save can be seen keeping them.
        MemoryStore.rows("eb_taskflownodeinst").forEach(r -> {
            r.set("status", "2");
            MemoryStore.save("eb_taskflownodeinst", r);
        });
        assertEquals("", save(f -> f.getDynamicObjectCollection("nodeentry").get(1).getDynamicObjectCollection("subtasks")
                .add(World.toRow("x", com.alibaba.fastjson.JSON.parseObject("{\"fbasedataid_id\": 203}")))));
        // only N2 changed: its done instance is kept, the new one is ready because N1 is done
        assertEquals("{901=N1:2, 902=N1:2, 903=N2:2, 904=N2:1}", instances().toString());
        assertTrue(MemoryStore.get("eb_bgmtaskflow", 100L).getString("oldtaskflowgraph").contains("\"subTaskIds\":[202,203]"));
    }

    @Test
    void snapshotDisabledStartsTheFlow() {
        World.load(WORLD);
        // A done instance is added for a node N9 that the flow does not have.
        MemoryStore.save("eb_taskflownodeinst", World.toRow("eb_taskflownodeinst",
                com.alibaba.fastjson.JSON.parseObject("{\"flow\": 100, \"node\": \"N9\", \"process\": 999, \"status\": \"2\"}")));
        // A snapshot whose status is false makes the save build the instances afresh: the N9
        // instance is dropped, and the result matches a first save.
        assertEquals("", save(f -> f.set("oldtaskflowgraph", "{\"id\":100,\"status\":false}")));
        assertEquals("{901=N1:1, 902=N1:1, 903=N2:0}", instances().toString());
    }

    @Test
    void refusals() {
        // Each refuse call reloads the world, so every case differs from the valid flow by a
        // single change.
        assertTrue(refuse(f -> f.set("number", "TF-01")).contains("编码只能由半角数字和半角字母组成"));
        assertTrue(refuse(f -> f.set("number", "TF02")).contains("已存在该编码的方案"));
        assertTrue(refuse(f -> f.set("name", "")).contains("名称不能为空"));
        assertTrue(refuse(f -> f.getDynamicObjectCollection("nodeentry").remove(1)).contains("至少设置两个节点"));
        // Giving both nodes orderseq 1 makes all execution orders equal.
        assertTrue(refuse(f -> f.getDynamicObjectCollection("nodeentry").get(1).set("orderseq", 1)).contains("不能全部设置为相同"));
        // Node 2 is given node 1's subtask list, so both nodes hold the same subtasks.
        assertTrue(refuse(f -> f.getDynamicObjectCollection("nodeentry").get(1).set("subtasks",
                f.getDynamicObjectCollection("nodeentry").get(0).getDynamicObjectCollection("subtasks"))).contains("不能完全重复"));
        assertTrue(refuse(f -> f.getDynamicObjectCollection("nodeentry").get(1).getDynamicObjectCollection("subtasks").clear())
                .contains("第2行子任务未设置"));
        // N1 with orderseq 3, ahead of N2 with 2, puts the orders from large to small.
        assertTrue(refuse(f -> f.getDynamicObjectCollection("nodeentry").get(0).set("orderseq", 3)).contains("执行顺序相同或大到小"));
        // Removing the N2-to-end line leaves N2 with no following line.
        assertTrue(refuse(f -> f.getDynamicObjectCollection("lineentry").remove(2)).contains("第2行任务节点未维护转换关系关联后置任务"));
        // No snapshot has been written, because every save in this test was refused.
        assertFalse(MemoryStore.get("eb_bgmtaskflow", 100L).containsProperty("oldtaskflowgraph"));
    }
}
