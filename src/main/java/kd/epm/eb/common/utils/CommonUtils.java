/*
 * Builds a fresh AdjustParam on each call from one query on the model's stored setting.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;

public class CommonUtils {

    /** 体系的审批调整参数 eb_adjustparam {model, canunsubmit}；未设置时不允许撤销 */
    public static AdjustParam getAdjustParam(Long modelId) {
        AdjustParam param = new AdjustParam();
        DynamicObject row = QueryServiceHelper.queryOne("eb_adjustparam", "canunsubmit", new QFilter("model", "=", modelId).toArray());
        // A missing row short-circuits before getBoolean, so an unknown model id yields false
        // instead of a NullPointerException.
        param.setCanunsubmit(row != null && row.getBoolean("canunsubmit"));
        return param;
    }
}
