/*
 * Strips rejected approval bills out of decomposition adjustments, reached through the shared
 * instance from getInstance.
 */
package kd.epm.eb.business.decompose.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataDecomposeService {

    private static final DataDecomposeService INSTANCE = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return INSTANCE;
    }

    /** 去掉调整方案 eb_decomposeadjust 中这些审批单的过程数据，没有过程数据的方案一并删除 */
    public void rejectAdjust(Set<Long> approveBillIds) {
        // Only adjustments that have at least one sub row referencing the given bills are loaded.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("eb_decomposeadjust", "eb_decomposeadjustsub.approvebill",
                new QFilter("eb_decomposeadjustsub.approvebill", "in", approveBillIds).toArray());
        for (DynamicObject adjust : adjusts) {
            DynamicObjectCollection subs = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
            // Drops every sub row that points at any of the given bills, so an adjustment citing
            // two of them loses both rows.
            subs.removeIf(sub -> approveBillIds.contains(sub.getLong("approvebill")));
            // An adjustment left with no sub rows is deleted by its primary key instead of being
            // saved empty.
            if (subs.isEmpty()) {
                DeleteServiceHelper.delete("eb_decomposeadjust", new QFilter("id", "=", adjust.getPkValue()).toArray());
            } else {
                SaveServiceHelper.save(new DynamicObject[]{adjust});
            }
        }
    }
}
