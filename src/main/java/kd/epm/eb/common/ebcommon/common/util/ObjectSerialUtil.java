/*
 * Parses JSON text with fastjson into the generic type captured by the given TypeReference.
 */
package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class ObjectSerialUtil {

    public static <T> T parseObject(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }
}
