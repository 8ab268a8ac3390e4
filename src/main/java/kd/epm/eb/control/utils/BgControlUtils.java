package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.cube.OlapCube;

/**
 * How budget control reads the cube, in one place. The budget of a member combination is the cube's value for it.
 * What was executed and what is occupied lie on the same combination with DataType ACTUAL and OCCUPATION.
 * A member equal to its dimension's number is the dimension's root: every member (e.g. AuditTrail=AuditTrail).
 */
public class BgControlUtils {

    public static final String ACTUAL = "Actual";
    public static final String OCCUPATION = "Occupation";

    /** The cube coordinate of a query map: roots and keys that are no dimension (billNumber) left out. */
    public static Map<String, String> coordinate(Map<String, String> dims) {
        Map<String, String> coordinate = new HashMap<>();
        dims.forEach((dim, member) -> {
            if (member != null && !dim.equals(member) && !"billNumber".equals(dim)) {
                coordinate.put(dim, member);
            }
        });
        return coordinate;
    }

    public static Map<String, String> withDataType(Map<String, String> coordinate, String dataType) {
        Map<String, String> result = new HashMap<>(coordinate);
        result.put(SysDimensionEnum.DataType.getNumber(), dataType);
        return result;
    }

    /** Executed plus occupied. */
    public static BigDecimal getUsed(long modelId, Map<String, String> coordinate) {
        return OlapCube.getValue(modelId, withDataType(coordinate, ACTUAL)).add(OlapCube.getValue(modelId, withDataType(coordinate, OCCUPATION)));
    }

    /** The model's custom dimensions (epm_dimension rows that are no system dimension), in dseq order. */
    public static List<Dimension> getUserDefinedDimensions(Long modelId) {
        List<Dimension> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "number,name",
                new QFilter("model", "=", modelId).and("issysdimension", "=", false).toArray(), "dseq")) {
            dims.add(new Dimension(row.getString("number"), row.getString("name")));
        }
        return dims;
    }

    public static String getMemberString(IBudgetBalance ibe, boolean flag, Collection<Dimension> userDefinedDims) {
        StringBuilder sb = new StringBuilder();
        for (Dimension dim : userDefinedDims) {
            Member member = ibe.getMember(flag, dim.getNumber());
            if (member != null && !dim.getNumber().equals(member.getNumber())) {
                sb.append(sb.length() > 0 ? "，" : "").append(dim.getName()).append(":").append(BudgetAdjustCheckUtils.showMemberName(member));
            }
        }
        return sb.toString();
    }
}
