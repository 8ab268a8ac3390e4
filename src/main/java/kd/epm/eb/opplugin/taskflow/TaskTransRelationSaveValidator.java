/*
 * Checks a task flow relation before save, reading only the first entity passed in: code and name
 * must be non-blank, and each entry row needs both inflow and outflow entries. The outflow
 * organization ids of each row are collected into a set and compared with the sets of all earlier
 * rows, so no organization may flow out of two rows. Checking stops at the first failure, so each
 * call adds at most one error.
 */
package kd.epm.eb.opplugin.taskflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * @Description 任务流转关系保存校验
 */
public class TaskTransRelationSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the first entity is read, so any further entities in the batch go unchecked.
        DynamicObject dataEntity = dataEntities[0].getDataEntity();

        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");
        // Blank means null or whitespace only; returning here hides any row errors until the code
        // is filled in.
        if (number == null || number.trim().length() == 0) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("编码不能为空。", "TaskTransformRelationSaveOp_4", "epm-eb-opplugin", new Object[]{}));
            return;
        }

        if (name == null || name.trim().length() == 0) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("名称不能为空。", "TaskTransformRelationSaveOp_5", "epm-eb-opplugin", new Object[]{}));
            return;
        }

        // An empty entry collection skips the loop, so a relation with no rows passes.
        DynamicObjectCollection relationList = dataEntity.getDynamicObjectCollection("entryentity");

        // 记录下每一行数据已添加的组织，Integer:行索引；Set<Long>:该行已添加的组织
        Map<Integer, Set<Long>> rowOrgIdMap = new HashMap<>(16);

        for (int i = 0; i < relationList.size(); i++) {
            DynamicObject transformRelation = relationList.get(i);

            DynamicObjectCollection inputOrgList = transformRelation.getDynamicObjectCollection("taskinput");
            if (CollectionUtils.isEmpty(inputOrgList)) {
                addErrorMessage(dataEntities[0], ResManager.loadResFormat(
                        "第%1行：任务流入信息不能为空。", "TaskTransformRelationSaveOp_1", "epm-eb-opplugin", i + 1));
                return;
            }

            DynamicObjectCollection outputOrgList = transformRelation.getDynamicObjectCollection("taskoutput");
            if (CollectionUtils.isEmpty(outputOrgList)) {
                addErrorMessage(dataEntities[0], ResManager.loadResFormat(
                        "第%1行：任务流出信息不能为空。", "TaskTransformRelationSaveOp_2", "epm-eb-opplugin", i + 1));
                return;
            }

            // 流出组织orgIds
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject outputOrg : outputOrgList) {
                Long orgId = outputOrg.getLong("fbasedataid_id");
                orgIds.add(orgId);
            }

            // This row's set is intersected with each earlier row's set. Example: if row 1 (index
            // 0) holds {10, 20} and row 3 (index 2) holds {20, 30}, the shared 20 reports rows 1
            // and 3, shown one-based as row + 1 and i + 1.
            for (Map.Entry<Integer, Set<Long>> entry : rowOrgIdMap.entrySet()) {
                int row = entry.getKey();
                Set<Long> rowOrgIds = entry.getValue();
                Set<Long> intersection = rowOrgIds.stream().filter(item -> orgIds.contains(item)).collect(Collectors.toSet());
                if (!intersection.isEmpty()) {
                    addErrorMessage(dataEntities[0], ResManager.loadResFormat(
                            "第%1行和第%2行的任务流出信息（维度成员）不能存在交叉关系，请调整。",
                            "TaskTransformRelationSaveOp_3", "epm-eb-opplugin", row + 1, i + 1));
                    return;
                }
            }

            // The set is stored only after the row passes, so later rows are compared against it;
            // duplicates within one row collapse in the set and raise no error.
            rowOrgIdMap.put(i, orgIds);

        }
    }
}
