package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NumberCheckUtils {

    /** A number is letters, digits, "_", "-" and "."; it gives the message, or null when the number is fine. */
    public static String checkNumberRule(String number) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-common");
        }
        if (!number.matches("[A-Za-z0-9_.\\-]+")) {
            return ResManager.loadKDString("编码只能由字母、数字、“_”、“-”和“.”组成。", "NumberCheckUtils_1", "epm-eb-common");
        }
        return null;
    }

    /** Whether a record other than id matches the filters. */
    public static boolean checkNumberExist(String entityNumber, QFilter[] filters, Long id) {
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filters)) {
            if (row.getLong("id") != (id == null ? 0L : id)) {
                return true;
            }
        }
        return false;
    }
}
