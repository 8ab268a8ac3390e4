/*
 * Matches a bill's per-combination adjust or submit values against balance queries, and formats
 * setting and member texts for messages. getAdjustValueMap keys its sums with key(), so rows of
 * the same combination add up. sum rebuilds the query's key with the same key() and adds every
 * entry that agrees with the query on its non-root dimensions. Because both sides go through
 * key(), they drop and rename exactly the same dimensions.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.BgControlSetting;

public class BudgetAdjustCheckUtils {

    /**
     * Splits the dim@member parts of a key, so no dimension or member number may contain it.
     */
    private static final String SEP = "!!";

    /** Sums the rows' "adjustValue" (adjustdata) or "submitValue" per member combination, keyed as key() keys. */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> rows, String kind, String formType) {
        Map<String, BigDecimal> result = new HashMap<>();
        for (CompareDataPojo row : rows) {
            // Any kind other than "submitValue" reads the adjust data; rows whose value is null
            // are skipped.
            BigDecimal value = "submitValue".equals(kind) ? row.getSubmitValue() : row.getAdjustdata();
            if (value != null) {
                Map<String, String> dims = new HashMap<>();
                dims.put(SysDimensionEnum.Entity.getNumber(), row.getOrgnumber());
                dims.put(SysDimensionEnum.Account.getNumber(), row.getAccountNumber());
                dims.put(SysDimensionEnum.Period.getNumber(), row.getPreiod());
                dims.put(SysDimensionEnum.Year.getNumber(), row.getYearNumber());
                dims.put(SysDimensionEnum.Version.getNumber(), row.getVersionNumber());
                dims.put(SysDimensionEnum.Currency.getNumber(), row.getCurrencyNumber());
                dims.put(SysDimensionEnum.DataType.getNumber(), row.getDatatypeNumber());
                dims.put(SysDimensionEnum.ChangeType.getNumber(), row.getChangetypeNumber());
                dims.put(SysDimensionEnum.Metric.getNumber(), row.getMetricNumber());
                // Custom members are added last, so they overwrite a system dimension with the
                // same key.
                if (row.getCustomdimMemberMap() != null) {
                    dims.putAll(row.getCustomdimMemberMap());
                }
                // Rows with the same combination merge; for example, 100 and -30 give 70.
                result.merge(key(dims), value, BigDecimal::add);
            }
        }
        return result;
    }

    /** "dim@member!!..." in dimension order; BudgetPeriod counts as Period, the audit trail and non-dimensions are left out. */
    public static String key(Map<String, String> dims) {
        // The TreeMap sorts by dimension number, so the same combination always gives the same
        // key, whatever order the input map has.
        Map<String, String> sorted = new TreeMap<>();
        dims.forEach((dim, member) -> {
            if (member != null && !dim.equals(SysDimensionEnum.AuditTrail.getNumber()) && !dim.equals("billNumber")
                    && !dim.equals(SysDimensionEnum.InternalCompany.getNumber())) {
                // BudgetPeriod is stored as Period, so a bill row keyed by Period matches a query
                // keyed by BudgetPeriod. If a map holds both keys, one of them is lost.
                sorted.put(dim.equals(SysDimensionEnum.BudgetPeriod.getNumber()) ? SysDimensionEnum.Period.getNumber() : dim, member);
            }
        });
        StringBuilder sb = new StringBuilder();
        // Example: {b=y, a=x} gives "a@x!!b@y", and an empty map gives an empty string.
        sorted.forEach((dim, member) -> sb.append(sb.length() > 0 ? SEP : "").append(dim).append('@').append(member));
        return sb.toString();
    }

    /** Sums the values whose combination lies under the queried one (a root or missing member takes all); occupiedOnly sums what a negative value occupies. */
    public static BigDecimal sum(Map<String, BigDecimal> values, Map<String, String> query, boolean occupiedOnly) {
        Map<String, String> wanted = new HashMap<>();
        // A part whose member equals its dimension is a root and adds no condition. An empty key
        // splits into one part without '@', which is skipped.
        for (String part : key(query).split(SEP)) {
            String[] dm = part.split("@", 2);
            if (dm.length == 2 && !dm[0].equals(dm[1])) {
                wanted.put(dm[0], dm[1]);
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        next:
        for (Map.Entry<String, BigDecimal> e : values.entrySet()) {
            for (String part : e.getKey().split(SEP)) {
                String[] dm = part.split("@", 2);
                // An entry is excluded only when it names a wanted dimension with another member.
                // Dimensions absent from the entry or from the query pass.
                if (wanted.containsKey(dm[0]) && !wanted.get(dm[0]).equals(dm[1])) {
                    continue next;
                }
            }
            BigDecimal v = e.getValue();
            // Example: matching entries -50 and 20 give -30 without occupiedOnly and 50 with it.
            sum = sum.add(!occupiedOnly ? v : v.signum() < 0 ? v.negate() : BigDecimal.ZERO);
        }
        return sum;
    }

    public static boolean checkCustomDimExist(Long modelId, Long bizModelId) {
        return !BgControlUtils.getUserDefinedDimensions(modelId).isEmpty();
    }

    public static boolean checkAuditTrailParamRelation(Long modelId, String formType) {
        return ControlParamsSettingUtil.isAdjustCheck(modelId, formType);
    }

    public static String showMemberName(Member member) {
        if (member == null) {
            return "";
        }
        // Falls back to the number when the name is null or empty.
        return StringUtils.isNotEmpty(member.getName()) ? member.getName() : member.getNumber();
    }

    public static String showGroupName(BgControlSetting setting) {
        return setting == null || setting.getGroup() == null ? "" : setting.getGroup();
    }

    /**
     * Month, quarter and half-year get localized labels; any other type is shown as its raw value,
     * and null as an empty string.
     */
    public static String showCtrlSet(BgControlSetting setting) {
        String type = setting == null ? null : setting.getSettingType();
        if (BgControlSettingTypeEnum.MONTH.getNumber().equals(type)) {
            return ResManager.loadKDString("按月控制", "BudgetAdjustCheckUtils_0", "epm-eb-business");
        } else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(type)) {
            return ResManager.loadKDString("按季控制", "BudgetAdjustCheckUtils_1", "epm-eb-business");
        } else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(type)) {
            return ResManager.loadKDString("按半年控制", "BudgetAdjustCheckUtils_2", "epm-eb-business");
        }
        return type == null ? "" : type;
    }
}
