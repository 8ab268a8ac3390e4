/*
 * Converts central approval bill rows into ApproveBill objects and writes their workflow fields
 * back. createApproveBill copies the header fields, parses the processplan JSON into Long keys
 * with string sets, and lists the report entries. save reloads each bill by id and stores its
 * status, auditor, audit date, current node and plan. It writes the plan with string keys so that
 * createApproveBill can parse them back.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.utils.StringUtils;

/** Reads and writes central approval bills (eb_centralappbill) as ApproveBill objects. */
public class ApproveBillUtil {

    public static final String ENTITY = "eb_centralappbill";
    private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return INSTANCE;
    }

    public ApproveBill getApproveBill(QFilter filter) {
        // Loads all fields of the first matching bill; no match gives null.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ENTITY, "*", filter.toArray());
        return bill == null ? null : createApproveBill(bill);
    }

    public List<ApproveBill> getApproveBills(QFilter filter) {
        List<ApproveBill> bills = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ENTITY, "*", filter.toArray())) {
            bills.add(createApproveBill(bill));
        }
        return bills;
    }

    public ApproveBill createApproveBill(DynamicObject bill) {
        ApproveBill approveBill = new ApproveBill();
        approveBill.setId(bill.getLong("id"));
        approveBill.setBillNo(bill.getString("billno"));
        approveBill.setModel(bill.getLong("model"));
        approveBill.setParentId(bill.getLong("parentid"));
        approveBill.setBillStatus(AppBillStatusEnum.getByNumber(bill.getString("billstatus")));
        approveBill.setAuditor(bill.getLong("auditor"));
        approveBill.setAuditDate(bill.getDate("auditdate"));
        approveBill.setCurNode(bill.getString("curnode"));
        String plan = bill.getString("processplan");
        // An empty plan leaves the bill's plan unset. For example, {"1001":["a","b"]} becomes
        // 1001L mapped to {a, b}, and a key that is not a number makes Long.valueOf throw.
        if (StringUtils.isNotEmpty(plan)) {
            Map<Long, Set<String>> plans = new HashMap<>(16);
            JSONObject json = JSON.parseObject(plan);
            json.keySet().forEach(user -> plans.put(Long.valueOf(user), new HashSet<>(json.getJSONArray(user).toJavaList(String.class))));
            approveBill.setCentralProcessPlan(plans);
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("centralapprptentity")) {
            // Each report entry adds a pair of report bill number and sum bill number to the
            // bill's list.
            approveBill.getApproveBillEntries().add(new ApproveBillEntry(entry.getString("reportbillno"), entry.getString("sumbillno")));
        }
        return approveBill;
    }

    public void save(Collection<ApproveBill> approveBills) {
        List<DynamicObject> rows = new ArrayList<>();
        for (ApproveBill approveBill : approveBills) {
            // Each bill must still exist, because the loaded row is used at once. Entries and all
            // other fields keep their stored values.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(approveBill.getId(), ENTITY);
            row.set("billstatus", approveBill.getBillStatus() == null ? null : approveBill.getBillStatus().getNumber());
            row.set("auditor", approveBill.getAuditor());
            row.set("auditdate", approveBill.getAuditDate());
            row.set("curnode", approveBill.getCurNode());
            // A null plan is stored as null, and WriteNonStringKeyAsString writes the Long keys as
            // JSON strings.
            row.set("processplan", approveBill.getCentralProcessPlan() == null ? null : JSON.toJSONString(approveBill.getCentralProcessPlan(),
                    SerializerFeature.WriteNonStringKeyAsString));
            rows.add(row);
        }
        // All bills are saved in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
