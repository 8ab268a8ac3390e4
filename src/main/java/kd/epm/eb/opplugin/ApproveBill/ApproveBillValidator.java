/*
 * Validates approval-bill operations (submit, unsubmit, unsubmit01, unaudit, delete) before they
 * run, attaching error messages to the bills that may not proceed. validate lower-cases the
 * operate key and sends matching keys to doValidate, which always runs the shared status check
 * checkBillsValid first and then one key-specific check. checkBillsValid loads each selected
 * bill's dimension info keyed by bill number and asks a CommitCheck whether the bill may take the
 * operation. Bills with no error from that check or from earlier validators go on to a cross-check
 * step, which acts only for submit launched from the approval list. Options given to the
 * constructor are copied into cusParams, and only the fromapprove flag is read from them.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillValidator extends AbstractValidator {


    /**
     * Caller-supplied options. Only the "fromapprove" entry is read, and only the exact string
     * "true" turns on the cross-check during submit.
     */
    private Map<String, String> cusParams = new HashMap<>(16);

    public ApproveBillValidator() {
    }

    /**
     * 构造方法
     *
     * @param cusParams 外部传入参数
     */
    public ApproveBillValidator(Map<String, String> cusParams) {
        // A null map leaves the options empty. putAll copies the entries, so later changes to the
        // caller's map do not reach this validator.
        if (cusParams != null) {
            this.cusParams.putAll(cusParams);
        }
    }

    @Override
    public void validate() {
        // The key is lower-cased, so for example "Submit" and "submit" take the same branch.
        String key = this.getOperateKey().toLowerCase(Locale.getDefault());
        switch (key) {
            case "unsubmit01":
            case "unsubmit":
            case "unaudit":
            case "submit":
            case "delete":
                doValidate(key);
                break;
            // Any other operation passes this validator without checks.
            default:
                break;
        }
    }

    /**
     * 特殊校验
     *
     * @param key 操作编码
     */
    private void doValidate(String key) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //校验是否可以进行该操作
        checkBillsValid(dataEntities, key, null);
        // The key-specific checks run after the generic one, so one bill can collect messages from
        // both.
        if ("unsubmit01".equals(key)) {
            //撤销校验后置任务状态
            unsubmitValidate();
        } else if ("unaudit".equals(key)) {
            //反审核校验后置任务状态
            unauditValidate();
        } else if ("delete".equals(key)) {
            //删除校验
            deleteValidate();
        }
    }

    /**
     * 检查一组单据是否可以进行操作.
     *
     * @param dataEntities 单据
     * @param key          该组单据的校验
     * @param errorMsg     错误信息,长度为1时错误写入其中而不添加到校验结果
     * @return 校验是否有错误, true表示有错误
     */
    public boolean checkBillsValid(ExtendedDataEntity[] dataEntities, String key, String[] errorMsg) {
        // Becomes true once any bill fails here or in the cross-check, and it is the method's
        // return value.
        boolean flag = false;
        //获取所选单据相关维度字段信息
        Map<String, ApproveBillSubMitDim> subMitDims = getSubMitDimsByBills(dataEntities);
        // When none of the selected bills can be loaded, the method reports no error and the
        // cross-check is skipped as well.
        if (subMitDims == null || subMitDims.size() == 0) {
            return false;
        }
        List<ExtendedDataEntity> noErrorObjs = new ArrayList<>(16);
        CommitCheck checkObj = new CommitCheck();
        Set<Object> errorIds = new HashSet<>(16);
        ValidateContext validateContext = this.getValidateContext();
        if (validateContext != null && validateContext.getValidateResults() != null) {
            // Bills already failed by earlier validators are still checked below, but they are
            // kept out of noErrorObjs so they are not cross-checked.
            errorIds.addAll(validateContext.getValidateResults().getErrorPkIds());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity == null) {
                continue;
            }
            String billNo = dataEntity.getBillNo();
            // Falls back to the "billno" field. When neither source gives a number found in
            // subMitDims, canUndo receives null and reports no error.
            if (StringUtils.isEmpty(billNo)) {
                billNo = dataEntity.getDataEntity() != null ? dataEntity.getDataEntity().getString("billno") : "";
            }
            //单据校验
            OperationResult result = canUndo(subMitDims.get(billNo), (Long) dataEntity.getBillPkId(), checkObj, key);
            if (result != null && !result.getAllErrorInfo().isEmpty()) {
                String allErrorInfo = result.getAllErrorInfo().toString();
                // Strips the list brackets from the joined messages, so "[a, b]" becomes "a, b".
                // Brackets inside the messages themselves are removed too.
                String errMsg = allErrorInfo.replace("[", "").replace("]", "");
                // With a one-slot array the message is written there instead of the result. Each
                // failing bill overwrites the slot, so only the last failing bill's message
                // remains.
                if (errorMsg != null && errorMsg.length == 1) {
                    errorMsg[0] = errMsg;
                } else {
                    addErrorMessage(dataEntity, errMsg);
                }
                flag = true;
            } else if (!errorIds.contains(dataEntity.getBillPkId())) {
                noErrorObjs.add(dataEntity);
            }
        }
        // The cross-check can only turn the flag from false to true, never back.
        flag = checkExamine4Submit(flag, noErrorObjs, subMitDims);
        return flag;
    }

    /**
     * 提交时如果从审批单列表提交，那么需要考虑勾稽校验的情况。
     */
    private boolean checkExamine4Submit(boolean flag, List<ExtendedDataEntity> checkObjs, Map<String, ApproveBillSubMitDim> subMitDims) {
        // All four conditions must hold; otherwise the incoming flag is returned unchanged.
        if (isSubmit() && isFromApproveList() && checkObjs.size() > 0 && subMitDims.size() > 0) {
            Map<Long, ApproveBillSubMitDim> subMitDimsByBillId = new HashMap<>(checkObjs.size());
            List<DynamicObject> billObjs = new ArrayList<>(checkObjs.size());
            Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(checkObjs.size());
            // 封装校验勾稽数据
            checkObjs.forEach(entity -> {
                Long billId = (Long) entity.getBillPkId();
                ApproveBillSubMitDim subMitDim = subMitDims.get(entity.getDataEntity().getString("billno"));
                // Only bills whose number was loaded into subMitDims take part. The other three
                // collections stay aligned by bill id.
                if (subMitDim != null) {
                    subMitDimsByBillId.put(billId, subMitDim);
                    billObjs.add(entity.getDataEntity());
                    dataEntityMap.put((Long) entity.getBillPkId(), entity);
                }
            });
            //获取单据——流程ID映射
            Map<Long, List<Long>> reportProcessIdsByBill = ApproveUtils.getInstance().getReportProcessIdsByBill(subMitDimsByBillId);

            // 调用核对服务进行批量校验
            List<ExamineCheckReport> examineCheckReports = ApproveBillSubmitHelper.getInstance().batCheckExamine(billObjs, reportProcessIdsByBill);
            // 校验结果处理
            Set<Long> errorBills = new HashSet<>(16);
            Map<Long, List<String>> checkResult = new HashMap<>(16);
            for (ExamineCheckReport report : examineCheckReports) {
                Long approveBillId = report.getApproveBillId();
                ExamineCheckResultEnum examineCheckResultEnum = report.getExamineCheckResultEnum();
                // Each of the four not-passed results adds its description to the bill's list.
                // NoPassIgnore alone only produces a reminder, while any of the other three makes
                // the bill an error. For example, a bill with NoPassIgnore and NoPass gets both
                // descriptions in one message, and that message is reported as an error.
                if (examineCheckResultEnum == ExamineCheckResultEnum.NoPassIgnore
                        || examineCheckResultEnum == ExamineCheckResultEnum.NoPassCanAnnotation
                        || examineCheckResultEnum == ExamineCheckResultEnum.NoPass
                        || examineCheckResultEnum == ExamineCheckResultEnum.OverRange) {
                    checkResult.computeIfAbsent(approveBillId, key -> new ArrayList<>(16)).add(examineCheckResultEnum.getDescription().loadKDString());
                    if (examineCheckResultEnum != ExamineCheckResultEnum.NoPassIgnore) {
                        errorBills.add(approveBillId);
                    }
                }
            }
            List<String> remindMes = new ArrayList<>(16);
            checkResult.forEach((billId, errorInfo) -> {
                ExtendedDataEntity extendedData = dataEntityMap.get(billId);
                if (extendedData != null) {
                    String billNumber = extendedData.getDataEntity().getString("billno");
                    // One combined message per bill, with the bill number and the list's toString,
                    // e.g. "[desc1, desc2]".
                    String errorMes = ResManager.loadResFormat("单据[%1]勾稽检查%2", "ApproveBillValidator_1", "epm-eb-opplugin", billNumber, errorInfo.toString());
                    if (errorBills.contains(billId)) {
                        addErrorMessage(extendedData, errorMes);
                    } else {
                        remindMes.add(errorMes);
                    }
                }
            });
            if (remindMes.size() > 0) {
                // Reminders that do not block the submit are handed on as a JSON list in the
                // option variable "remindMes". The variable is set only when at least one reminder
                // exists.
                getOption().setVariableValue("remindMes", SerializationUtils.toJsonString(remindMes));
            }
            flag = flag || !errorBills.isEmpty();
        }
        return flag;
    }

    /**
     * 是否提交操作
     *
     * @return 结果
     */
    private boolean isSubmit() {
        if (this.getOperateKey() == null) {
            return false;
        }
        String key = this.getOperateKey().toLowerCase(Locale.getDefault());
        return "submit".equals(key);
    }

    /**
     * 是否从审批录入列表发起
     *
     * @return 结果
     */
    private boolean isFromApproveList() {
        return "true".equals(cusParams.get("fromapprove"));
    }

    /**
     * 获取所选单据的ID
     *
     * @return 单据ID
     */
    private Set<Long> getSelBillIds(ExtendedDataEntity[] dataEntities) {
        // Ids are parsed from the key's string form, so a non-numeric key throws
        // NumberFormatException. An empty array gives an empty set.
        Set<Long> returns = new HashSet<>(dataEntities.length * 2 + 1);
        if (dataEntities.length > 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long billId = Long.valueOf(dataEntity.getBillPkId().toString());
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 获取所选单据中相关维度字段信息
     *
     * @return 单据编号与维度信息的映射，无单据时为null
     */
    private Map<String, ApproveBillSubMitDim> getSubMitDimsByBills(ExtendedDataEntity[] dataEntities) {
        ApproveBillQuery queryObject = ApproveBillQuery.getInstance();
        // Bills are looked up again by id so that dimension info comes from stored data rather
        // than the passed entities.
        DynamicObject[] billInfos = queryObject.queryBillInfsByIds(getSelBillIds(dataEntities));
        if (billInfos == null || billInfos.length == 0) {
            // Returning null rather than an empty map is handled by checkBillsValid, which treats
            // both as "nothing to check".
            return null;
        }
        Map<String, ApproveBillSubMitDim> returns = new HashMap<>(billInfos.length);
        for (DynamicObject billInfo : billInfos) {
            // Keyed by bill number, so two loaded bills with the same number keep only the later
            // one's dimensions.
            returns.put(billInfo.getString("billno"), queryObject.getApproveBillSubMitDim(billInfo));
        }
        return returns;
    }


    /**
     * 判断单据是否可撤回/可提交/可反审核
     *
     * @param subMitDim
     * @param billId
     * @param checkObj
     * @param key
     * @return 结果
     */
    private OperationResult canUndo(ApproveBillSubMitDim subMitDim, Long billId, CommitCheck checkObj, String key) {
        // A missing dimension record yields an empty result, which callers treat as a pass.
        OperationResult opResult = new OperationResult();
        if (subMitDim == null) {
            return opResult;
        }
        checkObj.canBillDoOperate(subMitDim, billId, opResult, key);
        return opResult;
    }

    /**
     * Runs three checks for unsubmit01. For each bill it looks for unfinished reject processes and
     * for decompose adjustments that block the undo. It then asks the workflow service in one
     * batch which bills cannot be withdrawn.
     */
    private void unsubmitValidate() {
        Set<Long> pkIds = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());
            pkIds.add(approveBillId);
            // 检查是否有未处理完成的来源于填报的驳回业务流程
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(approveBillId));
            Set<String> notAllDealProcesses = ApproveUtils.getInstance().getNotAllDealProcesses(reportProcessIds, Collections.singleton(approveBillId));
            if (notAllDealProcesses.size() != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("撤销失败，当前单据存在如下未处理完成的驳回报表：\r\n%s", "AuditOp_05", "epm-eb-opplugin", String.join("\r\n", notAllDealProcesses)));
            }

            // 调整参数不允许撤销时，已被审批调整的单据不能撤销
            Long modelId = dataEntity.getDataEntity().getLong("modelid.id");
            AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
            // The adjustment check applies only when the model's adjust parameter forbids
            // unsubmit.
            if (!adjustParam.isCanunsubmit()) {
                Map<Object, DynamicObject> addjustDatas = BusinessDataServiceHelper.loadFromCache("eb_decomposeadjust", "eb_decomposeadjustsub.approvebill", QFBuilder.newQFilter().add("model", "=", modelId).add("eb_decomposeadjustsub.approvebill", "=", approveBillId).toArray());
                if (!addjustDatas.isEmpty()) {
                    // The message names the first entry's template, or the bill number when the
                    // bill has no entries.
                    String tmpName = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").size() > 0
                            ? dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("tempid.name")
                            : dataEntity.getDataEntity().getString("billno");
                    this.addMessage(dataEntity, "", ResManager.loadResFormat("以下报表【%1】已被审批调整，撤销失败。", "ApproveBillValidator_2"
                            , "epm-eb-opplugin", tmpName), ErrorLevel.Error);
                }
            }
        }

        // 检查是否存在正在流转的流程
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
        // Only the "notWithdrawCause" list of the returned map is used here.
        Map<String, List<String>> notInProcessAndWfCanUnSubmit = WorkflowServiceHelper.canWithdraw(approveBills);

        List<String> causes = notInProcessAndWfCanUnSubmit.get("notWithdrawCause");
        Map<String, String> notWithdrawCause = new HashMap<>(16);
        if (causes != null) {
            for (String cause : causes) {
                // An entry like "123_reason" becomes key "123" and tip "reason". A cause that
                // itself contains "_" splits into more than two parts and is dropped.
                String[] arr = cause.split("_");
                // 只处理“单据ID_原因”格式的数据
                if (arr.length == 2) {
                    notWithdrawCause.put(arr[0], arr[1]);
                }
            }
        }
        if (!notWithdrawCause.isEmpty()) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object pkValue = dataEntity.getBillPkId();
                // Tips are matched by the string form of each bill's primary key.
                String tip = notWithdrawCause.get(pkValue.toString());

                if (tip != null) {
                    addMessage(dataEntity, "", tip, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Runs for unaudit. A bill fails when reject bills block its unaudit, and separately when its
     * follow-up tasks are running or done. In the second case the message lists the task processes
     * involved.
     */
    private void unauditValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());
            // 是否存在反审核的驳回单据
            Set<String> rejectBillNos = RejectOnReportService.getInstance().getRejectBillNos(Collections.singleton(approveBillId));
            if (CollectionUtils.isNotEmpty(rejectBillNos)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，驳回审批单不允许反审核，单据如下：\r\n%s", "AuditOp_04", "epm-eb-opplugin", String.join("\r\n", rejectBillNos)));
            }
            // 当前单据是否存在可反审核的后置任务
            boolean canUnaudit = TaskFlowServiceHelper.canUnaudit(approveBillId);
            if (!canUnaudit) {
                // 报错信息:以下任务的后置任务正在进行或已完成，不允许反审核
                // 后置任务信息
                DynamicObject approveBill = dataEntity.getDataEntity();
                // The bill's "source_id" is used as the task-list id to find its task processes.
                Long taskPackId = approveBill.getLong("source_id");
                Long orgId = approveBill.getLong("eborgid.id");
                DynamicObjectCollection tempList = approveBill.getDynamicObjectCollection("entryentity");
                Set<Long> tempIds = new HashSet<>(tempList.size());
                for (DynamicObject temp : tempList) {
                    tempIds.add(temp.getLong("tempid.id"));
                }
                // Task processes are narrowed to this task list, the bill's organization and the
                // templates of the bill's entries.
                QFilter taskProcessFilter = new QFilter("task.tasklist.id", "=", taskPackId);
                taskProcessFilter.and("org", "=", orgId);
                taskProcessFilter.and("template", "in", tempIds);
                DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess", "id,org.name,task.name", taskProcessFilter.toArray());
                StringBuilder tips = new StringBuilder();
                tips.append(ResManager.loadKDString("反审核失败：以下任务的后置任务正在进行或已完成，请检查后置任务的状态。", "AuditOp_21", "epm-eb-opplugin"))
                        .append("\r\n");
                for (int i = 0; i < taskProcessList.size(); i++) {
                    DynamicObject taskProcess = taskProcessList.get(i);
                    String orgName = taskProcess.getString("org.name");
                    String taskName = taskProcess.getString("task.name");
                    // Processes are numbered from 1 in query order, each followed by "\n\r".
                    tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "AuditOp_22", "epm-eb-opplugin", i + 1, orgName, taskName));
                    tips.append("\n\r");
                }
                addErrorMessage(dataEntity, tips.toString());
            }
        }
    }

    /**
     * Runs for delete. It blocks removing any bill for which reject bills are found, and lists
     * their numbers.
     */
    private void deleteValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());
            // 是否存在驳回单据
            Set<String> rejectBillNos = RejectOnReportService.getInstance().getRejectBillNos(Collections.singleton(approveBillId));
            if (CollectionUtils.isNotEmpty(rejectBillNos)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，驳回审批单不允许删除，单据如下：\r\n%s", "AuditOp_06", "epm-eb-opplugin", String.join("\r\n", rejectBillNos)));
            }
        }
    }
}
