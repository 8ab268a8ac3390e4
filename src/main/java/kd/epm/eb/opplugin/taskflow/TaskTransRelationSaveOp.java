/*
 * Operation plug-in for saving a task transfer relation; it only registers
 * TaskTransRelationSaveValidator so that its checks run during the save.
 */
package kd.epm.eb.opplugin.taskflow;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 任务转换关系保存
 */
public class TaskTransRelationSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskTransRelationSaveValidator());
    }


}
