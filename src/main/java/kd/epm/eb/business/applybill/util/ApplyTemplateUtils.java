/*
 * Reads application-template settings in three ways. It builds the member quotes a template holds,
 * turns a stored template into the grid configuration of its business entry, and loads a bill's
 * entry rows straight from the database. convertToBaseConfig decides which columns the grid has
 * and their positions. getEntityData lays out values in the order of the column list it receives,
 * so passing the configured entry columns gives arrays that match columnIndex.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ApplyTemplateUtils {

    /**
     * The template quotes its dataset, the dimension of each member column, and the fixed member of each hidden
     * dimension (or the dimension itself when that member is not found).
     */
    public static List<MemberQuoteDao> getTemplateMemberQuotes(Long modelId, Long datasetId, Long resourceId, ColumnList columnList,
                                                               List<TempDimConfig> hideDimConfigs, IModelCacheHelper modelCache) {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.ApplyTemplate;
        // The dataset quote uses 0 as its dimension id.
        if (IDUtils.isNotNull(datasetId)) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, 0L, datasetId, MemberTypeEnum.DATASET, resource, resourceId));
        }
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        // The LinkedHashSet merges a dimension named by several columns or hidden settings into
        // one dimension quote, in first-seen order.
        Set<Dimension> dims = new LinkedHashSet<>();
        for (BaseColumn column : columnList.getColumns()) {
            Dimension dimension = column.getDimnumber() == null ? null : dimensionMap.get(column.getDimnumber());
            if (dimension != null) {
                dims.add(dimension);
            }
        }
        if (hideDimConfigs != null) {
            for (TempDimConfig config : hideDimConfigs) {
                Dimension dimension = config.getDimnumber() == null ? null : dimensionMap.get(config.getDimnumber());
                if (dimension == null) {
                    continue;
                }
                // A hidden setting without a view is looked up, and recorded, under view 0.
                Long viewId = config.getViewid() == null ? 0L : config.getViewid();
                Member member = modelCache.getMember(dimension.getNumber(), viewId, config.getMembernumber());
                if (member != null) {
                    MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), resource, resourceId);
                    quote.getMemberViewMap().put(member.getId(), viewId);
                    quotes.add(quote);
                } else {
                    // A hidden member that cannot be resolved falls back to quoting its whole
                    // dimension.
                    dims.add(dimension);
                }
            }
        }
        // Dimension quotes come after the dataset quote and the member quotes.
        for (Dimension dimension : dims) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, resource, resourceId));
        }
        return quotes;
    }

    /** The business grid of a template (eb_applytemplate): its "e" columns, in the table its entityinfomap names. */
    public static EntryTemplateConfig convertToBaseConfig(DynamicObject tempObj, FormTypeEnum formType, IModelCacheHelper modelCache,
                                                          Map<String, Map<String, String>> dimValSetting) {
        // The column layout is stored as JSON in entrycfgjson_tag, and the entry table is looked
        // up in its entityinfomap under bizentryentity.
        ColumnList columnList = SerializationUtils.fromJsonString(tempObj.getString("entrycfgjson_tag"), ColumnList.class);
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setTemplateID(tempObj.getLong("id"));
        config.setNumber(tempObj.getString("number"));
        config.setName(tempObj.getString("name"));
        config.setEntryTable(columnList.getEntityinfomap().get("bizentryentity"));
        List<BaseColumn> columns = new ArrayList<>();
        Map<String, Integer> columnIndex = new HashMap<>(16);
        for (BaseColumn column : columnList.getColumns()) {
            // Only columns of category e enter the grid. columnIndex maps each key to its place
            // among them, e.g. columns a(e), b and c(e) give a to 0 and c to 1.
            if ("e".equals(column.getCategory())) {
                columnIndex.put(column.getKey(), columns.size());
                columns.add(column);
                if (SysDimensionEnum.Entity.getNumber().equals(column.getDimnumber())) {
                    // If several grid columns use the Entity dimension, the last one becomes the
                    // org column.
                    config.setOrgColumnKey(column.getKey());
                }
            }
        }
        config.setEntryColumns(columns);
        config.setColumnIndex(columnIndex);
        return config;
    }

    /** The bill's rows of an entry table, each with the columns' values in their order. */
    public static List<Object[]> getEntityData(String entryTable, Long billId, List<BaseColumn> columns) {
        List<Object[]> rows = new ArrayList<>();
        // A missing bill id or a blank table name gives an empty list without touching the
        // database.
        if (IDUtils.isNull(billId) || entryTable == null || entryTable.isEmpty()) {
            return rows;
        }
        StringBuilder sql = new StringBuilder("SELECT fid");
        columns.forEach(column -> sql.append(", f").append(column.getKey()));
        // Each column is selected as f plus its key; the bill id is bound as the query parameter,
        // and fseq keeps the entry's row order.
        sql.append(" FROM ").append(entryTable).append(" WHERE fbillid = ? ORDER BY fseq");
        for (Map<String, Object> row : DB.query(DBRoute.of("epm"), sql.toString(), billId)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                // Values are read under f plus the lowercased key; fid is selected but not copied
                // into the arrays.
                values[i] = row.get("f" + columns.get(i).getKey().toLowerCase());
            }
            rows.add(values);
        }
        return rows;
    }
}
