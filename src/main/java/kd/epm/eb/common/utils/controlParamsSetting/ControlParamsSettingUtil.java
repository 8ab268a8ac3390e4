/*
 * Reads a model's control parameters for one bill type. Each getter asks param for one column and
 * uses its own default when no row yields a value. The boolean flags go through Convert.toBool
 * with default true. param takes the first row, in query order, that is either generic (empty
 * billtype) or for the asked type and that has a non-null value in the column. A generic row
 * listed earlier can therefore shadow a type-specific one.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Control parameters of a model: rows of eb_controlparams (model, billtype - empty for every bill type -,
 * audittrail, audittrailshow, showbudgetbalance, showlimitbalance, reducebill, adjustcheck).
 * Without a value: adjustments are written on audit trail EBAdjust and read on the root AuditTrail (all), and the flags are on.
 */
public class ControlParamsSettingUtil {

    public static final String ENTITY = "eb_controlparams";

    public static String getAuditTrail(Long modelId, String formType, boolean isEbOrBgModel) {
        Object v = param(modelId, formType, "audittrail");
        return v == null ? "EBAdjust" : v.toString();
    }

    public static String getAuditTrailShow(Long modelId, String formType, boolean isEbOrBgModel) {
        Object v = param(modelId, formType, "audittrailshow");
        return v == null ? SysDimensionEnum.AuditTrail.getNumber() : v.toString();
    }

    public static boolean isShowBudgetBalance(Long modelId, String formType, boolean isEbParam) {
        return Convert.toBool(param(modelId, formType, "showbudgetbalance"), true);
    }

    public static boolean isShowLimitBalance(Long modelId, String formType, boolean isEbParam) {
        return Convert.toBool(param(modelId, formType, "showlimitbalance"), true);
    }

    public static boolean isOpenReduceBill(Long modelId, String billType) {
        return Convert.toBool(param(modelId, billType, "reducebill"), true);
    }

    public static boolean isAdjustCheck(Long modelId, String formType) {
        return Convert.toBool(param(modelId, formType, "adjustcheck"), true);
    }

    private static Object param(Long modelId, String formType, String field) {
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "billtype," + field, new QFilter("model", "=", modelId).toArray())) {
            String billType = row.getString("billtype");
            // Example: for bill1, rows (empty, null) and ("bill1", "T1") give "T1". For any other
            // type the first row is skipped for its null value and the second for its type, so the
            // default applies.
            if ((StringUtils.isEmpty(billType) || billType.equals(formType)) && row.get(field) != null) {
                return row.get(field);
            }
        }
        return null;
    }
}
