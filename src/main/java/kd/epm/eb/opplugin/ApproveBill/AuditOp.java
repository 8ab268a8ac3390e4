/*
 * Runs the side effects of each approval bill operation: it checks or trims the selected bills
 * before the transaction, changes their state when the transaction ends, and refreshes main
 * approve status after a commit. Before a delete, only bills created by the current user pass,
 * unless the user is a model manager, and bills with report processes underway or completed cancel
 * the delete. A submit flagged fromApprove must still have its report instances referenced by its
 * scheme or task, and must pass the task monitor check for predecessor tasks. The delete check
 * stores process id sets as JSON in the operation option variables, and doDelete reads them back
 * when the transaction ends. Audit, unaudit, submit, reject, delete and unsubmit each update
 * report process states, bill status, history records, central-bill submit records and child bills
 * in their own order.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillWF;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowPublisher;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审批单操作插件
 */
public class AuditOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys used by the switch statements; endOperationTransaction lowercases the
     * incoming key before matching, while beforeExecuteOperationTransaction matches it as given,
     * so these values must stay lowercase.
     */
    private static final String BTN_DELETE = "delete";               // 删除
    private static final String BTN_UNSUBMIT = "unsubmit01";         // 撤销
    private static final String BTN_UNSUBMIT_WF = "unsubmit";        // 驳回
    private static final String BTN_REJECT = "reject";
    private static final String BTN_SUBMIT = "submit";
    private static final String BTN_AUDITPASS = "auditpass";
    private static final String BTN_AUDIT = "audit";
    private static final String BTN_UNAUDIT = "unaudit";

    private static final String CON_BILLSTATUS = "billstatus";
    private static final String CON_BILLNO = "billno";

    private static final Log log = LogFactory.getLog(AuditOp.class);

    /**
     * The same entity number is also written out as a literal in the queries and deletes below, so
     * a change here does not reach them.
     */
    protected String getFormId() {
        return "eb_approvebill";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each added key makes the platform load that field into the data entities; getModel, for
        // example, reads modelid from the first entity, and entryentity.tempid loads the template
        // reference of every entry row.
        super.onPreparePropertys(e);
        // fixMe: 提升校验的性能，只需要加载校验逻辑中需要的字段
        e.getFieldKeys().add("modelid");
        e.getFieldKeys().add("rptprocesstype");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("eborgid");
        e.getFieldKeys().add("dim_period");
        e.getFieldKeys().add("dim_datatype");
        e.getFieldKeys().add("dim_version");
        e.getFieldKeys().add("entryentity.tempid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is built from the variables of this operation call, so it sees the same
        // option values that the before- and end-phase methods read.
        e.addValidator(new ApproveBillValidator(getOption().getVariables()));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        log.info(StringUtils.join(new String[]{"submitReport_endOperationTransaction!",
                e.getOperationKey().toLowerCase()}));

        // Ids come from every data entity of the args, not from a filtered list; a set drops
        // duplicates.
        Set<Long> selBillIds = getSelBillIds(e);
        // Lowercasing lets a key such as AUDIT reach doAudit; keys not listed, such as
        // checkonrejection or reject, do nothing in this phase.
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_AUDITPASS:
            case BTN_AUDIT:
                doAudit(selBillIds);
                break;
            case BTN_UNAUDIT:
                doUnAudit(selBillIds);
                break;
            case BTN_SUBMIT:
                doSubmit(selBillIds);
                break;
            case BTN_UNSUBMIT_WF:
                doReject(selBillIds);
                break;
            case BTN_DELETE:
                doDelete(selBillIds);
                break;
            case BTN_UNSUBMIT:
                doUnsubmit(selBillIds);
                break;
        }
        log.info("submitReport_endOperationTransaction_end");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction has finished, and only audit keys have work here.
        Set<Long> selBillIds = getSelBillIds(e);
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_AUDITPASS:
            case BTN_AUDIT:
                // 更新集团合报主报表状态
                ApproveUtils.getInstance().updateMainApproveStatus(selBillIds);
                break;
        }
    }

    /**
     * Order matters: the history record is written first, then adjustment data and process states
     * are reset to TEMPSAVE before child bills are deleted and the flow message is published last.
     */
    private void doUnAudit(Set<Long> selBillIds) {
        ApproveUtils.getInstance().addHistoryApproveRecord(selBillIds, "unaudit", ResManager.getLocaleString("\u53cd\u5ba1\u6838", "AuditOp_23", "epm-eb-opplugin"));
        // 删除调整方案 过程数据
        DataDecomposeService.getInstance().rejectAdjust(selBillIds);
        // update process status
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());

        //如果强制集中的，取消审核不需要统计审批单中的调整方案
        Set<Long> billIds = new HashSet<>(selBillIds.size());
        // Bills missing from the returned map are neither reset nor added to billIds.
        Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(selBillIds);
        for (Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            ApproveBillInfo billInfo = entry.getValue();

            // The continue keeps central bills out of the split bill type update below.
            if (billInfo.isCentralBill()) {
                // 重置集中记录状态
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
                continue;
            }
            billIds.add(entry.getKey());
        }
        // 删除下级审批单
        delRefChildBills(selBillIds);
        // 更新审批单关联方案状态
        ApproveUtils.getInstance().updateApproveSplitBillType(billIds);
        //红冲单据反审核
        RejectOnReportService.getInstance().discardRefRejectBills(selBillIds);

        // Published only after every state change above has been made.
        TaskFlowPublisher.publishMessageForUnAudit(selBillIds);
    }


    // auditpass and audit operation
    private void doAudit(Set<Long> selBillIds) {
        // Splits the selection by split bill type; with bill 10 of the Reject type and bill 11 of
        // any other type, only bill 11 gets its processes set to COMPLETED while bill 10 goes
        // through the self-audit path.
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> rejectBillIds = new HashSet<>(16);

        QFilter qFilter = new QFilter("id", "in", selBillIds);
        // A plain query is enough because only the id and type are read; equals is called on the
        // constant, so a null type is treated as a normal bill.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,splitbilltype", qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            String billType = approveBill.getString("splitbilltype");

            if (CentralBillType.Reject.getNumber().equals(billType)) {
                // 汇报红冲，自行审核
                rejectBillIds.add(billId);
            } else {
                // 正常集中
                billIds.add(billId);
            }
        }

        // 审核自行红冲
        RejectOnReportService.getInstance().auditSelfRejectBill(rejectBillIds);
        // update process status
        ApproveBillSubmitHelper.getInstance().updateRptProcess(billIds, BgTaskStateEnum.COMPLETED, getOption(), getOperationResult());

        // Bill status and the audit message cover every selected bill, including the Reject-type
        // ones.
        ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds, ApproveBillStatus.AUDIT.getNumber());

        TaskFlowPublisher.publishMessageForAudit(selBillIds);
    }

    // delete operation
    private void doDelete(Set<Long> selBillIds) {
        // delete ReportProcess
        Set<Long> savedProcessIds = getSavedObj("refAllProcessIds", HashSet.class);
        ReportProcessUtil.deleteApproveBill(savedProcessIds);
        //删除批注信息记录
        Set<Long> reportProcessIds = getSavedObj("refProcessIds", HashSet.class);
        // Uses the ids of the reports referenced at submit time, which differ from the full
        // process id set deleted just above.
        ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
        //更新驳回单状态
        ApproveUtils.getInstance().updateRejectBillStatus(selBillIds, reportProcessIds);
        // 删除下级审批单
        delRefChildBills(selBillIds);
        //删除审批意见
        ApproveUtils.getInstance().deleteRejectOpinions(selBillIds);
        //删除红冲关联的红冲单
        RejectOnReportService.getInstance().deleteRefRejectBills(selBillIds);
    }

    /**
     * Returns quietly when the operation has no option or no variables, so nothing is updated in
     * that case.
     */
    private void doSubmit(Set<Long> approveBillIdSet) {
        OperateOption option = getOption();
        if (option == null) {
            return;
        }

        Map<String, String> variables = option.getVariables();
        if (variables == null) {
            return;
        }
        String loopSubmit = variables.get("loopSubmit");
        try {
            // Work is done only when loopSubmit is not the string true; a missing value also takes
            // this branch.
            if (!StringUtils.equals(loopSubmit, "true")) {
                log.info("submit one approveBill.");
                ApproveBillSubmitHelper.getInstance().updateRptProcess(approveBillIdSet, BgTaskStateEnum.UNDERWAY, getOption(), getOperationResult());
                // The status code is passed as a literal here, unlike the other methods, which
                // take it from ApproveBillStatus.
                ApproveBillSubmitHelper.getInstance().updateBillStatus(approveBillIdSet, "B");

                // 重置集中记录状态
                CentralBillRptSubmitHelper.delSubmitRecord(approveBillIdSet);

                ApproveUtils.getInstance().addHistoryApproveRecord(approveBillIdSet, BTN_SUBMIT, ResManager.getLocaleString("\u63d0\u4ea4", "AuditOp_24", "epm-eb-opplugin"));
                //提交审批单后把相关的旧的流程状态关闭或者删除
                EpmThreadPools.CommPools.execute(() -> {
                    ApproveBillServiceHelper.stopWorkFlowForOldBills(approveBillIdSet);
                });
            }
        } catch (Exception ex) {
            log.error(ex);
            // A business exception is rethrown unchanged so its own message reaches the user; any
            // other exception is logged and replaced by a generic localized one.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            throw new KDBizException(ResManager.loadKDString("\u63d0\u4ea4\u5355\u636e\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "AuditOp_01", "epm-eb-opplugin"));
        }

    }

    // unsubmitwf operation
    private void doReject(Set<Long> canDoBills) {
        ApproveUtils.getInstance().addHistoryApproveRecord(canDoBills, BTN_UNSUBMIT_WF, ResManager.getLocaleString("\u9a73\u56de", "AuditOp_25", "epm-eb-opplugin"));
        // 删除调整方案 过程数据
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);
        // update bill status 
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills, ApproveBillStatus.REJECT.getNumber());
        // update process status
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.INCOMPLETE, getOption(), getOperationResult());

        //如果是上报下来的审批单，驳回后总部回填的数据被删除了，需要将主报表的状态改为驳回
        for (Long billId : canDoBills) {
            // Called once per bill with a null second argument; the call order follows the set's
            // iteration order.
            ApproveUtils.getInstance().checkAndRejectMainBill(billId, null);
        }
        log.info("doReject:" + canDoBills);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // The key is not lowercased here, unlike endOperationTransaction.
        switch (e.getOperationKey()) {
            case "checkonrejection":
                checkRejection(e);
                break;
            case BTN_DELETE:
                b4ExeDelete(e);
                break;
            case BTN_SUBMIT:
                // Both checks run only when the caller put fromApprove into the option;
                // checkPreTask returns at once if checkProcessStatus has already cancelled.
                if (getOption().containsVariable("fromApprove")) {
                    checkProcessStatus(e);
                    checkPreTask(e);
                }
                break;
            default:
                break;
        }

    }

    private void checkPreTask(BeforeOperationArgs e) {
        // Skips the monitor check if an earlier step cancelled the operation, so one cancel
        // message is kept.
        if (e.isCancel()) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Uses all data entities of the args, not only the currently valid ones.
        Set<Long> billIds = Arrays.stream(dataEntities).map(r -> r.getLong("id")).collect(Collectors.toSet());
        QFilter taskBillQFilter = new QFilter("id", "in", billIds).and("rptprocesstype", "=", "1");
        // 只有任务单上报审批才走前置任务流程图
        String selectProperties = "modelid,source,billno,rptprocesstype,eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid";
        // Full entities are loaded because checkPreTaskMonitor reads reference ids and entry rows
        // that a flat query would not give as sub-objects.
        DynamicObject[] taskBills = BusinessDataServiceHelper.load("eb_approvebill", selectProperties, taskBillQFilter.toArray());
        if ((taskBills == null || taskBills.length == 0)) {
            return;
        }
        for (DynamicObject object : taskBills) {
            // Stops at the first bill that fails, so the cancel message names exactly one bill.
            if (checkPreTaskMonitor(e, object)) {
                return;
            }
        }
    }

    /**
     * Looks for task process rows of the same org, templates, period, version, data type and task
     * package; if any exist, their task ids go to the task monitor check, and a non-empty result
     * cancels the operation with the bill number and that text, returning true.
     */
    private boolean checkPreTaskMonitor(BeforeOperationArgs e, DynamicObject object) {
        Long ebOrgId = object.getLong("eborgid.id");
        // The source reference id is used as the task package id, since checkPreTask loads only
        // bills whose rptprocesstype is 1.
        Long taskPackageId = object.getLong("source_id");
        Set<Long> templateIds = object.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("tempid.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("org", "=", ebOrgId);
        qFilter.and("template", "in", templateIds);
        // An in condition with one value acts as an equality test.
        qFilter.and("task.tasklist.year", "in", object.getLong("dim_period.id"));
        qFilter.and("task.tasklist.version", "in", object.getLong("dim_version.id"));
        qFilter.and("task.tasklist.datatype", "in", object.getLong("dim_datatype.id"));
        qFilter.and("task.tasklist", "=", taskPackageId);
        DynamicObjectCollection taskProcess = QueryServiceHelper.query("eb_taskprocess", "task", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(taskProcess)) {
            Long orgViewId = BgTaskDeployListService.getInstance().getTaskListOrgViewId(taskPackageId);
            Set<Long> subTaskIds = taskProcess.stream().map(r -> r.getLong("task")).collect(Collectors.toSet());
            String checkInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(object.getLong("modelid_id"), subTaskIds, ReportOperationEnum.SUBMIT, ebOrgId, orgViewId);
            if (StringUtils.isNotEmpty(checkInfo)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadResFormat("\u63d0\u4ea4\u5355\u636e\u201c%1\u201d\u5931\u8d25\uff0c%2", "AuditOp_03", "epm-eb-opplugin", object.getString("billno"), checkInfo));
                return true;
            }
        }
        return false;
    }

    /**
     * 检查报表实例是否存在
     *
     * @param e
     */
    private void checkProcessStatus(BeforeOperationArgs e) {

        // Ids come from the valid extended entities, so bills already removed by validation are
        // not checked.
        Set<Long> selBillIds = getSelBillIds(e);
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        Map<Long, Set<Long>> approveBillWithProcessIdMap = new HashMap<>(16);
        // Queries one bill at a time so each bill keeps its own set of process ids; bills with no
        // referenced process are left out of the map.
        for (Long selBillId : selBillIds) {
            Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(Collections.singleton(selBillId));
            if (!approveRefReportProcessInfo.isEmpty()) {
                approveBillWithProcessIdMap.put(selBillId, approveRefReportProcessInfo.keySet());
            }
        }
        // Cancel is set here, but the method goes on, so the per-bill error entries below are
        // still added.
        if (approveBillWithProcessIdMap.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u5f15\u7528\u7684\u62a5\u8868\u5b9e\u4f8b\u5df2\u4e0d\u5b58\u5728\uff0c\u4e0d\u53ef\u63d0\u4ea4", "AuditOp_18", "epm-eb-opplugin"));
        }
        QFilter qFilter = new QFilter("id", "in", approveBillWithProcessIdMap.keySet());
        String fields = "id,source.id,modelid.id";
        DynamicObjectCollection approveBillSource = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{qFilter});
        Map<Long, Long> approveBySourceMap = new HashMap<>(approveBillSource.size());
        for (DynamicObject dynamicObject : approveBillSource) {
            approveBySourceMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("source.id"));
        }
        //查询审批单来源
        QFilter sourceFilter = new QFilter("id", "in", approveBySourceMap.values());
        // The same source ids are looked up as both schemes and task lists to find which kind each
        // source is.
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "id", sourceFilter.toArray());
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id", sourceFilter.toArray());
        Set<Long> hasProcessApproveSet = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Returns before the valid entity list is trimmed when the args have no data entities.
        if (dataEntities.length < 1) return;
        // The model of the first entity is used for every bill in the selection.
        long model = getModel(dataEntities[0]);
        for (Map.Entry<Long, Set<Long>> entry : approveBillWithProcessIdMap.entrySet()) {
            Long sourceId = approveBySourceMap.get(entry.getKey());
            // 校验来源方案或任务是否仍引用这些报表实例
            ProcessTypeEnum processTypeEnum = null;
            // If a source is found in both caches, REPORT wins because it is checked second; if
            // found in neither, a null type is passed on.
            if (!taskList.isEmpty() && taskList.containsKey(sourceId)) {
                processTypeEnum = ProcessTypeEnum.TASK;
            }
            if (!scheme.isEmpty() && scheme.containsKey(sourceId)) {
                processTypeEnum = ProcessTypeEnum.REPORT;
            }
            boolean hasProcessQuote = ReportProcessQuoteService.getInstance().checkSchemeOrTaskHasProcessQuote(entry.getValue(), processTypeEnum, model, sourceId);
            if (hasProcessQuote) {
                hasProcessApproveSet.add(entry.getKey());
            }
        }
        if (CollectionUtils.isEmpty(hasProcessApproveSet)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u5f15\u7528\u7684\u62a5\u8868\u5b9e\u4f8b\u5df2\u4e0d\u5b58\u5728\uff0c\u4e0d\u53ef\u63d0\u4ea4", "AuditOp_18", "epm-eb-opplugin"));
        }
        //过滤掉引用实例已不存在的单据
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(validExtDataEntities.size());
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            if (hasProcessApproveSet.contains(validExtDataEntity.getBillPkId())) {
                passEntity.add(validExtDataEntity);
            } else {
                String message = ResManager.loadKDString("\u6240\u9009\u5355\u636e\u5f15\u7528\u7684\u62a5\u8868\u5b9e\u4f8b\u5df2\u4e0d\u5b58\u5728\uff0c\u4e0d\u53ef\u63d0\u4ea4", "AuditOp_18", "epm-eb-opplugin");
                String title = ResManager.loadKDString("\u5f15\u7528\u5b9e\u4f8b\u6821\u9a8c", "AuditOp_19", "epm-eb-opplugin");
                addErrMessage(validExtDataEntity, message, title);
            }
        }
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);

    }

    /**
     * Returns 0 when the entity or its modelid reference is null, otherwise the referenced model
     * id.
     */
    private long getModel(DynamicObject dataEntity) {
        Long modelId = 0L;
        if (dataEntity == null) return modelId;
        // getModelId
        DynamicObject modelid = dataEntity.getDynamicObject("modelid");
        if (modelid == null) return modelId;
        return modelid.getLong("id");
    }

    private void b4ExeDelete(BeforeOperationArgs e) {
        Set<Long> selBillIds = getSelBillIds(e);
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length < 1) return;
        // The model of the first entity decides the manager check for the whole selection.
        long model = getModel(dataEntities[0]);
        // currentUser
        Long userId = UserUtils.getUserId();
        // modelManage
        boolean modelManager = ModelServiceHelper.isModelManager(model);
        //查询审批单创建人
        Map<Long, Long> approveAndCreateMap = ApproveUtils.getInstance().queryApproveBillCreateId(selBillIds);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(16);
        // Each failing entity gets its own error entry through delivaryCreateValidate and is
        // dropped from the valid list.
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            if (delivaryCreateValidate(dataEntity, approveAndCreateMap, userId, modelManager, e)) {
                passEntity.add(dataEntity);
            }
        }
        // Cancels only when no entity passes; a partly passing selection goes on with the passing
        // bills.
        if (CollectionUtils.isEmpty(passEntity)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("\u4ec5\u521b\u5efa\u4eba\u548c\u4f53\u7cfb\u7ba1\u7406\u5458\u53ef\u4ee5\u5220\u9664\u5355\u636e\u3002", "AuditOp_16", "epm-eb-opplugin"));
        }
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);
        // Ids are read again from the trimmed list so later steps see only the bills that passed.
        selBillIds = getSelBillIds(e);
        Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(selBillIds);
        deleteValidate(e, approveReportProcessIds);
        // When deleteValidate cancels, nothing is saved into the option, so doDelete would read
        // empty sets.
        if (e.isCancel()) {
            return;
        }
        // 重置关联的过程；方便后面删除
        saveRefObject(approveReportProcessIds, "refAllProcessIds");
        // 保存相关提交时关联表单。方便后面更新状态
        Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(selBillIds);
        saveRefObject(reportProcessIds, "refProcessIds");

        //查询单据编号
        QFilter qFilter = new QFilter("id", "in", selBillIds);
        // The history record is written here, before the transaction, while the bill rows can
        // still be queried.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid, orgviewid, splitbilltype", new QFilter[]{qFilter});
        ApproveUtils.getInstance().addHistoryApproveRecordWithoutRefer(selBillIds, query, "delete", ResManager.getLocaleString("\u5220\u9664", "AuditOp_26", "epm-eb-opplugin"));
    }

    /**
     * A model manager passes every bill; otherwise the bill's creator from the map must equal the
     * current user, and a failing bill gets an error entry and returns false.
     */
    private boolean delivaryCreateValidate(ExtendedDataEntity dataEntity, Map<Long, Long> approveAndCreateMap, Long currentUser, boolean modelManage, BeforeOperationArgs e) {
        // modelManage
        if (modelManage) return true;
        // approveCreate
        Long approveCreate = approveAndCreateMap.get(IDUtils.toLong(dataEntity.getBillPkId()));
        if (approveCreate.equals(currentUser)) return true;
        String message = ResManager.loadKDString("\u4ec5\u521b\u5efa\u4eba\u548c\u4f53\u7cfb\u7ba1\u7406\u5458\u53ef\u4ee5\u5220\u9664\u5355\u636e\u3002", "AuditOp_16", "epm-eb-opplugin");
        String title = ResManager.loadKDString("\u521b\u5efa\u4eba\u68c0\u67e5", "AuditOp_17", "epm-eb-opplugin");
        addErrMessage(dataEntity, message, title);
        return false;
    }

    /**
     * Builds an error entry for the bill's primary key and data index with row index 0 and level
     * Error, and adds it to the operation result so the user sees why that bill was skipped.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg, String title) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;

        ValidationErrorInfo errInfo = new ValidationErrorInfo("",
                pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample",
                title,
                errMsg,
                errorLevel);
        operationResult.addErrorInfo(errInfo);
    }

    /**
     * 保存引用的对象，方便后面使用
     *
     * @param object
     * @param variableKey
     */
    private void saveRefObject(Object object, String variableKey) {
        // The value is stored as a JSON string under the given key in the option of this operation
        // call.
        getOption().setVariableValue(variableKey, SerializationUtils.toJsonString(object));
    }

    /**
     * A missing or empty variable yields a new instance of valueType, so callers never get null;
     * otherwise the JSON is read back as that type through an unchecked cast.
     */
    private <T> T getSavedObj(String variableKey, Class<?> valueType) {
        String refProcessIds = getOption().getVariableValue(variableKey, "");
        if (StringUtils.isEmpty(refProcessIds))
            return (T) TypesContainer.createInstance(valueType);
        else
            return (T) SerializationUtils.fromJsonString(refProcessIds, valueType);
    }

    /**
     * 校验删除的审批单的状态
     * 判断是否已经有关联的汇报单实例
     * 并且汇报单实例是 已进行或者已完成
     *
     * @param e
     * @param approveReportProcessIds
     */
    private void deleteValidate(BeforeOperationArgs e, Set<Long> approveReportProcessIds) {
        // Collects the ids and bill numbers of the valid entities, then cancels when any linked
        // report process has status UNDERWAY or COMPLETED.
        List<ExtendedDataEntity> dynamicObjects = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(dynamicObjects)) return;
        // 关联的审批单
        Set<Long> approvebillIds = new HashSet<>(16);
        Map<Long, String> approvebillNames = new HashMap<>(16);
        for (ExtendedDataEntity dynamicObject : dynamicObjects) {
            approvebillIds.add(IDUtils.toLong(dynamicObject.getBillPkId()));
            approvebillNames.put(IDUtils.toLong(dynamicObject.getBillPkId()), dynamicObject.getBillNo());
        }
        if (CollectionUtils.isNotEmpty(approvebillIds)) {

            // Without linked process ids there is nothing to check, so the delete goes on.
            if (CollectionUtils.isEmpty(approveReportProcessIds)) return;
            QFilter qFilter = new QFilter("id", "in", approveReportProcessIds);
            DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess",
                    "status,approvebill", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(reportProcess)) {
                StringBuilder sb = new StringBuilder();
                Set<Long> errApprovebillIds = new HashSet<>(16);
                for (DynamicObject process : reportProcess) {
                    if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), process.getString("status"))
                            || StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), process.getString("status"))) {
                        e.setCancel(true);
                        // add returns false for a bill already seen, so each bill number appears
                        // once even when it has several blocking processes.
                        if (errApprovebillIds.add(process.getLong("approvebill"))) {
                            sb.append(approvebillNames.get(process.getLong("approvebill"))).append("\uff0c");
                        }

                    }

                }
                // Drops the trailing separator: bill numbers A and B build A, separator, B,
                // separator, and the message gets A, separator, B.
                if (StringUtils.isNotEmpty(sb.toString())) {
                    e.setCancelMessage(ResManager.loadResFormat("\u5ba1\u6279\u5355\u201c%1\u201d\uff0c\u5b58\u5728\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6279\u7684\u62a5\u8868\uff0c\u8bf7\u68c0\u67e5\u3002", "AuditOp_15", "epm-eb-opplugin"
                            , sb.toString().subSequence(0, sb.length() - 1)
                    ));
                }
            }


        }
    }

    /**
     * Wraps each data entity with its position as both indexes and lets the validator report
     * through the one-element array; a true result cancels with the message written there.
     */
    private void checkRejection(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(dynamicObjects[i], i, i);
        }
        String[] errMsg = new String[1];
        Boolean flag = new ApproveBillValidator().checkBillsValid(dataEntities, null, errMsg);
        if (flag) {
            e.setCancel(true);
            e.setCancelMessage(errMsg[0]);
        }
    }

    // doUnsubmit operation
    private void doUnsubmit(Set<Long> canDoBills) {
        // Variables are read before any change, and the deletion branch below depends on them.
        Map<String, String> variables = getOption().getVariables();
        ApproveUtils.getInstance().addHistoryApproveRecord(canDoBills, BTN_UNSUBMIT, ResManager.getLocaleString("\u64a4\u9500", "AuditOp_28", "epm-eb-opplugin"));
        // 删除调整方案 过程数据
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);

        // update process status
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());
        // The bills themselves are deleted only when variables exist and checkCanDeleteApproveBill
        // agrees; otherwise just the space and org relations are removed.
        if (variables != null && variables.size() > 0 && checkCanDeleteApproveBill(variables, canDoBills)) {
            // Both id sets are read before the bills are deleted on the following line.
            Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(canDoBills);
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(canDoBills);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), canDoBills.toArray());
            ReportProcessUtil.deleteApproveBill(approveReportProcessIds);
            ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
            ApproveUtils.getInstance().updateRejectBillStatus(canDoBills, reportProcessIds);
            //删除红冲关联的红冲单
            RejectOnReportService.getInstance().deleteRefRejectBills(canDoBills);
        } else {
            // 删除空间和机构关系
            ApproveUtils.getInstance().deleteRelBailOrg(canDoBills);
        }

        //如果是集中单据，撤销以后重置集中记录状态
        Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(canDoBills);
        for (Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            ApproveBillInfo billInfo = entry.getValue();

            if (billInfo.isCentralBill()) {
                // 重置集中记录状态
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
            }
        }

        // Child bills are removed last, after the parent bills are handled.
        delRefChildBills(canDoBills);
    }

    /**
     * 判定是否可以删除审批单，如果是从报表提交带过来的 并且只有这么一条记录 可以删除
     *
     * @param variables
     * @param canDoBills
     * @return
     */
    private boolean checkCanDeleteApproveBill(Map<String, String> variables, Set<Long> canDoBills) {
        // Needs a fromreport variable whose value is the string fromreport, and no approve record
        // for the first element of the set's array; that one bill decides the result for the whole
        // set.
        boolean containsKey = variables.containsKey("fromreport");
        return containsKey && "fromreport".equals(getOption().getVariableValue("fromreport")) && !new ApproveBillWF().hasApproveRecord(IDUtils.toLong(canDoBills.toArray()[0]));
    }


    /**
     * The before-phase version reads the valid extended entities, already trimmed by validation,
     * while the end and after versions read the id field of every data entity.
     */
    private Set<Long> getSelBillIds(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.size());
        if (CollectionUtils.isNotEmpty(dataEntities)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long billId = IDUtils.toLong(dataEntity.getBillPkId());
                returns.add(billId);
            }
        }
        return returns;
    }

    private Set<Long> getSelBillIds(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    private Set<Long> getSelBillIds(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    protected void updateBillStatus(Set<Long> fids, String status) {
        ApproveBillSubmitHelper.getInstance().updateBillStatus(fids, status);
    }

    /**
     * 删除下级审批单
     *
     * @param billIds
     */
    private void delRefChildBills(Set<Long> billIds) {
        // Does nothing when the bills have no child bills; otherwise reject bill status is updated
        // from the parents' referenced process ids, and the children's flows are stopped before
        // the children are deleted.
        Set<Long> subApproveBillIdLists = ApproveBillHelper.getSubApproveBillIdLists(billIds);
        if (subApproveBillIdLists.size() > 0) {
            // 恢复下级单据引用的汇报提交
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(billIds);
            // 更新驳回单的状态
            ApproveUtils.getInstance().updateRejectBillStatus(billIds, reportProcessIds);
            // 结束下级单据的流程
            ApproveUtils.getInstance().stopBillFlowInstance(subApproveBillIdLists);
            // 删除下级单据
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), subApproveBillIdLists.toArray());
        }
    }

}
