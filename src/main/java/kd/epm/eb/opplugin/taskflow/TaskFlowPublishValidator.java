/*
 * Validator registered by TaskFlowPublishOp; validate reads the first entity of the batch and
 * calls checkTransRelationInfo, whose body adds no error messages.
 */
package kd.epm.eb.opplugin.taskflow;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 任务流程发布校验器
 */
public class TaskFlowPublishValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        checkTransRelationInfo();

    }

    /**
     * 校验转换关系信息完整性
     */
    private void checkTransRelationInfo() {

    }

}
