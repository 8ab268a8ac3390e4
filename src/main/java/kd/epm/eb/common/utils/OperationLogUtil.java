/*
 * Builds one operation-log row per call and saves it at once. The row holds the app, the entity,
 * the bill number and id, the localized operation name and a formatted description, stamped with
 * the current user and time.
 */
package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The operation log: rows of eb_oplog {appnumber, entity, billno, billid, opname, description, user, time}. */
public class OperationLogUtil {

    public static void log(String appNumber, String entityNumber, String billNo, String billId, MultiLangEnumBridge opName,
                           MultiLangEnumBridge description, String[] args) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_oplog");
        row.set("appnumber", appNumber);
        row.set("entity", entityNumber);
        row.set("billno", billNo);
        row.set("billid", billId);
        row.set("opname", opName == null ? null : opName.loadKDString());
        // Each element of args fills one placeholder of the pattern. Unlike opName, description
        // must not be null, because loadKDString is called on it directly.
        row.set("description", String.format(description.loadKDString(), (Object[]) args));
        row.set("user", UserUtils.getUserId());
        row.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
