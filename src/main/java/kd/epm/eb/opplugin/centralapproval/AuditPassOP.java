/*
 * After the "audit" operation completes, sets the itemstatus of each master bill whose sub bills
 * were in the operation. The value is derived from the statuses of all its non-cancelled sub
 * bills. If every such sub bill has status "D", the master becomes FULL_APPROVE; if only some do,
 * it becomes PART_APPROVE; with none at "D", itemstatus is left unchanged.
 */
package kd.epm.eb.opplugin.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;

/**
 * 中心集成审批表 单据操作插件 审批通过 更新基础主单-审批单据状态
 */
public class AuditPassOP extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs only for the "audit" key, and only after the operation's transaction, so the query
        // below reads the stored statuses of the sub bills just audited.
        if (e.getOperationKey().equals("audit")) {
            updateMasterState(e);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // parentid is needed below to find each sub bill's master.
        e.getFieldKeys().add("parentid");
    }

    /**
     * 根据子单更新主单状态
     *
     * @param e 操作参数
     */
    public void updateMasterState(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ids = new ArrayList<>(16);
        Map<Long, Long> subbillIdMapParentId = new HashMap<>(16);

        for (DynamicObject dataEntity : dataEntities) {
            Long parentid = dataEntity.getLong("parentid");
            // Only sub bills with a positive parentid are counted; master bills in the operation
            // are ignored.
            if (parentid != null && parentid > 0) {
                Long id = dataEntity.getLong("id");
                ids.add(id);
                subbillIdMapParentId.put(id,parentid);
            }
        }
        if(!ids.isEmpty()){
            // The list can repeat a parent id when several sub bills share a master; the "in"
            // filter and the load accept that.
            List<Long> parentids = new ArrayList<>(subbillIdMapParentId.values());
            QFilter qFilter = new QFilter("parentid","in",parentids);
            qFilter.and(new QFilter("billstatus","!=",AppBillStatusEnum.CANCEL.getNumber()));
            DynamicObjectCollection query = QueryServiceHelper.query("eb_centralappbill", "id,parentid,billstatus", qFilter.toArray());
            Map<Long,List<String>> parentIdMapStatus = new HashMap<>(16);
            for(DynamicObject data : query){
                // Groups the status of every non-cancelled sub bill by its master id, not just
                // those in this operation.
                List<String> status = parentIdMapStatus.computeIfAbsent(data.getLong("parentid"),x->new ArrayList<>(16));
                status.add(data.getString("billstatus"));
            }

            DynamicObject[] ebCentralappbills =
                    BusinessDataServiceHelper.load(parentids.toArray(), EntityMetadataCache.getDataEntityType("eb_centralappbill"));
            if(ebCentralappbills != null && ebCentralappbills.length > 0){
                for(DynamicObject ebCentralappbill : ebCentralappbills){
                    Long id = ebCentralappbill.getLong("id");
                    List<String> status = parentIdMapStatus.get(id);
                    // For example, statuses [D, D] give FULL_APPROVE and [D, C] give PART_APPROVE,
                    // while [C] leaves itemstatus unchanged.
                    if(status.stream().allMatch(s->s.equals("D"))){
                        ebCentralappbill.set("itemstatus", AppBillSubStatusEnum.FULL_APPROVE.getNumber());
                    }else if(status.stream().anyMatch(s->s.equals("D"))){
                        ebCentralappbill.set("itemstatus", AppBillSubStatusEnum.PART_APPROVE.getNumber());
                    }
                }
                // Saves every loaded master bill, whether or not its itemstatus changed.
                SaveServiceHelper.save(ebCentralappbills);
            }
        }
    }
}
