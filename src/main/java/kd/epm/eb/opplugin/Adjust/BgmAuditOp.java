/*
 * Runs when a budget adjustment bill is audited, after the operation's transaction ends. Under a
 * distributed lock and a database counter update, it rebuilds comparison rows from the bill's
 * detail entries and, when the audit-trail parameter allows, queries budget balances. It then runs
 * IsSuperPassBudgetValidator, writes refreshed budget, final, balance and limit values back onto
 * the entries, marks the bill passed and saves it, and finally writes the data to OLAP. The adjust
 * method fills instance fields (finalDataByPeriodAndOrg, dimList, checkBalance, customDimInfoList)
 * and static maps and a flag; later methods read these, so they must run in the order adjust calls
 * them.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Operation plugin for the audit action: onPreparePropertys chooses the loaded fields,
 * beforeExecuteOperationTransaction can cancel the batch, and endOperationTransaction does the
 * real work.
 */
public class BgmAuditOp extends AbstractOperationServicePlugIn {

    protected static final Log log = LogFactory.getLog(BgmAuditOp.class);
    /**
     * Key of the detail entry collection, used by getFinalDataByPeriodAndOrgByEnd and
     * updateBillInfoAfterChange; getDimQueryListByEnd and onPreparePropertys spell the same key as
     * a literal.
     */
    private static final String ADJENTRYENTITY = "adjdetailentity";
    /**
     * One CompareDataPojo per detail entry, carrying merged group values and its entry index; set
     * in adjust and read by updateBillInfoAfterChange and queryBudgetBalance.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;
    /**
     * Custom dimension info for the bill's model and business model, set in adjust and later used
     * to match balances to rows.
     */
    private DynamicInfoCollection customDimInfoList;
    /**
     * Balance-query dimension maps, one per detail entry with no zero-adjustment filter, rebuilt
     * in adjust; IsExitMixturePeriod and queryBudgetBalance read it, and the audit-trail entry in
     * each map is overwritten more than once.
     */
    private List<Map<String, String>> dimList;
    /**
     * Static, so shared by every instance of this class: set in adjust from rows with a non-zero
     * adjustment and handed to the balance query when adjustCheckFlag is true.
     */
    private static Map<String, BigDecimal> adjustValueMap;
    /**
     * Same as adjustValueMap but built from the submit values of those rows.
     */
    private static Map<String, BigDecimal> submitValueMap;
    /**
     * Balance-query maps built by queryBalance for entries with a non-zero adjustment, each tagged
     * with the bill number and deduplicated before use.
     */
    private List<Map<String, String>> checkBalance;
    /**
     * Static switch read by queryBalanceByType to pick the query overload that takes the adjust
     * and submit maps; adjust sets it to true and nothing shown here sets it back.
     */
    private static Boolean adjustCheckFlag = false;

    /**
     * Timing and step log for this audit; adjust records a begin marker in it.
     */
    private LogStats logStats = new LogStats("adjustAudio");

    /**
     * The 50 custom dimension field names of a detail entry, passed to
     * AdjustHelper.refactorDynamicObject so those entry fields are remapped before any row is
     * read.
     */
    protected List<String> entryEntityKeys = new ArrayList<>(Arrays.asList(
            "customdim1",
            "customdim2",
            "customdim3",
            "customdim4",
            "customdim5",
            "customdim6",
            "customdim7",
            "customdim8",
            "customdim9",
            "customdim10",
            "customdim11",
            "customdim12",
            "customdim13",
            "customdim14",
            "customdim15",
            "customdim16",
            "customdim17",
            "customdim18",
            "customdim19",
            "customdim20",
            "customdim21",
            "customdim22",
            "customdim23",
            "customdim24",
            "customdim25",
            "customdim26",
            "customdim27",
            "customdim28",
            "customdim29",
            "customdim30",
            "customdim31",
            "customdim32",
            "customdim33",
            "customdim34",
            "customdim35",
            "customdim36",
            "customdim37",
            "customdim38",
            "customdim39",
            "customdim40",
            "customdim41",
            "customdim42",
            "customdim43",
            "customdim44",
            "customdim45",
            "customdim46",
            "customdim47",
            "customdim48",
            "customdim49",
            "customdim50"
    ));

