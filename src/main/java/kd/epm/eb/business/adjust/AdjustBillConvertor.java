/*
 * Turns a stored adjustment bill into an AdjustBill whose rows carry the cube coordinates and
 * amounts that the adjustment services write and read. Bill-level members form a header map. Each
 * detail row copies that header and adds its own members. The bill's entity type picks the layout:
 * overall bills key rows by budget period and metric and use dataset-filtered custom dimensions.
 * Other bills key rows by year and period and use every custom dimension of the model.
 */
package kd.epm.eb.business.adjust;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustBillConvertor {

    /** The bill's detail rows (adjdetailentity) with the cube coordinates their adjustment is written to. */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean withRows) {
        long modelId = bill.getLong("model");
        long bizModelId = bill.getLong("bizmodel");
        // A bill of the entity eb_bgmadjustbill takes the overall path below; every other entity
        // type takes the year and period path.
        boolean overall = AdjustHelper.BGM_BILL.equals(bill.getDataEntityType().getName());
        // An empty billtype falls back to the plain adjust type, and that resolved type also picks
        // the audit trail member below.
        String billType = StringUtils.isEmpty(bill.getString("billtype")) ? EbAdjBillTypeEnum.adjust.getNumber() : bill.getString("billtype");
        AdjustBill adjustBill = new AdjustBill(modelId, billType);
        if (!withRows) {
            return adjustBill;
        }
        Map<String, String> header = new HashMap<>();
        put(header, SysDimensionEnum.Version, bill, "version");
        put(header, SysDimensionEnum.DataType, bill, "datatype");
        put(header, SysDimensionEnum.Currency, bill, "currency");
        put(header, SysDimensionEnum.ChangeType, bill, "changetype");
        header.put(SysDimensionEnum.AuditTrail.getNumber(), ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId)));
        Map<String, Dimension> customDims = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Each row gets its own copy of the header, so one row's members never leak into the
            // next row.
            Map<String, String> dims = new HashMap<>(header);
            put(dims, SysDimensionEnum.Entity, row, "entity");
            put(dims, SysDimensionEnum.Account, row, "account");
            Map<String, Dimension> rowDims = customDims;
            if (overall) {
                put(dims, SysDimensionEnum.BudgetPeriod, row, "budgetperiod");
                put(dims, SysDimensionEnum.Metric, row, "metric");
                // An account with no dataset yields 0, so every custom dimension is kept and no
                // ICNone member is added.
                Long datasetId = AdjustHelper.getDatasetId(row.getLong("account"));
                rowDims = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDims);
                if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                    dims.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                }
            } else {
                put(dims, SysDimensionEnum.Year, bill, "year");
                put(dims, SysDimensionEnum.Period, row, "period");
            }
            for (Map.Entry<String, Dimension> dim : rowDims.entrySet()) {
                DynamicObject member = row.getDynamicObject(dim.getKey());
                // An empty custom-dimension field is written as that dimension's none member, so
                // each row names every custom dimension kept for it.
                dims.put(dim.getValue().getNumber(), member == null ? dim.getValue().getNoneNumber() : member.getString("number"));
            }
            // The index is the row's position in adjdetailentity; getRowBudgetData reports values
            // by this index within the row's group.
            adjustBill.getRows().add(new AdjustBill.Row(i, row.getString("groupnum"), dims, row.getBigDecimal("adjustdata"), row.getBigDecimal("submitvalue")));
        }
        return adjustBill;
    }

    /**
     * A field with no member adds no key, so that dimension is absent from the coordinate rather
     * than mapped to null.
     */
    private static void put(Map<String, String> dims, SysDimensionEnum dim, DynamicObject obj, String field) {
        DynamicObject member = obj.getDynamicObject(field);
        if (member != null) {
            dims.put(dim.getNumber(), member.getString("number"));
        }
    }
}
