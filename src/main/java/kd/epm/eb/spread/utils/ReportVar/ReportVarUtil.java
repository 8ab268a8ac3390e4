/*
 * Turns a scheme assignment group's year, version and data type ids into report variables keyed by
 * the system dimension numbers.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** The report variables of a scheme assignment: dimension number -> {"id": member id}. */
public class ReportVarUtil {

    public static Map<String, Map<String, String>> getVarInfo(SchemeAssignDimGroup group) {
        // LinkedHashMap keeps the order Year, Version, DataType for any caller that iterates, and
        // each inner Map.of is immutable.
        Map<String, Map<String, String>> vars = new LinkedHashMap<>();
        vars.put(SysDimensionEnum.Year.getNumber(), Map.of("id", String.valueOf(group.getYearId())));
        vars.put(SysDimensionEnum.Version.getNumber(), Map.of("id", String.valueOf(group.getVersionId())));
        vars.put(SysDimensionEnum.DataType.getNumber(), Map.of("id", String.valueOf(group.getDataTypeId())));
        return vars;
    }
}
