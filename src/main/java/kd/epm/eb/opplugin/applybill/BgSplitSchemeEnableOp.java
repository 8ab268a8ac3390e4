/*
 * Cancels the operation on a scheme when any selected scheme is already referenced by a decompose
 * bill. It gathers the id and number of each selected scheme and queries eb_bgdecompose for rows
 * whose decomposescheme is one of those ids. If any match, it cancels the whole batch with a
 * message listing the matched scheme numbers.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BgSplitSchemeEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Entities with the same id collapse to one entry, and the last number read wins.
        Map<Long, String> idNumMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idNumMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        // Skips the query when nothing is selected, so the filter never gets an empty in list.
        if (idNumMap.size() > 0){
            Set<Long> splitSchemeIds = checkHasSplitBillScheme(idNumMap.keySet());
            if (splitSchemeIds.size() > 0){
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("方案",
                        "BgSplitSchemeEnableOp_1", "epm-eb-opplugin"))
                        .append("[");
                for (Long id : splitSchemeIds) {
                    sb.append(idNumMap.get(id)).append(',');
                }
                // Drops the trailing comma, which is always present because at least one id
                // matched. For example, ids matching numbers S1 and S2 give "[S1,S2]", in HashSet
                // order.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                sb.append(ResManager.loadKDString("已生成分解单，不可禁用",
                        "BgSplitSchemeEnableOp_2", "epm-eb-opplugin"));
                // The whole operation is cancelled, including the schemes that have no decompose
                // bills.
                e.setCancel(true);
                e.setCancelMessage(sb.toString());
            }
        }
    }


    /**
     * Returns the distinct scheme ids that at least one decompose bill references, or an empty set
     * when none do.
     */
    private Set<Long> checkHasSplitBillScheme(Set<Long> schemeIds){
        DynamicObjectCollection splitBillObjs = QueryServiceHelper.query("eb_bgdecompose", "decomposescheme",
                new QFilter[] { new QFilter("decomposescheme", "in", schemeIds) });
        Set<Long> result = new HashSet<Long>(16);
        for (DynamicObject dynamicObject : splitBillObjs) {
            result.add(dynamicObject.getLong("decomposescheme"));
        }
        return result;
    }
}