    /**
     * Tells the platform which fields to load into the data entities; any field read later through
     * get or getDynamicObject must be listed here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Header references; model, bizmodel, version, currency and changetype are all
        // dereferenced later to get ids or numbers.
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");
        fieldKeys.add("bizmodel");

        // Entry dimension references read by getDimQueryListByEnd and
        // getFinalDataByPeriodAndOrgByEnd to build balance keys.
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.metric");
        // All 50 custom dimension fields are loaded because which ones apply depends on the
        // dataset of each row's account.
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.customdim7");
        fieldKeys.add("adjdetailentity.customdim8");
        fieldKeys.add("adjdetailentity.customdim9");
        fieldKeys.add("adjdetailentity.customdim10");
        fieldKeys.add("adjdetailentity.customdim11");
        fieldKeys.add("adjdetailentity.customdim12");
        fieldKeys.add("adjdetailentity.customdim13");
        fieldKeys.add("adjdetailentity.customdim14");
        fieldKeys.add("adjdetailentity.customdim15");
        fieldKeys.add("adjdetailentity.customdim16");
        fieldKeys.add("adjdetailentity.customdim17");
        fieldKeys.add("adjdetailentity.customdim18");
        fieldKeys.add("adjdetailentity.customdim19");
        fieldKeys.add("adjdetailentity.customdim20");
        fieldKeys.add("adjdetailentity.customdim21");
        fieldKeys.add("adjdetailentity.customdim22");
        fieldKeys.add("adjdetailentity.customdim23");
        fieldKeys.add("adjdetailentity.customdim24");
        fieldKeys.add("adjdetailentity.customdim25");
        fieldKeys.add("adjdetailentity.customdim26");
        fieldKeys.add("adjdetailentity.customdim27");
        fieldKeys.add("adjdetailentity.customdim28");
        fieldKeys.add("adjdetailentity.customdim29");
        fieldKeys.add("adjdetailentity.customdim30");
        fieldKeys.add("adjdetailentity.customdim31");
        fieldKeys.add("adjdetailentity.customdim32");
        fieldKeys.add("adjdetailentity.customdim33");
        fieldKeys.add("adjdetailentity.customdim34");
        fieldKeys.add("adjdetailentity.customdim35");
        fieldKeys.add("adjdetailentity.customdim36");
        fieldKeys.add("adjdetailentity.customdim37");
        fieldKeys.add("adjdetailentity.customdim38");
        fieldKeys.add("adjdetailentity.customdim39");
        fieldKeys.add("adjdetailentity.customdim40");
        fieldKeys.add("adjdetailentity.customdim41");
        fieldKeys.add("adjdetailentity.customdim42");
        fieldKeys.add("adjdetailentity.customdim43");
        fieldKeys.add("adjdetailentity.customdim44");
        fieldKeys.add("adjdetailentity.customdim45");
        fieldKeys.add("adjdetailentity.customdim46");
        fieldKeys.add("adjdetailentity.customdim47");
        fieldKeys.add("adjdetailentity.customdim48");
        fieldKeys.add("adjdetailentity.customdim49");
        fieldKeys.add("adjdetailentity.customdim50");

        // Entry value fields: adjustdata, finaldata, submitvalue, limitbalance, beyond and
        // ordersign are read when building rows; budgetdata, finaldata, budgetbalance,
        // limitbalance and beyond are written back before saving.
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetbalance");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.limitbalanceshow");
        fieldKeys.add("adjdetailentity.beyond");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.beyond");
        fieldKeys.add("adjdetailentity.adjexplain");
        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.ordersign");
        fieldKeys.add("adjdetailentity.submitvalue");
        // datatype feeds the balance maps, and billtype selects the control parameters.
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("applier");
    }

    /**
     * Runs before the transaction; if AdjustHelper.verifyBillStatus rejects the batch, the whole
     * operation is cancelled and endOperationTransaction never does the adjustment.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 单据状态验证
        if (!AdjustHelper.verifyBillStatus(dataEntities)) {
            e.setCancel(true);
        }
    }


    /**
     * Runs after the transaction has ended, so the bill save and OLAP writes done inside adjust
     * happen outside the operation's own transaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //加锁
        lock(dataEntities);

    }

    /**
     * Serialises audits: every call uses the same fixed DLock key, so two audits through this
     * class cannot run adjust at the same time.
     */
    private void lock(DynamicObject[] dataEntities) {
        if (StringUtils.isEmpty("audit/control")) {
            throw new KDBizException("error lock key.");
        }
        String key = "eb/audit/control" + '/' + "9999";
        DLock lock = DLock.create(key);
        try {
            // Waits for the lock with a timeout of 5000; if it is not obtained, the audit fails
            // with the localized try-again message and no adjustment runs.
            boolean locked = lock.tryLock(5000L);
            if (locked) {
                try {
                    // The database counter update happens first, then the adjustment; an exception
                    // from either is logged and rethrown as a KDBizException whose message starts
                    // with "audit failed:".
                    dbLock();
                    //调整
                    this.adjust(dataEntities);
                } catch (Exception ex) {
                    log.info("[OverallBudgetAuditOp] audit error: {}", ex);
                    throw new KDBizException("audit failed:" + ex.getMessage());
                }
            } else {
                throw new KDBizException(getLockErrorMessage("audit/control"));
            }
        } finally {
            // Releasing in finally frees the key after both success and failure.
            lock.unlock();
        }
    }

