/*
 * Audits budget adjustment bills. Before the operation's transaction it checks the bill status. At
 * the end of the transaction it takes a distributed lock and updates a counter row, then works on
 * the first data entity only. For that bill it builds one dimension map per entry and queries
 * budget balances twice: once as-is, and once with the bill's own adjustment and submit values. It
 * runs an over-budget validator on the results, writes budget, final and balance figures back into
 * the entries, marks the bill passed, saves it and pushes its data to OLAP. The instance fields
 * dynamicInfoCollection and dimlist, and the static adjustValueMap, submitValueMap and
 * adjustCheckFlag, carry state between these steps, so their order matters.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class AuditOp extends AbstractOperationServicePlugIn {
    /**
     * Shared logger; its messages are tagged with the ExpenseBudgetAuditOp and
     * OverallBudgetAuditOp prefixes used in this class.
     */
    protected final static Log log = LogFactory.getLog(AuditOp.class);

    /**
     * Key of the adjustment detail entry collection; every per-row read and write-back goes
     * through it.
     */
    private static final String ADJENTRYENTITY = "adjdetailentity";
    /**
     * Custom dimension descriptors of the bill's model, built in adjust. The dimension-map
     * builders, the row builder and the balance matching in updateBillInfoAfterChange all read it.
     */
    private DynamicInfoCollection dynamicInfoCollection;
    /**
     * Entry-level dimension maps, one per detail row, built in adjust. queryBalance and
     * queryBudgetBalance read it and overwrite its AuditTrail entries in place.
     */
    private List<Map<String, String>> dimlist;
    /**
     * Static, so it is shared by every instance. It holds adjustment amounts from rows whose
     * adjustment is nonzero, and queryBalanceBytype passes it to the balance query only while
     * adjustCheckFlag is true.
     */
    private static Map<String, BigDecimal> adjustValueMap;
    private static Map<String, BigDecimal> submitValueMap;
    /**
     * Static switch read by queryBalanceBytype. When false, balances are queried as they stand;
     * when true, the adjustment and submit maps are included. checkAdjustBalance sets it to false
     * and then to true, and it stays true afterwards.
     */
    private static Boolean adjustCheckFlag = false;
    /**
     * Collects timing or trace marks for this audit run under the given tag.
     */
    private LogStats logStats = new LogStats("adjustAudio");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the header and entry fields that the later steps read, so they are loaded on the
        // data entities. Only customdim1 to customdim6 are loaded, which caps the custom dimension
        // columns that getDimQueryListByEnd and getFinalDataByPeriodAndOrgByEnd can pick up from
        // an entry.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("year");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("multperiod");
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetbalance");     // 预算余额
        fieldKeys.add("adjdetailentity.limitbalance");      // 控制余额
        fieldKeys.add("adjdetailentity.limitbalanceshow");  // 控制余额展示标识
        fieldKeys.add("adjdetailentity.beyond");            // 控制宽松
        fieldKeys.add("adjdetailentity.budgetdata");        // 预算/决算数
        fieldKeys.add("adjdetailentity.adjustdata");        // 预算调整数
        fieldKeys.add("adjdetailentity.finaldata");         // 预算调整后数
        fieldKeys.add("adjdetailentity.adjexplain");        // 调整说明
        fieldKeys.add("adjdetailentity.period");            // 期间
        fieldKeys.add("datatype");
        fieldKeys.add("adjdetailentity.ordersign");         // 行排序号
        fieldKeys.add("billtype");
        fieldKeys.add("adjdetailentity.submitvalue");       // 提交数
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        // 校验单据状态
        DynamicObject[] dataEntities = args.getDataEntities();
        // If AdjustHelper rejects the status of the batch, the whole operation is cancelled before
        // its transaction runs.
        if(!AdjustHelper.verifyBillStatus(dataEntities)){
            args.setCancel(true);
        }
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The audit work runs here, inside the closing phase of the operation's transaction. An
        // exception thrown from lock therefore fails the operation.
        lock(dataEntities);
    }

    /**
     * 加锁后执行审核调整
     */
    private void lock(DynamicObject[] dataEntities) {
        // The key only selects the error text in getLockErrorMessage. The actual lock resource is
        // the fixed string below, so all audits through this plugin contend for one lock.
        String lockKey = "audit/control";
        if (StringUtils.isEmpty(lockKey)) {
            throw new KDBizException("error lock key.");
        }
        final String lockRes = "eb/audit/control/9999";
        // try-with-resources releases the distributed lock whether adjust succeeds or throws.
        try (DLock lock = DLock.create(lockRes)) {
            // Waits up to 5000 ms for the lock. If it cannot be taken in that time, the else
            // branch fails the audit with a "try again later" message.
            if (lock.tryLock(5000L)) {
                try {
                    // Inserts the counter row if absent, then increments it, so each audit also
                    // writes the same database row before adjusting.
                    AuditOp.dbLock();
                    adjust(dataEntities);
                } catch (Exception ex) {
                    // Any failure in dbLock or adjust is logged and rethrown as a business
                    // exception carrying only the original message.
                    log.info("[ExpenseBudgetAuditOp] audit error: {}", ex);
                    throw new KDBizException("audit failed:" + ex.getMessage());
                }
            } else {
                throw new KDBizException(getLockErrorMessage(lockKey));
            }
        }
    }

    /**
     * Runs the audit in a fixed order. First it builds the custom dimension info, the row data and
     * the entry dimension maps, then fills the static adjustment maps. Only after that does
     * checkAdjustBalance run, because it needs all of them. The bill is written back and saved
     * next, and finally its data is saved to OLAP. An empty or null entity array fails with a
     * business exception.
     */
    private void adjust(DynamicObject[] dataEntities) {
        log.info("[ExpenseBudgetAuditOp] adjust start");
        if (dataEntities != null && dataEntities.length > 0) {
            logStats.add("begin endOperationTransaction", true);
            // Only the first bill in the array is audited; any further entities are ignored here.
            final DynamicObject doc = dataEntities[0];
            // Must come first, because both builders below read dynamicInfoCollection to map the
            // custom dimension columns.
            this.dynamicInfoCollection = buildCustomDimInfo(((DynamicObject) doc.get("model")).getLong("id"));
            List<CompareDataPojo> finalDataByPeriodAndOrgShow = new ArrayList<>();
            List<CompareDataPojo> finalDataByPeriodAndOrg = new ArrayList<>();
            this.dimlist = new ArrayList<>();
            // The same entries are turned into two separate CompareDataPojo lists. The "Show" list
            // is the one passed to the balance check and the write-back.
            getFinalDataByPeriodAndOrgByEnd(doc, dynamicInfoCollection, finalDataByPeriodAndOrgShow);
            getFinalDataByPeriodAndOrgByEnd(doc, dynamicInfoCollection, finalDataByPeriodAndOrg);
            // checkFlag=false keeps every row, with no filtering on the adjustment sign and no
            // billNumber key.
            getDimQueryListByEnd(dimlist, doc, dynamicInfoCollection, false, false);
            // Only rows with a nonzero adjustment feed the adjustment and submit maps. For
            // example, rows adjusting -30, 0 and 50 give a list of two rows.
            List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrgShow.size());
            for (CompareDataPojo com : finalDataByPeriodAndOrgShow) {
                if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0){
                    checkByPeriodAndOrg.add(com);
                }
            }
            String formType = doc.getString("billtype");
            // Both maps are computed from the same filtered rows, keyed by the bill type. They
            // must be set before checkAdjustBalance, because queryBalanceBytype reads them once
            // adjustCheckFlag is true.
            adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType);
            submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "submitValue", formType);
            // 校验调整后余额
            checkAdjustBalance(doc, finalDataByPeriodAndOrgShow);
            try {
                // The doc is modified in place by the write-back and saved before saveDataToOlap
                // reads it. Any failure in either step surfaces as a business exception with the
                // original message.
                updateBillInfoAfterChange(doc, finalDataByPeriodAndOrgShow);
                this.saveDataToOlap(doc);
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
        } else {
            // Reached when the operation passes no bill at all.
            throw new KDBizException(
                    ResManager.loadKDString("获取到的动态对象为空。", "AuditOp_0", "epm-eb-opplugin", new Object[0]));
        }

        log.info("[ExpenseBudgetAuditOp] adjust end");
    }

    /**
     * Validates the balances the adjustment would leave. It queries real-time balances for every
     * row with adjustCheckFlag false. It then switches the flag to true and queries only rows that
     * reduce budget, this time including the bill's own adjustment and submit values. The
     * validator compares both results against the row data and is expected to throw when a row
     * exceeds its control.
     */
    private void checkAdjustBalance(DynamicObject doc, List<CompareDataPojo> finalDataByPeriodAndOrg) {
        Long modelId = doc.getDynamicObject("model").getLong("id");

        String formType = doc.getString("billtype");
        // A bill without a bill type is treated as a plain adjustment bill when reading the
        // control parameters.
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // The display variant of the audit trail member. queryBalance writes it into the
        // AuditTrail entry of each map it queries.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        log.info("[OverallBudgetAuditOp] checkAdjustBalance==>auditTrail={}", auditTrail);

        Collection<IBudgetBalance> iBudgetBalances;
        // 实时， 控制情况
        adjustCheckFlag = false;
        // Queries the entry-level dimlist field. queryBalance also rewrites that field's
        // AuditTrail values to this display member.
        iBudgetBalances = queryBalance(doc, dimlist, auditTrail);
        // 带调整数、提交数查询
        adjustCheckFlag = true;

        // 分录维度数据准备
        List<Map<String, String>> checkDimList = new ArrayList<>(dimlist.size());
        // checkFlag=true keeps only rows with a negative adjustdata and tags each map with the
        // bill number. For example, rows adjusting -30 and +50 yield one map.
        getDimQueryListByEnd(checkDimList, doc, dynamicInfoCollection, true, false);

        // When the model has custom dimensions, the same decreasing rows are added a second time.
        // In these maps each custom dimension key is mapped to that dimension's own number.
        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, 0L)) {
            // 自定义维合计维度数据
            getDimQueryListByEnd(checkDimList, doc, dynamicInfoCollection, true, true);
        }
        // Starts empty, so if the audit trail relation check below is false, the validator
        // receives no adjusted balances.
        Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(finalDataByPeriodAndOrg.size());
        if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            checkIBudgetBalances = queryBalance(doc, checkDimList, auditTrail);
        }
        // 是否超额预算控制
        IsSuperPassBudgetValidator isSuperPassBudgetValidator = new IsSuperPassBudgetValidator(dynamicInfoCollection, finalDataByPeriodAndOrg, iBudgetBalances, checkIBudgetBalances);
        // Throws if the validator finds a row over its budget; nothing has been written back or
        // saved at that point.
        isSuperPassBudgetValidator.IsAdjustment();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getDataEntities();
    }

    /**
     * Converts the already updated bill into an AdjustBill and writes both its budget data and its
     * occupation data through the EXPENSE adjust service. The two calls pass different boolean
     * flags.
     */
    private void saveDataToOlap(DynamicObject doc) {
        // 表单转结构
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(doc, true);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        adjustBillService.saveBudgetData2Olap(adjustBill, true);
        adjustBillService.saveOccupyData2Olap(adjustBill, false);
    }

    /**
     * Reads the model's non-system dimensions in dseq order and gives them control keys
     * adjcustomdim1, adjcustomdim2 and so on. It then fills in the default member id and number of
     * each from the member tree.
     */
    private static DynamicInfoCollection buildCustomDimInfo(Long modelId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("issysdimension", "=", false);
        // The dseq ordering fixes which dimension becomes adjcustomdim1, adjcustomdim2 and so on.
        // That order must match the customdimN entry columns the builders read.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", builder.toArrays(), "dseq");
        DynamicInfoCollection customdimInfo = new DynamicInfoCollection(
                ResManager.loadKDString("自定义维度信息：前端标识、编码、名称、id、默认不区分成员id、不区分成员编码。", "AuditOp_4", "epm-eb-opplugin", new Object[]{}),
                "controlkey", "number", "shortNum", "name", "id", "defMemberId", "defMemberNum");
        int seq = 1;
        for (DynamicObject customDim : dims) {
            String name = customDim.getString("name");
            String number = customDim.getString("number");
            String id = customDim.getString("id");
            String shortNum = customDim.getString("shortnumber");
            // seq increments after use: the first dimension gets adjcustomdim1, the second
            // adjcustomdim2.
            customdimInfo.addInfo("adjcustomdim" + (seq++), number, shortNum, name, id, null, null);
        }
        if (!customdimInfo.isEmpty()) {
            // Looks only at members of these dimensions whose membersource is "1" and whose number
            // ends in "None".
            QFBuilder qb = new QFBuilder("dimension", "in", IDUtils.toLongs(customdimInfo.getAllValOfOneProp("id")));
            qb.add("membersource", "=", "1");
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());
            DynamicInfoCollection.InfoObject infoOb = null;
            // Each matching member overwrites the default member fields of its dimension. If
            // several match one dimension, the last one returned wins.
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                infoOb = customdimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customdimInfo;
    }

    /**
     * Sets each map's AuditTrail entry to the given member, then picks a query path. When every
     * Period in the dimlist field has one prefix (Q_, HF_ or M_), it runs one query with that
     * type. Otherwise it splits the maps by prefix through getAllIbCollection. The maps are
     * changed in place.
     */
    private Collection<IBudgetBalance> queryBalance(DynamicObject doc, List<Map<String, String>> dimList, String auditTrail) {
        for (Map<String, String> map : dimList) {
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }
        Collection<String> type = new ArrayList<String>();
        // IsExitMixturePeriod returns true only when all periods share one kind, and then puts
        // that single type into type. Mixed or absent periods return false with type left empty.
        if (!IsExitMixturePeriod(dimlist, type)) {
            return getAllIbCollection(dimList, null, type, ((DynamicObject) doc.get("model")).getLong("id"));

        } else {
            // dataModel is null here, so queryBalanceBytype uses the given model id.
            return queryBalanceBytype(null, dimList, type,((DynamicObject) doc.get("model")).getLong("id"));
        }
    }

    /**
     * Splits the maps into quarter (Q_), half-year (HF_) and month (M_) groups by their Period
     * value and runs one balance query per nonempty group. The results are concatenated. Maps
     * whose Period has none of these prefixes are not queried.
     */
    private static Collection<IBudgetBalance> getAllIbCollection(List<Map<String, String>> dimlist, IDataModel dataModel, Collection<String> type, Long modelid) {
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        // Only the Period key decides the group. A map lands in at most one list, since it has a
        // single Period entry.
        for (int k = 0; k < dimlist.size(); k++) {
            for (String key : dimlist.get(k).keySet()) {
                if (key.equals("Period") && dimlist.get(k).get(key).startsWith("Q_")) {
                    qlist.add(dimlist.get(k));
                } else if (key.equals("Period") && dimlist.get(k).get(key).startsWith("HF_")) {
                    hlist.add(dimlist.get(k));
                } else if (key.equals("Period") && dimlist.get(k).get(key).startsWith("M_")) {
                    mlist.add(dimlist.get(k));
                }
            }
        }
        // The shared type collection holds exactly one type per query and is cleared afterwards.
        // For example, M_ and Q_ periods cause a QUARTER query and then a MONTH query.
        if (qlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, qlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (hlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, hlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if (mlist.size() != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, mlist, type, modelid);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }

    /**
     * Calls the control balance service with the period types. With adjustCheckFlag true it also
     * passes the static adjustment and submit maps, so the balances reflect the bill's own
     * changes. The model id comes from dataModel when one is given, otherwise from modelid. Any
     * failure becomes a business exception with its message.
     */
    private static Collection<IBudgetBalance> queryBalanceBytype(IDataModel dataModel, List<Map<String, String>> dimlist, Collection<String> type, Long modelid) {
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances = null;
        try {
            if (dataModel == null) {
                if (adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true, 0L, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true);
                }
            } else {
                if (adjustCheckFlag) {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), dimlist, type, true, 0L, adjustValueMap, submitValueMap);
                } else {
                    iBudgetBalances = bgControlCaller.queryBalance(((DynamicObject) dataModel.getValue("model")).getLong("id"), dimlist, type, true);
                }
            }
            return iBudgetBalances;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Counts the Period values by prefix across all maps. It returns true and adds the matching
     * type only when exactly one of the three prefixes occurs. For example, three M_ periods give
     * MONTH and true, while one M_ and one Q_ give false. An empty list also gives false.
     */
    private static boolean IsExitMixturePeriod(List<Map<String, String>> dimlist, Collection<String> type) {
        int i = 0;
        int j = 0;
        int z = 0;
        for (Map<String, String> map : dimlist) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    if (entry.getKey().equals("Period")) {
                        if (entry.getValue().startsWith("Q_")) {
                            i++;
                        } else if (entry.getValue().startsWith("HF_")) {
                            j++;
                        } else if (entry.getValue().startsWith("M_")) {
                            z++;
                        }
                    }
                }
            }
        }
        if (i != 0 && j == 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            return true;
        } else if (i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            return true;
        } else if (i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            return true;
        }
        // Mixed, empty or unrecognised periods fall through to here and leave type untouched.
        return false;
    }

    /**
     * Appends one dimension map per entry: period, data type, version, year, currency, change
     * type, entity, account, audit trail and each custom dimension. checkFlag skips rows whose
     * adjustdata is zero or positive and adds a billNumber key. customTotalFlag, together with
     * checkFlag, maps each custom dimension key to the dimension's own number instead of the row's
     * member.
     */
    private void getDimQueryListByEnd(List<Map<String, String>> dimlist, DynamicObject doc, DynamicInfoCollection dynamicInfoCollection, boolean checkFlag, boolean customTotalFlag) {
        long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        String billNumber = doc.getString("billno");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        for (DynamicObject entryDynamicObject : entryEntity) {
            // In check mode only rows that lower the budget are queried. A zero or positive
            // adjustment needs no balance check.
            if (checkFlag && entryDynamicObject.getBigDecimal("adjustdata").compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }
            Map<String, String> dimMap = new HashMap<>();
            String entryNumber = ((DynamicObject) entryDynamicObject.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) entryDynamicObject.get("account")).getString("number");
            dimMap.put(SysDimensionEnum.Period.getNumber(), ((DynamicObject) entryDynamicObject.get("period")).getString("number"));
            String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
            String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
            dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
            String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            if (!(dynamicInfoCollection.isEmpty())) {
                for (DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                    if (checkFlag && customTotalFlag) {
                        dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("number"));
                        continue;
                    }
                    String controlkey = in.getValueByPropName("controlkey");
                    // Strips the three-character "adj" prefix. For example, adjcustomdim2 becomes
                    // customdim2, the entry field loaded in onPreparePropertys.
                    controlkey = controlkey.substring(3, controlkey.length());
                    if (entryDynamicObject.get(controlkey) != null) {
                        dimMap.put(in.getValueByPropName("number"), ((DynamicObject) entryDynamicObject.get(controlkey)).getString("number"));
                    } else {
                        // An empty custom dimension column falls back to the dimension's short
                        // number followed by "None".
                        dimMap.put(in.getValueByPropName("number"), in.getValueByPropName("shortNum") + "None");
                    }
                }
            }
            // Only check-mode maps carry the bill number, which is passed on to the balance query.
            if (checkFlag) {
                dimMap.put("billNumber", billNumber);
            }
            dimlist.add(dimMap);
        }
    }

    /**
     * Turns each detail entry into a CompareDataPojo. Each one carries the period, the final,
     * adjust and limit amounts, the beyond flag, the organisation, the account and the header
     * members. It also gets two custom dimension maps: one keyed by entry field name, the other by
     * dimension number. rowIndex is the entry's position, which later write-backs use to find the
     * row again.
     */
    private void getFinalDataByPeriodAndOrgByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> rowData) {
        long modelId = doc.getDynamicObject("model").getLong("id");
        String formType = doc.getString("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
        String yearNumber = ((DynamicObject) doc.get("year")).getString("number");
        String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
        String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
        String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
        String billNumber = (String) doc.get("billno");
        // row keeps its last value across iterations, so an ordersign without a colon reuses the
        // previous row number (0 for the first row).
        int row = 0;
        String entityNumber = doc.getDataEntityType().getName();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String orgNumber = ((DynamicObject) entry.get("entity")).getString("number");
            String accountNumber = ((DynamicObject) entry.get("account")).getString("number");
            String periodName = ((DynamicObject) entry.get("period")).getString("name");
            String period = ((DynamicObject) entry.get("period")).getString("number");
            String ordersign = entry.getString("ordersign");
            // The part before the first colon is parsed as the row number. For example, "12:3"
            // gives 12; a non-numeric prefix makes parseInt throw.
            if (ordersign.indexOf(":") != -1) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }
            BigDecimal adjadjustdata = (BigDecimal) entry.get("adjustdata");
            BigDecimal finaldata = (BigDecimal) entry.get("finaldata");
            BigDecimal limitbalance = (BigDecimal) entry.get("limitbalance");
            // A missing beyond value converts to true.
            boolean isbeyond = Convert.toBool(entry.get("beyond"), true);
            BigDecimal submitValue = null;
            // Submit values are read only for these two bill entity types; other types leave
            // submitValue null.
            if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
                submitValue = entry.getBigDecimal("submitvalue");
            }
            // This constructor receives the display name of the period. The period number is
            // stored separately through setPreiod.
            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance, isbeyond, orgNumber, accountNumber, row);
            com.setSubmitValue(submitValue);
            com.setPreiod(period);
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setYearNumber(yearNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            com.setScenarioNumber("NoScenario");
            com.setProcess("IRpt");
            // The audit trail member is looked up again for every row. The value is the
            // non-display variant, the same one getDimQueryListByEnd uses.
            com.setAuditTrailNumber(ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId)));
            com.setInternalCompanyNumber("ICNone");
            Map<String, String> customdimMap = new HashMap<>(16);
            Map<String, String> customdimMemberMap = new HashMap<>(16);
            // With no custom dimensions both maps are left unset on the row.
            if (dynamicInfoCollection != null && dynamicInfoCollection.getValues().size() != 0) {
                for (DynamicInfoCollection.InfoObject in : dynamicInfoCollection.getValues()) {
                    String controlkey = in.getValueByPropName("controlkey");
                    String memberKey = in.getValueByPropName("number");
                    // Same "adj" prefix strip as in getDimQueryListByEnd; empty columns again
                    // become short number plus "None".
                    controlkey = controlkey.substring(3);
                    if (entry.get(controlkey) == null) {
                        customdimMap.put(controlkey, in.getValueByPropName("shortNum") + "None");
                        customdimMemberMap.put(memberKey, in.getValueByPropName("shortNum") + "None");
                    } else {
                        customdimMap.put(controlkey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                        customdimMemberMap.put(memberKey, ((DynamicObject) entry.get(controlkey)).getString("number"));
                    }
                }
                com.setCustomdimMap(customdimMap);
                com.setCustomdimMemberMap(customdimMemberMap);
            }
            com.setModel(modelId);
            com.setBillNumber(billNumber);
            rowData.add(com);
        }
    }

    /**
     * Writes budget data back into the bill. It sets budgetdata and finaldata per row, and when
     * the parameters ask for it also the budget balance, limit balance and beyond flag. It then
     * sets the bill status to passed and saves the bill. An empty row list returns at once, so in
     * that case the status is not changed and nothing is saved.
     */
    private void updateBillInfoAfterChange(DynamicObject billObj, List<CompareDataPojo> finalDataByPeriodAndOrg) {
        if (finalDataByPeriodAndOrg.isEmpty()) {
            return;
        }
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        // setAudit(true) marks the converted bill as an audit before the service reads its row
        // budget data.
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, true);
        adjustBill.setAudit(true);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        // 按行取预算数，回写预算数和调整后数
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        // Each pair holds an entry index and its budget amount. finaldata is recomputed as budget
        // plus adjustment; for example, budget 100 with adjustdata -30 gives 70.
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject entityObj = entityRows.get(rowValue.getKey());
                BigDecimal budgetData = rowValue.getValue();
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                entityObj.set("budgetdata", budgetData);
                entityObj.set("finaldata", budgetData.add(adjustData));
            }
        }
        // 更新预算余额
        Long modelId = billObj.getDynamicObject("model").getLong("id");

        String formType = billObj.getString("billtype");
        // Both flags are read for the bill type. If neither is on, the balance query is skipped
        // and only the status changes.
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, true);
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, formType, true);
        if (isShowBudgetBalance || isShowLimitBalance) {
            // 查询预算余额
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(modelId, finalDataByPeriodAndOrg, formType);
            LimitBalance limitCalc = new LimitBalance();
            // Every balance is matched against every row by dimension members, so a row matched by
            // more than one balance takes the values of the last match.
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, dynamicInfoCollection)) {
                        BigDecimal balance = budgetBalance.getBalance();
                        log.info("[ExpenseBudgetAuditOp] row={}, budget balance==>{}", compareDataPojo.getRowIndex(), balance);
                        // A missing balance is written as zero.
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                        if (isShowBudgetBalance) {
                            entityObj.set("budgetbalance", balance);
                        }
                        if (isShowLimitBalance) {
                            BigDecimal limitbalance = limitCalc.calc(budgetBalance, entityObj.get("budgetdata"));
                            if (limitbalance == null) {
                                limitbalance = BigDecimal.ZERO;
                            }
                            boolean isBeyond = true;
                            // A row counts as beyond unless a balance setting exists and says it
                            // is not beyond.
                            if (budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond()) {
                                isBeyond = true;
                            } else {
                                isBeyond = false;
                            }
                            entityObj.set("limitbalance", limitbalance);
                            entityObj.set("beyond", isBeyond);
                        }
                    }
                }
            }
        }

        // The passed status is set only after all row values are written, and is saved together
        // with them in one call.
        billObj.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        try {
            // Any save failure is rethrown as a business exception with its message, which aborts
            // the audit before the OLAP save.
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Same audit trail rewrite and period-type dispatch as queryBalance. It works on the dimlist
     * field but goes through the AdjustHelper versions, which also receive the row data and bill
     * type.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Long modelId, List<CompareDataPojo> finalDataByPeriodAndOrg, String formType) {
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        Collection<String> type = new ArrayList<String>();
        for (Map<String, String> map : dimlist) {
            if (map.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                map.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            }
        }
        // Single period type goes to queryBalance, mixed periods to getAllIbCollection.
        if (!AdjustHelper.isExitMixturePeriod(dimlist, type)) {
            return AdjustHelper.getAllIbCollection(modelId, dimlist, type, finalDataByPeriodAndOrg, formType);
        } else {
            return AdjustHelper.queryBalance(modelId, dimlist, type, finalDataByPeriodAndOrg,formType);
        }
    }

    /**
     * Makes sure the counter row with fid 8888 exists, inserting it with count 0 if it is missing,
     * and then increments its count.
     */
    private static void dbLock() {
        DBRoute eb = DBRoute.of("epm");
        // The insert adds the row only when no row with that fid exists yet, so repeated audits
        // keep a single counter row.
        DB.execute(eb, "insert into t_eb_transaction (fid, fcount) "
                + " select a.fid, a.fcount FROM "
                + " (select fid, fcount from t_eb_transaction UNION select ?, 0) as a "
                + " where a.fid not in (select fid from t_eb_transaction)", 8888L);
        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", 8888L);
    }

    /**
     * Maps the lock key to a localized message. The "audit/control" key, which is the one lock
     * passes, gives the "try again later" text; any other key gives the lock-failed text.
     */
    private static String getLockErrorMessage(String lockType) {
        return "audit/control".equals(lockType) ?
                ResManager.loadKDString("预算调整单失败，请稍后尝试", "AuditOp_5", "epm-eb-opplugin", new Object[0]) :
                ResManager.loadKDString("预算调整单申请锁失败", "AuditOp_6", "epm-eb-opplugin", new Object[0]);
    }
}
