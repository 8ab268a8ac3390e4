/*
 * Supports adjustment bills with dimension lookups, balance queries and the comparison of queried
 * balances with compare rows. The model's custom dimensions appear both as control keys
 * adjcustomdim{n} and as entry fields customdim{n}, numbered by the same query order. A dataset
 * narrows them to the dimensions it lists, while no dataset (null or 0) keeps them all. Balance
 * queries split the coordinate maps by period granularity and query each granularity with its own
 * control type through BgControlCallerImpl.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillService;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Adjustment bill helpers. A business model's custom dimensions are the model's (epm_dimension rows that are no system
 * dimension, in dseq order); the n-th is kept in the entry field customdim{n}. An account's dataset is the dataset field
 * of its epm_accountmembertree row; a dataset (eb_dataset) lists its dimensions in the entry "dimensions".
 */
public class AdjustHelper {

    /**
     * Entity type name of the overall bill; its detail rows carry budget period, metric and a
     * dataset-dependent set of custom dimensions.
     */
    public static final String BGM_BILL = "eb_bgmadjustbill";

    /** Only submitted bills may be audited. */
    public static boolean verifyBillStatus(DynamicObject[] bills) {
        // Stops at the first bill that is not submitted; an empty array passes.
        for (DynamicObject bill : bills) {
            if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(bill.getString("billstatus"))) {
                return false;
            }
        }
        return true;
    }

    public static IAdjustBillService getInstance(AdjustBillEnum kind) {
        // Any kind other than OVERALL, null included, gets the expense service.
        return kind == AdjustBillEnum.OVERALL ? OverallAdjustBillService.getInstance() : ExpenseAdjustBillService.getInstance();
    }

    public static boolean isDimMemberSame(IBudgetBalance bal, CompareDataPojo row, DynamicInfoCollection customDims) {
        // Because && binds tighter than ||, year and metric are compared only when the row has
        // them; the other five must always match.
        if (!same(bal.getAccount(false), row.getAccountNumber()) || !same(bal.getOrgUnit(false), row.getOrgnumber())
                || !same(bal.getPeriod(false), row.getPreiod()) || !same(bal.getVersion(false), row.getVersionNumber())
                || !same(bal.getCurrency(false), row.getCurrencyNumber())
                || row.getYearNumber() != null && !same(bal.getYear(false), row.getYearNumber())
                || row.getMetricNumber() != null && !same(bal.getMember(false, SysDimensionEnum.Metric.getNumber()), row.getMetricNumber())) {
            return false;
        }
        // A custom dimension the balance has no member for is skipped rather than failing the
        // match.
        if (row.getCustomdimMemberMap() != null) {
            for (Map.Entry<String, String> dim : row.getCustomdimMemberMap().entrySet()) {
                Member member = bal.getMember(false, dim.getKey());
                if (member != null && !same(member, dim.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean same(Member member, String number) {
        // A null member, a member without a number, or a null number never matches.
        return member != null && member.getNumber() != null && member.getNumber().equals(number);
    }

    /** The control type of a query row by its period: Period Q_/HF_/M_, or BudgetPeriod .Q/.HF/.M. */
    private static String periodType(Map<String, String> dims) {
        // Period decides when present; BudgetPeriod is read only when there is no Period. Quarter
        // is tested before half year and month, so a Period starting with M_ gives MONTH only
        // after the Q_ and HF_ tests fail. A coordinate matching none gives null.
        String period = dims.get(SysDimensionEnum.Period.getNumber());
        String budgetPeriod = dims.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period != null ? period.startsWith("Q_") : budgetPeriod != null && budgetPeriod.contains(".Q")) {
            return BgControlSettingTypeEnum.QUARTER.getNumber();
        } else if (period != null ? period.startsWith("HF_") : budgetPeriod != null && budgetPeriod.contains(".H")) {
            return BgControlSettingTypeEnum.HALFYEAR.getNumber();
        } else if (period != null ? period.startsWith("M_") : budgetPeriod != null && budgetPeriod.contains(".M")) {
            return BgControlSettingTypeEnum.MONTH.getNumber();
        }
        return null;
    }

    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> type) {
        Set<String> types = new HashSet<>();
        for (Map<String, String> dims : dimList) {
            String t = periodType(dims);
            if (t != null) {
                types.add(t);
            }
        }
        // True only when the typed rows share exactly one granularity, which is then added to
        // type; no typed row, or two granularities, gives false and leaves type unchanged.
        if (types.size() == 1) {
            type.addAll(types);
            return true;
        }
        return false;
    }

    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List<Map<String, String>> dimList, Collection<String> type,
                                                                List<CompareDataPojo> rows, String formType) {
        return getBgmAllIbCollection(modelId, null, dimList, type, rows, formType);
    }

    /** Queries each period granularity with its own control type. */
    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
                                                                   Collection<String> type, List<CompareDataPojo> rows, String formType) {
        // The LinkedHashMap keeps granularities in first-seen order; rows with no recognised
        // period are left out of every query.
        Map<String, List<Map<String, String>>> byType = new LinkedHashMap<>();
        for (Map<String, String> dims : dimList) {
            String t = periodType(dims);
            if (t != null) {
                byType.computeIfAbsent(t, k -> new ArrayList<>()).add(dims);
            }
        }
        Collection<IBudgetBalance> result = new ArrayList<>();
        // Each granularity is queried on its own with a single-element type list, and the results
        // are concatenated.
        byType.forEach((t, list) -> result.addAll(queryBgmBalance(modelId, bizModelId, list, Collections.singletonList(t), rows, formType)));
        return result;
    }

    public static Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> type,
                                                          List<CompareDataPojo> rows, String formType) {
        return new BgControlCallerImpl().queryBalance(modelId, dimList, type, true);
    }

    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
                                                             Collection<String> type, List<CompareDataPojo> rows, String formType) {
        return new BgControlCallerImpl().queryBalance(modelId, dimList, type, true, bizModelId);
    }

    private static DynamicObjectCollection customDimRows(Long modelId) {
        // buildCustomDimInfo and getCustomDimsByBizModel both number dimensions by this dseq
        // order, so their n values agree.
        return QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber",
                new QFilter("model", "=", modelId).and("issysdimension", "=", false).toArray(), "dseq");
    }

    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection info = newInfo();
        int seq = 1;
        for (DynamicObject dim : customDimRows(modelId)) {
            // Control keys run adjcustomdim1, adjcustomdim2 and so on, in query order.
            info.addInfo("adjcustomdim" + (seq++), dim.getString("number"), dim.getString("shortnumber"), dim.getString("name"), dim.getString("id"));
        }
        return info;
    }

    private static DynamicInfoCollection newInfo() {
        return new DynamicInfoCollection(ResManager.loadKDString("自定义维度信息：前端标识、编码、简码、名称、id。", "AdjustHelper_0", "epm-eb-business"),
                "controlkey", "number", "shortnumber", "name", "id");
    }

    /** Entry field of the bill -> entry field the dimension is read from; here the same field. */
    public static Map<String, String> buildCustomDimMap(DynamicInfoCollection info) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicInfoCollection.InfoObject in : info.getValues()) {
            // Drops the first three characters of the control key, e.g. adjcustomdim2 becomes
            // customdim2, the entry field name getCustomDimsByBizModel uses.
            String field = in.<String>getValueByPropName("controlkey").substring(3);
            map.put(field, field);
        }
        return map;
    }

    /** Moves the values of the detail rows' custom-dimension fields to the fields the map names. */
    public static void refactorDynamicObject(DynamicObject bill, List<String> entryKeys, Map<String, String> customDimMap) {
        for (DynamicObject row : bill.getDynamicObjectCollection("adjdetailentity")) {
            for (String key : entryKeys) {
                String target = customDimMap.get(key);
                // Keys missing from the map or mapped to themselves stay put; with a map from
                // buildCustomDimMap every key maps to itself, so nothing moves.
                if (target != null && !target.equals(key)) {
                    // The value is copied before the source is cleared; doing the two steps the
                    // other way round would move null.
                    row.set(target, row.get(key));
                    row.set(key, null);
                }
            }
        }
    }

    public static Long getDatasetId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", new QFilter("id", "=", accountId).toArray());
        // An unknown account gives 0, which datasetDims treats the same as no dataset.
        return account == null ? 0L : account.getLong("dataset");
    }

    /** The dimension numbers of a dataset, or null (every dimension) for no dataset. */
    private static Set<String> datasetDims(Long datasetId) {
        // Null means no filtering; a dataset with no dimension rows gives an empty set, which
        // filters everything out.
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        Set<String> dims = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "dimensions.number as number", new QFilter("id", "=", datasetId).toArray())) {
            dims.add(row.getString("number"));
        }
        return dims;
    }

    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection all, Long modelId, Long datasetId) {
        Set<String> dims = datasetDims(datasetId);
        if (dims == null) {
            // Without a dataset the given collection itself is returned, not a copy.
            return all;
        }
        DynamicInfoCollection info = newInfo();
        // Kept entries retain their original control keys, so a filtered list can skip numbers
        // such as adjcustomdim2.
        for (DynamicInfoCollection.InfoObject in : all.getValues()) {
            if (dims.contains(in.<String>getValueByPropName("number"))) {
                info.addInfo(in.getValueByPropName("controlkey"), in.getValueByPropName("number"), in.getValueByPropName("shortnumber"),
                        in.getValueByPropName("name"), in.getValueByPropName("id"));
            }
        }
        return info;
    }

    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        Set<String> dims = datasetDims(datasetId);
        // No dataset gives false, so such rows get no InternalCompany member.
        return dims != null && dims.contains(SysDimensionEnum.InternalCompany.getNumber());
    }

    /** The custom dimensions keyed by the entry field that holds them. */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> dims = new LinkedHashMap<>();
        int seq = 1;
        for (DynamicObject dim : customDimRows(modelId)) {
            // Keys run customdim1, customdim2 and so on, matching the detail-row fields
            // dynamic2AdjustBill reads members from.
            dims.put("customdim" + (seq++), new Dimension(modelId, dim.getLong("id"), dim.getString("number")));
        }
        return dims;
    }

    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> bizModelDims) {
        Set<String> numbers = datasetDims(datasetId);
        if (numbers == null) {
            // Without a dataset the caller's map itself is returned; otherwise a filtered copy
            // keeps the original keys and order.
            return bizModelDims;
        }
        Map<String, Dimension> dims = new LinkedHashMap<>();
        bizModelDims.forEach((key, dim) -> {
            if (numbers.contains(dim.getNumber())) {
                dims.put(key, dim);
            }
        });
        return dims;
    }
}
