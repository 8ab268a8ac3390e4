/*
 * Runs the approval actions for a central approval bill before the operation transaction commits.
 * On "auditpass" it appends an approval record entry for the current workflow node. In the same
 * transaction it stamps the bill's auditor and date, and stamps the linked eb_bgapplybill records
 * too. On "auditend" it only sets the linked apply bills' status to "D". The bill is reloaded by
 * id when the entity type has no "model" property, and built from the data entity otherwise. Node
 * number, name and whether the next node is an end event come from the workflow task named by the
 * "taskid" option variable.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description: 中心集成审批单 审批业务操作插件
 */
public class AuditOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads parentid from each bill to tell master bills (parentid null or 0)
        // from sub bills, so the field must be loaded even if the form does not show it.
        e.getFieldKeys().add("parentid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Stops "auditpass" on a master bill that still has sub bills neither audited nor
        // cancelled.
        e.addValidator(new CentralApprovalValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // A KDBizException thrown from here aborts the operation before its transaction.
        // "auditback" and any other key fall through without work.
        switch (key) {
            case "auditpass" :
                // "0" is the approve status written into the new record entry for a pass.
                saveApproveRecord(dataEntities, "0");
                break;
            case "auditend" :
                updateAptOrColBillStatus(dataEntities);
                break;
            case "auditback" :
                break;
            default :
                break;
        }
    }

    private boolean isWasteBill(ApproveBill approveBill) {
        return AppBillStatusEnum.CANCEL == approveBill.getBillStatus();
    }

    private void saveApproveRecord(DynamicObject[] dataEntities, String status) {
        if (dataEntities == null || dataEntities.length == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据信息失败。", "AuditOp_7", "epm-eb-opplugin", new Object[0]));
        }
        // Only the first entity sets the path, the id and the bill; any later entities in the
        // array are not processed here.
        Boolean isBatchApprove = isBatchApprove(dataEntities[0]);
        Long userId = CentralAppBillService.getInstance().getUserId();
        Date time = TimeServiceHelper.now();
        Long pkId = dataEntities[0].getLong("id");
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill =
                isBatchApprove ? instance.getApproveBill(new QFilter("id", "=", pkId)) : instance.createApproveBill(dataEntities[0]);
        //检查 是否作废
        if (isWasteBill(approveBill)) {
            throw new KDBizException(ResManager.loadKDString("不能审批已作废的单据！", "AuditOp_20", "epm-eb-opplugin", new Object[0]));
        }
        // 获取审批节点的信息
        Map<String, String> nodeInfos = getCurrentNodeInfos(pkId);
        // An empty map means the "taskid" variable was 0. The method then returns without writing
        // a record entry or touching any bill.
        if(nodeInfos.size() == 0){
            return;
        }
        String curNodeNumber = nodeInfos.get("number"); // 如果找不到节点,这里获得为null
        // plan stays empty, so each entry gets plans "" and updateProcessPlan receives "", whose
        // split(",") yields one empty string.
        String plan = "";
        // 获取审批记录
        String billNo = approveBill.getBillNo();
        // Records are keyed by bill number. A missing record is created fresh with the bill number
        // and model, so the first approval of a bill starts a new record.
        ApproveRecord approveRecord = ApproveRecordUtil.getInstance().getApproveRecord(billNo);
        if (approveRecord == null) {
            approveRecord = new ApproveRecord(billNo, approveBill.getModel());
        }
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
        // 添加审批记录分录
        setCentralAppRecEntity(approveRecordEntries, plan, userId, curNodeNumber, nodeInfos.get("name"), status, time);
        // 保存审批数据
        try (TXHandle tx = TX.required("updateRecordAndBill")) {
            try {
                //更新流程计划
                if (isBatchApprove) {
                    updateProcessPlan(approveBill, plan, userId);
                }
                // 更改基础数据
                saveApproveStatus(approveBill, nodeInfos, userId, time);
                // 更新审批记录
                ApproveRecordUtil.getInstance().saveApproveRecord(Collections.singleton(approveRecord));
            } catch (Exception e1) {
                // Marks rollback before rethrowing so nothing partial persists. Only the message
                // of the original exception is carried into the new one.
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    /**
     * 更新流程计划
     */
    private void updateProcessPlan(ApproveBill approveBill,String plan,Long userId){
        // Merges the user's plan codes into the bill's map. For example, existing {5: {A}} with
        // plan "A,B" gives user 5 the set {A, B} and sets a new map. When the sets are already
        // equal the bill is left unchanged, and a null or empty map yields a map holding only this
        // user.
        Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
        Map<Long, Set<String>> planMapNew = new HashMap<>(16);
        Set<String> curPlans = new HashSet<>(Arrays.asList(plan.split(",")));
        if (centralProcessPlan != null && centralProcessPlan.size() != 0) {
            // For a user not yet in the map, computeIfAbsent first puts an empty set into the
            // bill's own map.
            Set<String> plans = centralProcessPlan.computeIfAbsent(userId, k -> new HashSet<>(16));
            if (plans.containsAll(curPlans) && curPlans.containsAll(plans)) {
                return;
            }
            plans.addAll(curPlans);
            planMapNew.putAll(centralProcessPlan);
        } else {
            planMapNew.put(userId, curPlans);
        }
        // 设置已审批的计划
        approveBill.setCentralProcessPlan(planMapNew);
    }

    /**
     * 判断当前审批单是否已批量审批
     */
    private Boolean isBatchApprove(DynamicObject approveBill) {

        // Batch approval is inferred purely from the absence of a "model" property on the entity
        // type.
        return approveBill.getDynamicObjectType().getProperty("model") == null;
    }

    /**
     * Auditor and date are set on every pass. The status becomes AUDITED only when the next node
     * is an end event. The current node is cleared before the save, and the linked apply bills are
     * then updated with the same user, time and end flag.
     */
    private void saveApproveStatus(ApproveBill approveBill, Map<String, String> nodeInfos, Long usrId, Date time) {

        // 如果节点的下一个节点是 endevent 则 节点状态 = 已审批,同时更新集成申报/申请单据 通过人/时间/状态
        boolean isEnd = isNextNodeEnd(nodeInfos);
        //  更新审批人/审批时间/单据状态
        approveBill.setAuditDate(time);
        approveBill.setAuditor(usrId);
        if (isEnd) {
            approveBill.setBillStatus(AppBillStatusEnum.AUDITED);
        }
        // 保存工作流处理后的节点
        approveBill.setCurNode("");
        // 保存
        ApproveBillUtil.getInstance().save(Collections.singleton(approveBill));
        // 更新集成申请/申报单据
        setAppOrColBillApprovePass(approveBill, usrId, time, isEnd, false);
    }

    private void setCentralAppRecEntity(List<ApproveRecordEntry> approveRecordEntries, String plan, Long userId, String currentNodeNumber,
                                        String currentNodeName, String status, Date time) {
        // 审批人的管理组织
        Long org = UserServiceHelper.getUserMainOrgId(userId);
        ApproveRecordEntry entry = new ApproveRecordEntry();
        entry.setPlans(plan);
        entry.setApprover(userId);
        entry.setAdminOrg(org);
        entry.setApproveNode(currentNodeName);
        entry.setApproveNodeNumber(currentNodeNumber);
        // 审批状态
        entry.setApproveStatus(status);
        entry.setApproveDate(time);
        approveRecordEntries.add(entry);
    }

    /**
     * 判断这个审批节点的的下一个节点是不是 结束节点 EndEvent
     */
    private boolean isNextNodeEnd(Map<String, String> nodeInfos) {

        String isNextEnd = nodeInfos.get("isNextEnd");
        // True only for the exact string "true"; a missing key counts as not ending.
        return StringUtils.isNotEmpty(isNextEnd) && "true".equals(isNextEnd) ? true : false;
    }

    /**
     * 获得审批单当前的节点/当前节点信息
     */
    private Map<String, String> getCurrentNodeInfos(Long pkId) {
        Map<String, String> nodeInfos = new HashMap<>(16);
        Map<String, String> variables = this.getOption().getVariables();
        // A taskid of 0 returns an empty map, which makes saveApproveRecord skip all saving.
        Long taskId = ConvertUtils.toLong(variables.get("taskid"));
        if (taskId == 0L) {
            return nodeInfos; // 如果taskId 为0需要返回空的  nodeInfos
        }
        TaskEntityImpl task = (TaskEntityImpl) WorkflowServiceHelper.findTaskById(taskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("未查找到任务。", "AuditOp_29", "epm-eb-opplugin", new Object[0]));
        }
        // 获取任务命令上下文.
        CommandContext commandContext = Context.getCommandContext();

        // Without a workflow command context, the node data is read from the stored task instead
        // of the live execution.
        if (commandContext == null) {
            // 其他手工触发的逻辑
            DynamicObject taskDyn = task.getDynamicObject();
            String name = taskDyn.getString("name");
            String taskdefinitionkey = taskDyn.getString("taskdefinitionkey");
            // taskdefinitionkey 节点定义时候的ID
            if (StringUtils.isNotEmpty(taskdefinitionkey)) {
                String[] arrays = taskdefinitionkey.split("_");
                if (arrays != null && arrays.length > 0) {
                    //最后一个是number
                    String number = arrays[arrays.length - 1];
                    nodeInfos.put("number", number);
                }
            }
            nodeInfos.put("name", name);
            List<Map<String, Object>> nextUserTaskNode =
                    WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(String.valueOf(pkId));
            if (nextUserTaskNode != null && nextUserTaskNode.size() > 0) {
                // Only the first entry of the next user task nodes is checked for an end event.
                boolean isNextEnd = nextUserTaskNode.get(0).get("nextNode") instanceof EndEvent ? true : false;
                if (isNextEnd) {
                    nodeInfos.put("isNextEnd", "true");
                }
            }
        } else {
            // Inside a command context the live execution gives the current flow element. A
            // missing execution or element is an error.
            ExecutionEntity execution = task.getExecution();
            if (execution == null) {
                throw new KDBizException(ResManager.loadKDString("未获取到任务执行实例。", "AuditOp_30", "epm-eb-opplugin", new Object[0]));
            }
            FlowElement element = execution.getCurrentFlowElement();
            if (element == null) {
                throw new KDBizException(ResManager.loadKDString("未获取任务节点。", "AuditOp_31", "epm-eb-opplugin", new Object[0]));
            }
            // Only AuditTask elements are checked for a following end event, and only through
            // their first outgoing flow.
            if (element instanceof AuditTask) {
                //判断下一个节点是否为结束节点
                List<SequenceFlow> outgoingFlows = ((AuditTask) element).getOutgoingFlows();
                if (outgoingFlows.size() != 0) {
                    SequenceFlow sequenceFlow = outgoingFlows.get(0);
                    FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
                    if (targetFlowElement instanceof EndEvent) {
                        nodeInfos.put("isNextEnd", "true");
                    }
                }
            }
            String number = element.getNumber();
            String name = element.getName();
            nodeInfos.put("number", number);
            nodeInfos.put("name", name);
        }
        return nodeInfos;
    }

    /**
     * 设置集成申报/申请单据审批通过
     */
    private void setAppOrColBillApprovePass(ApproveBill approveBill, Long usrId, Date time, Boolean isEnd,
                                            Boolean onlyUpdateStatus) {
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        // Sub bills (non-zero parent id) return here, so only master bills update the apply bills.
        if (approveBill.getParentId() != 0L) {
            return;
        }
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("获取审批单据单据体数据失败。", "AuditOp_13", "epm-eb-opplugin", new Object[0]));
        }
        Set<String> bills = new HashSet<>(16);
        approveBillEntries.forEach(e -> {
            // Each entry contributes its sum bill number, or its report bill number when the sum
            // number is empty. The set drops repeated numbers.
            String billNo = e.getSumBillNo();
            if (StringUtils.isEmpty(billNo)) {
                billNo = e.getReportBillNo();
            }
            bills.add(billNo);
        });
        DynamicObject[] billInfos =
                BusinessDataServiceHelper.load("eb_bgapplybill", "billstatus, auditor, auditdate", new QFilter[]{
                        new QFilter("billnumber", "in", bills)});
        for (DynamicObject billInfo : billInfos) {
            // Status "D" is set only at the end of the flow. When onlyUpdateStatus is true, as on
            // "auditend", auditor and date are left as they are.
            if (isEnd) {
                billInfo.set("billstatus", "D");
            }
            if (!onlyUpdateStatus) {
                billInfo.set("auditor", usrId);
                billInfo.set("auditdate", time);
            }
        }
        // All matched apply bills are saved, including ones whose fields were left unchanged.
        SaveServiceHelper.save(billInfos);
    }

    /**
     * 更改集成申请/申报单据状态
     */
    private void updateAptOrColBillStatus(DynamicObject[] dataEntities) {
        // 2.更新集成申请/集成申报单据状态
        Boolean isBatchApprove = isBatchApprove(dataEntities[0]);
        Long pkId = dataEntities[0].getLong("id");
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        ApproveBill approveBill =
                isBatchApprove ? instance.getApproveBill(new QFilter("id", "=", pkId)) : instance.createApproveBill(dataEntities[0]);
        setAppOrColBillApprovePass(approveBill, null, null, true, true);
    }
}
