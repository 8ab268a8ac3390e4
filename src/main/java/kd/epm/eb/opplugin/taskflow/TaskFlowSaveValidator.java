/*
 * Checks a task flow bill before it is saved, using only the first entity, and stops at the first
 * failure. The number must pass CheckStringsUtil.checkAllowNumStart and be unique within the
 * model, and the name must be set. The node entries must number at least two, must not all share
 * one order value, must not repeat the same subtask set and must each have subtasks. Every line
 * with a transfer relation must run from a lower order value to a higher one. Each failing check
 * adds one error message and returns true, so the checks after it are skipped.
 */
package kd.epm.eb.opplugin.taskflow;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 任务流程保存校验器
 */
public class TaskFlowSaveValidator extends AbstractValidator {


    @Override
    public void validate() {

        ExtendedDataEntity extendedDataEntity = this.getDataEntities()[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 单据基础信息校验
        if (checkNumber(extendedDataEntity, dataEntity)){
            return;
        }

         //任务流程保存核心校验器
         checkTaskFlowGraph(extendedDataEntity, dataEntity);
    }

    /**
     * 单据基础信息校验
     * @param extendedDataEntity 动态对象业务扩展信息
     * @param dataEntity 当前任务流程动态对象信息
     * @return 是否存在错误
     */
    public boolean checkNumber(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity){
        long id = dataEntity.getLong("id");
        long model_id = dataEntity.getLong("model_id");
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");

        if (!CheckStringsUtil.checkAllowNumStart(number)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码只能由半角数字和半角字母组成，请修改后重试。","TaskFlowSaveValidator_1","epm-eb-opplugin",new Object[0]));
            return true;
        }

        // Uniqueness is checked within the same model and excludes this bill's own id, so resaving
        // an existing flow with its own number passes.
        if (QueryServiceHelper.exists("eb_bgmtaskflow", new QFilter("model", "=", model_id)
                .and(new QFilter("number", "=", number)).and(new QFilter("id", "!=", id)).toArray())){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在该编码的方案，请修改后重试。","TaskFlowSaveValidator_2","epm-eb-opplugin",new Object[0]));
            return true;
        }
        if(StringUtils.isEmpty(name)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不能为空。","TaskFlowSaveValidator_10","epm-eb-opplugin",new Object[0]));
            return true;
        }
        return false;
    }


    /**
     * 任务流程图保存校验器
     * @param extendedDataEntity 动态对象业务扩展信息
     * @param dataEntity 任务流程
     * @return 是否有错误
     */
    private boolean checkTaskFlowGraph(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity){
        DynamicObjectCollection nodeEntries = dataEntity.getDynamicObjectCollection("nodeentry");
        DynamicObjectCollection lineEntry = dataEntity.getDynamicObjectCollection("lineentry");

        // Rows with an empty nodenumber are dropped before every node check, so blank rows neither
        // count toward the two-node minimum nor get checked.
        List<DynamicObject> nodeEntry = nodeEntries.stream()
                .filter(e-> StringUtils.isNotEmpty(e.getString("nodenumber"))).collect(Collectors.toList());

        if (nodeEntry.size()<2){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务编制顺序至少设置两个节点。","TaskFlowSaveValidator_3","epm-eb-opplugin",new Object[0]));
            return true;
        }
        // Counts distinct orderseq values. Orders 1,1,1 give a count of 1 and fail; orders 1,1,2
        // pass here, and equal orders on linked nodes are caught later in checkTaskLineValid.
        long oderseqCount = nodeEntry.stream().map(e -> e.getInt("orderseq")).distinct().count();
        if (oderseqCount==1){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务编制顺序中执行顺序不能全部设置为相同的。","TaskFlowSaveValidator_6","epm-eb-opplugin",new Object[0]));
            return true;
        }
        if(checkSameNodes(nodeEntry)){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("多行分录子任务不能完全重复",
                    "TaskFlowSaveValidator_11", "epm-eb-opplugin", new Object[0]));
            return true;
        }

        // 校验存在未设置子任务的节点
        List<Integer> noTaskRowIndex = nodeEntry.stream().filter(e -> CollectionUtils.isEmpty(e.getDynamicObjectCollection("subtasks")))
                .map(s -> s.getInt("seq")).collect(Collectors.toList());
        if (!noTaskRowIndex.isEmpty()){
            this.addErrorMessage(extendedDataEntity, ResManager.loadResFormat("第%1行子任务未设置。","TaskFlowSaveValidator_12","epm-eb-opplugin"
                    , StringUtils.join(noTaskRowIndex.toArray(), ",")));
            return true;
        }

        return checkTaskLineValid(extendedDataEntity, nodeEntry, lineEntry);
    }

    /**
     * 校验存在完全相同的多行分录子任务
     * @param nodeEntry 任务节点信息
     * @return 是否存在多行分录子任务完全一样
     */
    private boolean checkSameNodes(Collection<DynamicObject> nodeEntry){
        Set<String> taskIdSets = new HashSet<>(16);
        for (DynamicObject object : nodeEntry){
            DynamicObjectCollection subTasks = object.getDynamicObjectCollection("subtasks");
            if (CollectionUtils.isNotEmpty(subTasks)){
                // Sorting makes the comparison order-independent. Subtasks 3,1 and 1,3 both
                // serialise as [1,3], so the second row fails the set add and true is returned.
                // Rows without subtasks are skipped here.
                List<Long> taskIds = subTasks.stream().map(e->e.getLong("fbasedataid_id"))
                        .sorted().collect(Collectors.toList());
                String taskIdSet = SerializationUtils.toJsonString(taskIds);
                if(!taskIdSets.add(taskIdSet)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 任务流程是否有效
     * @param extendedDataEntity 动态对象业务扩展信息
     * @param nodeEntry 任务节点信息
     * @param lineEntry 流向信息
     * @return 是否存在错误
     */
    private boolean checkTaskLineValid(ExtendedDataEntity extendedDataEntity, Collection<DynamicObject> nodeEntry, DynamicObjectCollection lineEntry){
        // Maps each nodenumber to its execution order. Collectors.toMap throws
        // IllegalStateException if two rows share a nodenumber.
        Map<String, Integer> nodeOrderMap = nodeEntry.stream().filter(s -> StringUtils.isNotEmpty(s.getString("nodenumber")))
                .collect(Collectors.toMap(e -> e.getString("nodenumber"), e -> e.getInt("orderseq")));

        // Only lines that have a transfer relation are checked; each becomes a source-to-target
        // pair of node numbers.
        Set<Pair<String, String>> linePairSet = lineEntry.stream().filter(o -> o.get("transrelation") != null)
                .map(e -> new Pair<>(e.getString("sourcenodenum"), e.getString("targetnodenum")))
                .collect(Collectors.toSet());

        for (Pair<String, String> pair : linePairSet){
            Integer pre = nodeOrderMap.get(pair.p1);
            Integer next = nodeOrderMap.get(pair.p2);
            // A line whose source or target is not among the node entries is skipped.
            if (pre == null || next == null) { // 流向两端节点不全时跳过
                continue;
            }

            // Example: a line from order 2 to order 1 fails, a line from 2 to 2 fails, and a line
            // from 1 to 2 passes.
            if (pre.equals(next) || pre > next) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务编制顺序中，存在执行顺序相同或大到小的任务流转关系，请检查。",
                        "TaskFlowSaveValidator_9", "epm-eb-opplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }
}
