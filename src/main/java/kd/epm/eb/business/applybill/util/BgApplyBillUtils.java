/*
 * Reads and removes the data behind apply bills: the templates a scheme gives an org, a bill's
 * year, version and data-type ids, its cube cells, its entry-table rows and its member quotes; it
 * also gathers entry rows for central approval. getAuditBillData tags each entry row with its
 * apply bill number as the last element, and selectEntityDataForCollectBillSubmit reads that
 * element back to group the rows' orgs by template and bill. The class keeps no state, and the one
 * shared instance comes from getInstance.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.olap.cube.OlapCube;

/**
 * The data of apply bills. A bill's cube cells lie on the AuditTrail member numbered as the bill; its entry rows are
 * the rows of the templates' entry tables whose fbillid is the bill's id.
 */
public class BgApplyBillUtils {

    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    /** The templates of the scheme (rows of its entryentity) that are for every org or for this org. */
    public Set<Long> getTemplateByOrg(Long orgId, Long applySchemeId, Long modelId) {
        // LinkedHashSet keeps the scheme's row order and drops a template listed twice, such as
        // once for org 0 and again for this org.
        Set<Long> templateIds = new LinkedHashSet<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(applySchemeId, "eb_bgapplyscheme");
        if (scheme != null) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                // A row with org 0 means the template applies to every org. orgId is unboxed for
                // the comparison, so it must not be null.
                if (row.getLong("org") == 0L || row.getLong("org") == orgId) {
                    templateIds.add(row.getLong("template"));
                }
            }
        }
        return templateIds;
    }

    public Map<String, Long> selectDVYOnBillObj(DynamicObject bill) {
        // Maps the Year, Version and DataType dimension numbers to the ids of the bill's year,
        // version and datatype members.
        Map<String, Long> ids = new HashMap<>(4);
        ids.put(SysDimensionEnum.Year.getNumber(), bill.getLong("year.id"));
        ids.put(SysDimensionEnum.Version.getNumber(), bill.getLong("version.id"));
        ids.put(SysDimensionEnum.DataType.getNumber(), bill.getLong("datatype.id"));
        return ids;
    }

    /** Removes the cube cells of the bills of each group; scope adds members of other dimensions to keep to. */
    public void clearBillOlapData(Map<String, Set<Long>> billTemplates, Map<SchemeAssignDimGroup, Set<String>> groupBills,
                                  IModelCacheHelper modelCache, Map<String, Set<String>> scope, boolean async) {
        for (Map.Entry<SchemeAssignDimGroup, Set<String>> group : groupBills.entrySet()) {
            // Each group gets a fresh copy of scope, so adding AuditTrail neither changes the
            // caller's map nor carries one group's bills into the next. Any AuditTrail entry
            // already in scope is replaced in the copy.
            Map<String, Set<String>> cells = scope == null ? new HashMap<>(4) : new HashMap<>(scope);
            cells.put(SysDimensionEnum.AuditTrail.getNumber(), group.getValue());
            // Clears the cells in the group's model whose AuditTrail member is one of the group's
            // bill numbers, narrowed by any scope dimensions.
            OlapCube.clear(group.getKey().getModelId(), cells);
        }
    }

    public void deleteBillEntryData(Map<String, Set<Long>> billTemplates) {
        for (Map.Entry<String, Set<Long>> bill : billTemplates.entrySet()) {
            // The keys are bill numbers, and the id is looked up because the entry tables link
            // rows by fbillid.
            DynamicObject billRow = QueryServiceHelper.queryOne("eb_bgapplybill", "id", new QFilter("billnumber", "=", bill.getKey()).toArray());
            // A number with no bill, or with no templates, is skipped before any template is
            // loaded.
            if (billRow == null || bill.getValue() == null || bill.getValue().isEmpty()) {
                continue;
            }
            for (DynamicObject template : BusinessDataServiceHelper.load("eb_applytemplate", "entrycfgjson_tag",
                    new QFilter("id", "in", bill.getValue()).toArray())) {
                // The column config in entrycfgjson_tag lists entry tables in its entityinfomap,
                // and this bill's rows are deleted from every table listed there.
                ColumnList columns = SerializationUtils.fromJsonString(template.getString("entrycfgjson_tag"), ColumnList.class);
                for (String table : columns.getEntityinfomap().values()) {
                    DB.execute(DBRoute.of("epm"), "DELETE FROM " + table + " WHERE fbillid = ?", billRow.getLong("id"));
                }
            }
        }
    }

    public void deleteDimQuote(Set<Long> billIds) {
        // Removes the member-quote records whose resource type is ApplyBill and whose resource is
        // one of these bills.
        DeleteServiceHelper.delete("eb_memberquote", new QFilter("resourcetype", "=", MemberQuoteResourceEnum.ApplyBill.name())
                .and("resource", "in", billIds).toArray());
    }

    /** Each template's rows of the collected apply bills; a row ends with the number of its bill. */
    public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber,
                                                        Map<String, EntryTemplateConfig> templates, boolean reload) {
        Map<String, List<Object[]>> data = new HashMap<>(16);
        for (EntryTemplateConfig template : templates.values()) {
            // Templates that share a number add to the same list.
            List<Object[]> rows = data.computeIfAbsent(template.getNumber(), k -> new ArrayList<>());
            showInfo.getAppBills().forEach((billId, number) -> {
                // Rows are read for each apply bill id in showInfo, from the template's entry
                // table and columns.
                for (Object[] row : ApplyTemplateUtils.getEntityData(template.getEntryTable(), billId, template.getEntryColumns())) {
                    // The copy is one slot longer and holds the bill number last. For example, a
                    // row of 3 values becomes 4, with the number at index 3, which
                    // selectEntityDataForCollectBillSubmit reads as row[length - 1].
                    Object[] withBill = Arrays.copyOf(row, row.length + 1);
                    withBill[row.length] = number;
                    rows.add(withBill);
                }
            });
        }
        return data;
    }

    /** Template id -> (apply bill number -> orgs of its rows). */
    public Map<Long, Map<String, Set<Long>>> selectEntityDataForCollectBillSubmit(Map<String, List<Object[]>> rowData,
                                                                                   Map<String, EntryTemplateConfig> templates) {
        Map<Long, Map<String, Set<Long>>> orgIds = new HashMap<>(16);
        for (Map.Entry<String, List<Object[]>> rows : rowData.entrySet()) {
            // Each key of rowData must be a template number found in templates; otherwise
            // getTemplateID is called on null.
            EntryTemplateConfig template = templates.get(rows.getKey());
            Map<String, Set<Long>> billOrgs = orgIds.computeIfAbsent(template.getTemplateID(), k -> new HashMap<>(16));
            for (Object[] row : rows.getValue()) {
                // Every bill seen gets an entry, with an empty org set when the template has no
                // org column.
                Set<Long> orgs = billOrgs.computeIfAbsent((String) row[row.length - 1], k -> new HashSet<>(16));
                if (template.getOrgColumnKey() != null) {
                    // The org column's index comes from the template's column map, and the value
                    // at that index must be a Long.
                    orgs.add((Long) row[template.getColumnIndex().get(template.getOrgColumnKey())]);
                }
            }
        }
        return orgIds;
    }
}
