/*
 * Deletes apply bills after BgApplyBillDelValidator passes; handleOperation runs inside the base
 * class's OLAP transaction. Each bill is grouped by model, scheme, year, version and data type.
 * Apply-type bills are gathered per group, and their OLAP data and entry rows are cleared in bulk
 * after the loop. Every other bill is rolled back one at a time from its central-approval view,
 * and its adjustment records are deleted. The dimension member quotes of all bills are removed
 * last.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public class BgApplyBillDelOp extends BgApplyBillBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 1.当前用户是模型管理员或者创建人才能删除单据
        e.addValidator(new BgApplyBillDelValidator());
    }

    @Override
    protected void handleOperation(BeginOperationTransactionArgs e) {
        DynamicObject[] billObjects = e.getDataEntities();
        //获取体系
        Long modelId = getModelId(billObjects);
        //查询单据对应的子模板
        Map<String, Set<Long>> templateInBill = getTemplateByBill(billObjects, modelId);

        //删除数据，顺带删除申请单分录和预算审批记录
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> applyBills = new HashMap<>(16);
        Map<SchemeAssignDimGroup,Set<String>> schemeAssignRecordIdToMapBills=new HashMap<>(16);
        for (DynamicObject billObj : billObjects) {
            String billType = billObj.getString("billtype");
            String billNumber = billObj.getString("billnumber");
            DynamicObject schemeobj = billObj.getDynamicObject("applyscheme");
            Long bizCtrlRangeId= schemeobj.getLong("bizrange.id");
            Long reportSchemeId =schemeobj.getLong("id");
            // Bills that share model, scheme, year, version and data type fall into one group, and
            // their OLAP data is cleared together.
            SchemeAssignDimGroup schemeAssignDimGroup =
                    new SchemeAssignDimGroup(modelId,reportSchemeId,billObj.getLong("year.id")
                            ,billObj.getLong("version.id"),billObj.getLong("datatype.id"));
            if (ApplyBillType.isApplyBill(billType)) {
                // Keyed by bill number, so two bills with the same number keep only the later
                // template set.
                applyBills.put(billNumber, templateInBill.get(billNumber));
                Set<String> billNums = schemeAssignRecordIdToMapBills.computeIfAbsent(schemeAssignDimGroup, key->new HashSet<>(16));
                billNums.add(billNumber);
            } else {
                //查看分录将没有添加别的单据的分录删除
                Long collectOrgId = billObj.getLong("collectorg.id");
                Set<Long> tempIds=templateInBill.get(billNumber);
                String selappbills=billObj.getString("selappbills");
                // selappbills holds a JSON set of selected bill ids; an empty string yields an
                // empty set.
                Set<Long> selAppBills=StringUtil.isEmptyString(selappbills)? new HashSet<>(16) : SerializationUtils.fromJsonString(selappbills, HashSet.class);
                // Builds the central-approval view of this bill for its collecting org, templates
                // and scheme. rollbackBillData uses this view to restore the data.
                CentralAppShowInfo showInfo= CentralAppBillService.getInstance()
                        .getCenAppInfosByEntity(billObj,collectOrgId,new ArrayList<>(tempIds),
                                modelId,bizCtrlRangeId,true,selAppBills,schemeobj.getLong("id"),true);
                ApplyBillPluginUitl.rollbackBillData(billNumber,schemeAssignDimGroup,new HashSet<>(16),modelId,billType,showInfo);
                // Removes the adjustment records whose approval bill number is this bill.
                DeleteServiceHelper.delete("eb_centralappadjrecord", new QFilter[]{new QFilter("approvebillno", "in", Collections.singleton(billNumber))});
            }
        }

        // Skipped when the batch contains no apply-type bills.
        if (!applyBills.isEmpty()){
            // 测算表清除
            BgApplyBillUtils.getInstance().clearBillOlapData(applyBills, schemeAssignRecordIdToMapBills, modelCacheHelper,null, false);
            //删除业务表中分录单据，否则会持续添加。
            BgApplyBillUtils.getInstance().deleteBillEntryData(applyBills);
        }
        // 删除维度选值
        deleteMembQuote(billObjects);
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("删除", "BgApplyBillBaseOp_3", "epm-eb-opplugin");
    }

    private void deleteMembQuote(DynamicObject[] billObjects) {
        Set<Long> billIds = new HashSet<>(billObjects.length);
        for (DynamicObject billObj : billObjects) {
            billIds.add(billObj.getLong("id"));
        }
        BgApplyBillUtils.getInstance().deleteDimQuote(billIds);
    }

    /**
     * 获取单据对应的子模板
     *
     * @param bills 单据
     * @param modelId 体系Id
     * @return 单号到子模板的映射
     */
    private Map<String, Set<Long>> getTemplateByBill(DynamicObject[] bills, Long modelId) {
        // Null or empty input gives an empty map.
        if (bills == null || bills.length == 0) {
            return new HashMap<>(16);
        }
        Map<String, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            String billNumber = bill.getString("billnumber");
            Long orgId = bill.getLong("org.id");
            Long applySchemeId = bill.getLong("applyscheme.id");
            result.put(billNumber, BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, applySchemeId,modelId));
        }

        return result;
    }

}
