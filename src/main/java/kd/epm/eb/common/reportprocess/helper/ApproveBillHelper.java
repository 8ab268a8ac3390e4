/*
 * Reads approval bills from eb_approvebill. One method maps ids to their central bill type; the
 * other finds the bills whose parentid is in a given set. Both run a single query with an
 * in-filter and return hash-based results with no particular order.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

public class ApproveBillHelper {

    /**
     * Ids with no stored bill are absent from the map; each found id maps to a new
     * ApproveBillInfo.
     */
    public static Map<Long, ApproveBillInfo> queryBill(Set<Long> approveBillIds) {
        Map<Long, ApproveBillInfo> bills = new HashMap<>(16);
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,centralbilltype", new QFilter("id", "in", approveBillIds).toArray())) {
            bills.put(bill.getLong("id"), new ApproveBillInfo(bill.getLong("id"), bill.getString("centralbilltype")));
        }
        return bills;
    }

    /** 下级审批单：parentid 指向上级单据 */
    public static Set<Long> getSubApproveBillIdLists(Set<Long> parentBillIds) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id", new QFilter("parentid", "in", parentBillIds).toArray())) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
