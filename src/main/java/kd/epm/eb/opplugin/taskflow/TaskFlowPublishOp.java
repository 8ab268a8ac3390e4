/*
 * Operation plug-in for publishing a task flow: it registers TaskFlowPublishValidator for the
 * publish operation, and its before and after transaction hooks take no action.
 */
package kd.epm.eb.opplugin.taskflow;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 任务流程发布
 */
public class TaskFlowPublishOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskFlowPublishValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }


}
