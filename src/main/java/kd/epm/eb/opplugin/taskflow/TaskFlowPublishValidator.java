/*
 * Validator registered by TaskFlowPublishOp; validate reads the first entity of the batch and
 * calls checkTransRelationInfo, which gives an error for every line between two task nodes without a
 * transfer relation.
 */
package kd.epm.eb.opplugin.taskflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;

/**
 * 任务流程发布校验器
 */
public class TaskFlowPublishValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        checkTransRelationInfo(dataEntity);

    }

    /**
     * 校验转换关系信息完整性
     */
    private void checkTransRelationInfo(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection lineEntry = dataEntity.getDataEntity().getDynamicObjectCollection("lineentry");
        for (int i = 0; i < lineEntry.size(); i++) {
            DynamicObject line = lineEntry.get(i);
            // 开始节点流出、流入结束节点的流向无需转换关系
            if (line.get("transrelation") == null && !TaskFlowServiceHelper.START_NODE.equals(line.getString("sourcenodenum"))
                    && !TaskFlowServiceHelper.END_NODE.equals(line.getString("targetnodenum"))) {
                addErrorMessage(dataEntity, ResManager.loadResFormat("第%1行流向未设置任务转换关系，请检查。",
                        "TaskFlowPublishValidator_1", "epm-eb-opplugin", i + 1));
            }
        }
    }

}