    /**
     * Only the first data entity is processed, and any further entities in the array are ignored;
     * a null or empty array ends in a localized KDBizException.
     */
    public void adjust(DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            // 获取动态对象
            logStats.add("begin endOperationTransaction", true);
            DynamicObject doc = dataEntities[0];
            String billNo = doc.getString("billno");
            log.info("[OverallBudgetAuditOp] adjust==>start, billNo={}", billNo);
            // 获取模型ID
            Long modelId = doc.getDynamicObject("model").getLong("id");
            Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
            // 自定义维度信息
            customDimInfoList = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
            // 自定义维度编码映射表
            Map<String, String> customDimJsonMap = AdjustHelper.buildCustomDimMap(customDimInfoList);
            // 统一实体表维度字段和单据字段的映射
            AdjustHelper.refactorDynamicObject(doc, entryEntityKeys, customDimJsonMap);
            // Both lists are replaced on each audit, so values left from an earlier call on this
            // instance are not reused.
            dimList = new ArrayList<>();
            checkBalance = new ArrayList<>();
            //获取本次调整单的最终预算数据
            finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByEnd(doc, customDimInfoList);
            List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                // compareTo ignores scale, so 0 and 0.00 are both dropped; for example, a row
                // adjusting by 0.00 is not passed to the check maps.
                if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {       //去掉调整数为0的数据，不需要校验
                    checkByPeriodAndOrg.add(com);
                }
            }
            //获取所有维度以及维度下的所有值
            getDimQueryListByEnd(doc, customDimInfoList, dimList, false, false);
            String formType = doc.getString("billtype");
            adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
            submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            // Set before queryBalance runs, so the balance query receives the adjust and submit
            // maps built just above.
            adjustCheckFlag = true;
            // Stays empty when the audit-trail parameter check for this model and bill type fails,
            // so the validator then gets no balances.
            Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
            if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
                checkIBudgetBalances = queryBalance(customDimInfoList, doc);
            }
            // The validator receives the merged rows and the balances; it runs before
            // updateBillInfoAfterChange, so its checks come before the bill is marked passed and
            // saved.
            IsSuperPassBudgetValidator isSuperPassBudgetValidator = new IsSuperPassBudgetValidator(customDimInfoList, finalDataByPeriodAndOrg, checkIBudgetBalances);
            isSuperPassBudgetValidator.bgmIsAdjustment();
            // The bill is saved as passed first; the OLAP write follows.
            updateBillInfoAfterChange(doc);
            // 保存数据到平台增量表和olap
            saveDataToOlap(doc);
            log.info("[OverallBudgetAuditOp] adjust==>end, billNo={}", billNo);
            return;
        }
        // Reached only when the array is null or empty.
        throw new KDBizException(ResManager.loadKDString("获取到的动态对象为空。", "AuditOp_0", "epm-eb-opplugin", new Object[0]));
    }

    /**
     * Adds no validators; status checking is done in beforeExecuteOperationTransaction instead.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * 保存数据到平台增量表和OLAP
     */
    public void saveDataToOlap(DynamicObject doc) {
        // 转换为调整单对象
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(doc, true);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        // 保存预算数据
        adjustBillService.saveBudgetData2Olap(adjustBill, true);
        //是否开启了冲减单
        if (ControlParamsSettingUtil.isOpenReduceBill(adjustBill.getModel().getId(),adjustBill.getBillType())) {
            // 保存释放占用
            adjustBillService.saveOccupyData2Olap(adjustBill, false);
        }
    }


    /**
     * 查询余额
     *
     * @param customDimInfoList 自定义维度信息
     */
    public Collection<IBudgetBalance> queryBalance(DynamicInfoCollection customDimInfoList, DynamicObject doc) {
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        // A bill with no billtype falls back to the plain adjust type, the same default the other
        // builders use.
        String formType = doc.getString("billtype");//调整单的 billtype
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        //审计线索
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType,ModelUtil.isEbOrBgModel(modelId));
        //获取调整单源期间的集合
        Collection<String> type = new ArrayList<String>();
        getDimQueryListByEnd(doc, customDimInfoList, checkBalance, true, false);
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, bizModelId)) {
            // The second pass sets each custom dimension's member to that dimension's own number,
            // so rows are also checked at that level.
            getDimQueryListByEnd(doc, customDimInfoList, checkBalance, true, true);
        }
        // HashMap equality compares content, so identical maps produced by several entries
        // collapse into one query row.
        checkBalance = checkBalance.stream().distinct().collect(Collectors.toList());

        //查出余额
        if (!IsExitMixturePeriod(type)) {
            return getAllIbCollection(null, type, ((DynamicObject) doc.get("model")).getLong("id"), auditTrail);
        } else {
            //给定查询预算余额数据最小单元,数据类型，
            List<Map<String, String>> tempList = new ArrayList<>(checkBalance.size());
            for (Map<String, String> map : checkBalance) {
                if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
                tempList.add(getStringMap(map));
            }
            return queryBalanceByType(null, tempList, type, ((DynamicObject) doc.get("model")).getLong("id"), ((DynamicObject) doc.get("bizmodel")).getLong("id"));
        }
    }

    /**
     * Splits checkBalance by the budget period number into quarter, half-year and month groups and
     * queries each non-empty group with its own period type, then concatenates the results. A
     * period containing none of ".Q", ".HF" or ".M" is left out of every group and so is never
     * queried.
     */
    public Collection<IBudgetBalance> getAllIbCollection(IDataModel dataModel, Collection<String> type, Long modelId, String auditTrail) {
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        //按季半年月分类
        for (Map<String, String> map : checkBalance) {
            // Audit trail is rewritten on the shared checkBalance maps themselves before copying.
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
            String bperiod = map.get("BudgetPeriod");
            // Order matters: a period number containing ".Q" goes to the quarter list even if it
            // also contains ".M".
            if (bperiod.contains(".Q")) {
                qlist.add(getStringMap(map));
            } else if (bperiod.contains(".HF")) {
                hlist.add(getStringMap(map));
            } else if (bperiod.contains(".M")) {
                mlist.add(getStringMap(map));
            }
        }
        if (qlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            //查出余额
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, qlist, type, modelId, null);
            cl.addAll(budgetBalances);
            // The type collection is shared by all three queries; clearing it keeps, for example,
            // the quarter type out of the month query.
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            //查出余额
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, hlist, type, modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            //查出余额
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, mlist, type, modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }


    /**
     * 接口需要String类型的map,类型转换
     */
    public Map<String, String> getStringMap(Map<String, String> map) {
        Map<String, String> stringMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            stringMap.put(entry.getKey(), entry.getValue());
        }
        return stringMap;
    }

    /**
     * 接口需要String类型的map
     */
    public static Collection<IBudgetBalance> queryBalanceByType(IDataModel dataModel, List<Map<String, String>> tempDimList, Collection<String> type, Long modelId, Long bussModelId) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        try {
            Collection<IBudgetBalance> iBudgetBalances;
            if (dataModel == null) {
                // True after adjust has run, which selects the overload that also takes the
                // per-row adjust and submit values.
                if(adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(modelId, tempDimList, type, true, bussModelId, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(modelId, tempDimList, type, true, bussModelId);
                }
            } else {
                if(adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), tempDimList, type, true, bussModelId, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), tempDimList, type, true, bussModelId);
                }
            }
            return iBudgetBalances;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 判断期间
     */
    public boolean IsExitMixturePeriod(Collection<String> type) {
        int i = 0;
        int j = 0;
        int z = 0;
        for (Map<String, String> map : dimList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if ("BudgetPeriod".equals(entry.getKey())) {
                    String value = entry.getValue();
                    // Checks run in order, so a value containing both ".H" and ".M" is counted as
                    // half-year.
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".H") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            return false;
        }
        return true;
    }

    /**
     * 获取维度全表
     */
    public void getDimQueryListByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection, List<Map<String, String>> dimList, boolean checkFlag, boolean customTotalFlag) {
        Long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");//预算调整类型
        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        //审计线索
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject entryDynamicObject : entryEntity) {
            if (checkFlag) {
                BigDecimal adjustValue = entryDynamicObject.getBigDecimal("adjustdata");
                // Only an adjustdata that exists and equals zero is skipped; an entry with a null
                // adjustdata is kept.
                if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            //获取数据集
            Long accountId = entryDynamicObject.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // The dataset of the row's account decides which custom dimensions apply to that row.
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);
            //给定查询预算余额数据最小单元
            Map<String, String> dimMap = new HashMap<>(16);
            //组织
            String entityNumber = ((DynamicObject) entryDynamicObject.get("entity")).getString("number");
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            //科目
            String accountNumber = ((DynamicObject) entryDynamicObject.get("account")).getString("number");
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            //期间
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), ((DynamicObject) entryDynamicObject.get("budgetperiod")).getString("number"));
            //数据类型
            String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
            //版本
            String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            //币种
            String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            //变动类型
            String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
            //指标
            String metricNumber = ((DynamicObject) entryDynamicObject.get("metric")).getString("number");
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);          // 将每个单据行的指标对应维度成员放到balance参数中

            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            //内部公司
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                // The internal company dimension is added only when the row's dataset has it,
                // always with the member "ICNone".
                dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            if (!rowCustomDims.isEmpty()) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    if (checkFlag && customTotalFlag) {
                        dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("number"));
                    } else {
                        String controlkey = in.getValueByPropName("controlkey");
                        // Drops the first three characters of controlkey to get the entry field
                        // name; a controlkey shorter than three characters would throw
                        // StringIndexOutOfBoundsException.
                        controlkey = controlkey.substring(3);
                        if (entryDynamicObject.get(controlkey) != null) {
                            dimMap.put(in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                        } else {
                            // When the entry leaves that dimension empty, the member becomes the
                            // dimension's shortnumber followed by "None".
                            dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("shortnumber") + "None");
                        }
                    }
                }
            }
            if (checkFlag) {
                // Only checked maps carry the bill number, so they differ from dimList maps with
                // the same members.
                dimMap.put("billNumber", billNumber);
            }
            dimList.add(dimMap);     // 将预算余额查询参数加入到dimList中
        }
    }

    /**
     * 获取维度最终集
     */
    public List<CompareDataPojo> getFinalDataByPeriodAndOrgByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection) {
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        String formType = doc.getString("billtype");//预算调整类型
        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }

        // Custom dimensions of the business model, narrowed per row to those of the row's dataset.
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        //审计线索
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        StringBuilder rowDimMembers = new StringBuilder();
        Map<String, CompareDataPojo> rowAdjustDataMap = new HashMap<>(16);
        Map<String, List<CompareDataPojo>> rowListMap = new HashMap<>(16);
        // Declared outside the loop, so an entry whose ordersign has no colon keeps the row number
        // of the previous entry, or 0 for the first.
        int row = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            //取出科目 查找科目属于哪个数据集
            Long accountId = entry.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            String orgNumber = ((DynamicObject) entry.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("account")).getString("number");
            String metricNumber = ((DynamicObject) entry.get("metric")).getString("number");
            String periodName = ((DynamicObject) entry.get("budgetperiod")).getString("name");
            String period = ((DynamicObject) entry.get("budgetperiod")).getString("number");
            // The group key is made of dimension-number@member pairs joined by "!!"; custom
            // dimension pairs are appended below in the map's iteration order.
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(period)
                    .append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(orgNumber)
                    .append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            String ordersign = entry.getString("ordersign");
            // Takes the integer before the first colon; for example, an ordersign of "3:..." gives
            // row 3.
            if (ordersign.indexOf(":") != -1) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");//调整值
            BigDecimal finaldata = (BigDecimal) entry.get("finaldata");//最终预算
            BigDecimal submitValue = (BigDecimal) entry.get("submitvalue");//送审值
            BigDecimal limitbalance = (BigDecimal) entry.get("limitbalance");
            boolean isbeyond = Convert.toBool(entry.get("beyond"), true); // 超出标识

            Map<String, String> customdimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customEntry : rowCustomDimMap.entrySet()) {
                String dimKey = customEntry.getKey();
                Dimension customDim = customEntry.getValue();

                DynamicObject customDimObj = entry.getDynamicObject(dimKey);
                String customDimMem;
                if (customDimObj != null) {
                    customDimMem = customDimObj.getString("number");
                } else {
                    // An empty custom dimension field counts as the dimension's none member, so
                    // empty and explicit-none rows fall into the same group.
                    customDimMem = customDim.getNoneNumber();
                }
                customdimMap.put(dimKey, customDimMem);
                // Two views of the same members: customdimMap is keyed by entry field name, and
                // customDimMemberMap is keyed by dimension number.
                customDimMemberMap.put(customDim.getNumber(), customDimMem);

                rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimMem);
            }
            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance, isbeyond, orgNumber, accountNumber, row);
            com.setSubmitValue(submitValue);
            com.setPreiod(period);
            //该行的索引，用于后续更新
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            com.setAuditTrailNumber(auditTrail);
            com.setMetricNumber(metricNumber);
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                com.setInternalCompanyNumber("ICNone");
            }
            com.setCustomdimMap(customdimMap);
            com.setCustomdimMemberMap(customDimMemberMap);
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);

            // The first entry of a group holds the totals: adjustdata and submitvalue are summed
            // into it, while finaldata is replaced by the latest entry's value. Two entries
            // adjusting by 30 and 20 leave 50 on the first pojo.
            if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
                CompareDataPojo data = rowAdjustDataMap.get(rowDimMembers.toString());
                BigDecimal adjustData = data.getAdjustdata().add(adjadjustdata);
                BigDecimal newSubmitValue = data.getSubmitValue().add(submitValue);
                data.setAdjustdata(adjustData);
                data.setFinaldata(finaldata);
                data.setSubmitValue(newSubmitValue);
            } else {
                rowAdjustDataMap.put(rowDimMembers.toString(), com);
            }
            // Every entry's pojo, including the first one, is also kept in its group's list so
            // each entry gets its own output row.
            List<CompareDataPojo> dataList = rowListMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
            dataList.add(com);
            // The builder is reused for each entry, so it must be emptied before the next key is
            // built.
            rowDimMembers.setLength(0);
        }
        // Copies the group totals onto each member. If the summed submit value is above zero, the
        // first pojo is set to zero at once, so the remaining rows copy zero and every row ends at
        // 0. A zero or negative total is copied unchanged to every row; for example, totals of 30
        // and 20 end as 0, 0, and -10 ends as -10 on each row.
        for (Map.Entry<String, List<CompareDataPojo>> rowListEntry : rowListMap.entrySet()) {
            CompareDataPojo dataPojo = rowAdjustDataMap.get(rowListEntry.getKey());
            List<CompareDataPojo> dataList = rowListEntry.getValue();
            for (CompareDataPojo data : dataList) {
                BigDecimal submitValue = dataPojo.getSubmitValue();
                if (submitValue.compareTo(BigDecimal.ZERO) > 0) {
                    dataPojo.setSubmitValue(BigDecimal.ZERO);
                } else {
                    data.setSubmitValue(submitValue);
                }
                data.setAdjustdata(dataPojo.getAdjustdata());
                data.setFinaldata(dataPojo.getFinaldata());
                rowData.add(data);
            }
        }

        return rowData;
    }


    /**
     * 审核通过之后，更新单据信息
     */
    public void updateBillInfoAfterChange(DynamicObject billObj) {
        if (finalDataByPeriodAndOrg.isEmpty())
            return;
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        // 转换为调整单对象
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, true);
        // 获取服务
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);

        // 获取预算数据
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                // 存储预算值
                DynamicObject entityObj = entityRows.get(rowValue.getKey());
                BigDecimal budgetData = rowValue.getValue();
                entityObj.set("budgetdata", budgetData);
                // Final value is the fresh budget plus the entry's adjustment; a budget of 100
                // with an adjustment of 20 gives 120.
                entityObj.set("finaldata", budgetData.add(entityObj.getBigDecimal("adjustdata")));
            }
        }

        Long modelId = billObj.getDynamicObject("model").getLong("id");
        Long bizModelId = billObj.getDynamicObject("bizmodel").getLong("id");
        String formType = billObj.getString("billtype");
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

        boolean isEbParam = ModelUtil.isBGModel(modelId);
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, isEbParam);
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, formType, isEbParam);
        //模型和业务模型筛选条件
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter bizModelQF = new QFilter("businessmodel", "=", bizModelId);
        //是否启用模型进行控制
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        if (isShowBudgetBalance || isShowLimitBalance) {
            if (exists) {
                LimitBalance limitCalc = new LimitBalance();
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(modelId, bizModelId, finalDataByPeriodAndOrg, formType);
                // Every balance is compared with every row; a row matched by several balances
                // keeps the values of the last match.
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                        if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDimInfoList)) {
                            //预算余额
                            BigDecimal balance = budgetBalance.getBalance();
                            log.info("[OverallBudgetAuditOp] row={}, budget balance==>{}", compareDataPojo.getRowIndex(), balance);
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                            if (isShowBudgetBalance) {
                                entityObj.set("budgetbalance", balance);
                            }
                            if (isShowLimitBalance) {
                                //预算结余
                                BigDecimal limitbalance = limitCalc.calc(budgetBalance, entityObj.get("budgetdata"));
                                if (limitbalance == null) {
                                    limitbalance = BigDecimal.ZERO;
                                }
                                // A row counts as beyond when no balance or setting is available
                                // or when the setting says so.
                                boolean isBeyond = (budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond());

                                entityObj.set("limitbalance", limitbalance);
                                entityObj.set("beyond", isBeyond);
                            }
                        }
                    }
                }
            } else if (isShowBudgetBalance) {
                // Switches the same bill object to actual data, so the next getRowBudgetData call
                // returns actuals; a budget of 100 with actuals of 30 gives a balance of 70.
                adjustBill.setActual(true);
                // 获取实际数据
                Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                for (List<Pair<Integer, BigDecimal>> rowValueList : rowActualData.values()) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        DynamicObject entityObj = entityRows.get(rowValue.getKey());
                        BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                        entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                    }
                }
            }
            // Puts the non-display audit trail back into dimList after queryBudgetBalance replaced
            // it with the display variant.
            for (Map<String, String> map : dimList) {
                if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                    map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                }
            }
        }
        billObj.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        billObj.set("handler", 0L);
        try {
            // 保存单据
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 查询余额
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Long modelId, Long bizModelId, List<CompareDataPojo> finalDataByPeriodAndOrg, String formType) {
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        for (Map<String, String> map : dimList) {
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }

        Collection<String> type = new ArrayList<String>();
        if (!AdjustHelper.isExitMixturePeriod(dimList, type)) {
            return AdjustHelper.getBgmAllIbCollection(modelId, bizModelId, dimList, type, finalDataByPeriodAndOrg, formType);
        } else {
            //查出余额
            return AdjustHelper.queryBgmBalance(modelId, bizModelId, dimList, type, finalDataByPeriodAndOrg, formType);
        }
    }

    /**
     * Runs on the "epm" route while the distributed lock is held: first makes sure the counter row
     * exists, then increments it.
     */
    private static void dbLock() {
        final DBRoute eb = DBRoute.of("epm");
        // The derived table holds all existing rows plus a new row with count 0; the NOT IN filter
        // keeps only the new row, and only when its fid is absent, so a repeat call inserts
        // nothing and the update below always has a row to change.
        DB.execute(eb, "insert into t_eb_transaction (fid, fcount)  select a.fid, a.fcount FROM  (select fid, fcount from t_eb_transaction UNION select ?, 0) as a  where a.fid not in (select fid from t_eb_transaction)", 8888L);

        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", 8888L);
    }

    /**
     * Chooses a localized message by lock type: "audit/control", the only type this class passes,
     * gives the try-again message, and any other type gives the lock-request failure message.
     */
    private static String getLockErrorMessage(String lockType) {
        if ("audit/control".equals(lockType)) {
            return ResManager.loadKDString("预算调整单失败，请稍后尝试", "BgmAuditOp_2", "epm-eb-opplugin", new Object[0]);
        }
        return ResManager.loadKDString("预算调整单申请锁失败", "BgmAuditOp_3", "epm-eb-opplugin", new Object[0]);
    }
}
