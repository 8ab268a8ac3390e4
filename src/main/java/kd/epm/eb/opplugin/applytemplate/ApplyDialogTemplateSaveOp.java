/*
 * Rebuilds the database tables behind an apply template while its save transaction runs, and
 * records which model members the template references. It first merges the current user's saved
 * column widths from both entry grids and applies them to the template's column configuration. For
 * each entity-info entry it then creates a new table, recreates one under its stored name, or adds
 * only new columns, depending on whether a name exists and on the template status. The updated
 * configuration is written back to entrycfgjson_tag. Member quotes from all bills are gathered and
 * saved in one MemberQuoteService call after the loop.
 */
package kd.epm.eb.opplugin.applytemplate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.template.ApplyTemplateHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applybill.ApplyTempStatusEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 保存动态表单
 *
 */
public class ApplyDialogTemplateSaveOp extends AbstractOperationServicePlugIn {

    /**
     * This key is used both in the form-setting map and in entityinfomap; it selects columns of
     * category "h".
     */
    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    /**
     * The business grid's key, which selects columns of category "e".
     */
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //根据列生成表字段映射关系
        List<MemberQuoteDao> quotes = new LinkedList<>();
        IModelCacheHelper modelCache = null;
        //将表单设置的列宽读取到列宽Map
        String settingKey = "eb_applytemplate_dimarea.FormSetting";
        // The settings are stored per user, so the widths come from the user who runs the save.
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), settingKey);
        HashMap<String, Integer> allEntryEntitySettingHashMap = new HashMap<>(16);
        // A blank setting leaves the width map empty, and every column keeps its configured width.
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, HashMap.class);
            Map<String, Object> bizEntryEntitySettingMap = (Map<String, Object>) settingMap.get(KEY_BIZMAINENTRYENTITY);
            Map<String, Object> mainEntryEntitySettingMap = (Map<String, Object>) settingMap.get(KEY_MAINENTRYENTITY);
            if (bizEntryEntitySettingMap != null) {
                Map<String, Integer> columWidthMap = (Map<String, Integer>) bizEntryEntitySettingMap.get("cw");
                if (columWidthMap != null) {
                    allEntryEntitySettingHashMap.putAll(columWidthMap);
                }
            }
            if (mainEntryEntitySettingMap != null) {
                Map<String, Integer> columWidthMap = (Map<String, Integer>) mainEntryEntitySettingMap.get("cw");
                if (columWidthMap != null) {
                    // The main grid is merged after the business grid, so its width wins when both
                    // grids hold the same column key.
                    allEntryEntitySettingHashMap.putAll(columWidthMap);
                }
            }
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            Long resourceId = bill.getLong("id");
            DynamicObject refObj;
            Long modelId;

            refObj = bill.getDynamicObject("model");
            modelId = refObj == null ? null : refObj.getLong("id");
            // A bill without a model is skipped entirely: no table work and no member quotes.
            if (IDUtils.isNull(modelId)) {
                continue;
            }
            // The model cache is reused across consecutive bills of the same model and fetched
            // again only when the model id changes.
            if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
            }

            refObj = bill.getDynamicObject("dataset");
            Long datasetId = refObj == null ? null : refObj.getLong("id");

            List<TempDimConfig> mainHideDimConfigList = null;
            String hideDimData = bill.getString("cachedata_tag");
            if (StringUtils.isNotEmpty(hideDimData)) {
                mainHideDimConfigList = SerializationUtils.fromJsonStringToList(hideDimData, TempDimConfig.class);
                // Keeps only the dimension configs whose panel is HIDEDIM, which then feed the
                // member-quote calculation.
                mainHideDimConfigList.removeIf(dimConfig -> !TempDimConfigType.HIDEDIM.getValue().equals(dimConfig.getPanel()));
            }

            /* 表单基本信息 */
            LargeTextProp entrycfgjson = (LargeTextProp) bill.getDataEntityType().getProperties().get("entrycfgjson");
            int templateStatus = bill.getInt("templatestatus");
            // Table work runs only when the bill's entity type declares an entrycfgjson property.
            if (entrycfgjson != null) {
                //根据列重建表
                String entrycfgjsonstr = (String) bill.get("entrycfgjson_tag");
                ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjsonstr, ColumnList.class);
                //表单保存时 设置的列宽 与列配置中列宽进行替换
                Collection<BaseColumn> columns = columnList.getColumns();
                for (BaseColumn column : columns) {
                    String key = column.getKey();
                    Integer width = allEntryEntitySettingHashMap.get(key);
                    if (width != null) {
                        // Widths are overridden only for column keys the user has a saved width
                        // for.
                        column.setWidth(width);
                    }
                }

                Map<String, String> entityinfomap = columnList.getEntityinfomap();
                // Read once per bill from the operation option; each key names a column that
                // already exists in the table.
                Set<String> oldColumnKeys = getOldColumnKeys();
                for (Map.Entry entry : entityinfomap.entrySet()) {
                    //重新生成模板并且没有建表的情况
                    if (StringUtils.isEmpty(entry.getValue().toString())) {
                        // An empty table name means no table exists yet, so a random lower-case
                        // short UUID becomes the base name.
                        String tablename = Uuid8.generateShortUuid().toLowerCase();
                        createTable(entry, columnList, tablename);
                    } else {
                        //非保存状态，说明修改过列字段
                        if (ApplyTempStatusEnum.SAVE.getValue() != templateStatus) {
                            // Any status other than SAVE alters the existing table and adds only
                            // columns whose keys are not in oldColumnKeys.
                            addColumnToTable(entry, columnList, oldColumnKeys);
                        } else {
                            //保存状态，说明新建或替换模板
                            String tablename = entry.getValue().toString().substring(9);
                            createTable(entry, columnList, tablename);
                        }
                    }
                }

                //重新设置表结构信息
                bill.set("entrycfgjson_tag", SerializationUtils.toJsonString(columnList));
                // Quotes from every bill build up in one list, so a single service call saves them
                // all.
                quotes.addAll(ApplyTemplateUtils.getTemplateMemberQuotes(modelId, datasetId, resourceId, columnList, mainHideDimConfigList, modelCache));
            }
        }
        e.setDataEntities(dataEntities);
        if (quotes.size() > 0) {
            // The service is called only when at least one quote was collected.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * With no oldColumnKeys option, an empty set is returned, so every column of the matching
     * category counts as new.
     */
    private Set<String> getOldColumnKeys() {
        String oldColumnKeysJson = this.getOption().getVariableValue("oldColumnKeys");
        if (oldColumnKeysJson == null) {
            return new HashSet<>(16);
        }
        return SerializationUtils.fromJsonString(oldColumnKeysJson, HashSet.class);
    }

    /**
     * Only the two known grid keys are handled, and any other entity-info key is ignored. Columns
     * are filtered by the grid's category and by whether the key is already present.
     */
    private void addColumnToTable(Map.Entry entry, ColumnList columnList, Set<String> oldColumnKeys) {
        Collection<BaseColumn> columns = columnList.getColumns();
        String tableName = entry.getValue().toString();
        if (KEY_MAINENTRYENTITY.equals(entry.getKey().toString())) {
            List<BaseColumn> collect = columns.stream().filter(temp -> "h".equals(temp.getCategory()) && !oldColumnKeys.contains(temp.getKey())).collect(Collectors.toList());
            ApplyTemplateHelper.addColumnsToEntryTable(collect, tableName);
        } else if (KEY_BIZMAINENTRYENTITY.equals(entry.getKey().toString())) {
            List<BaseColumn> collect = columns.stream().filter(temp -> "e".equals(temp.getCategory()) && !oldColumnKeys.contains(temp.getKey())).collect(Collectors.toList());
            ApplyTemplateHelper.addColumnsToEntryTable(collect, tableName);
        }
    }

    /**
     * The main grid gets its "h" columns and the flag false, and the business grid gets its "e"
     * columns and the flag true. The entry's value is then replaced with the full table name that
     * the helper returns. Other keys are left untouched.
     */
    private void createTable(Map.Entry entry, ColumnList columnList, String tablename) {
        List<BaseColumn> collect = null;
        Collection<BaseColumn> columns = columnList.getColumns();
        if (KEY_MAINENTRYENTITY.equals(entry.getKey().toString())) {
            collect = columns.stream().filter(temp -> "h".equals(temp.getCategory())).collect(Collectors.toList());
            String fulltablename = ApplyTemplateHelper.createBillEntityTable(collect, tablename, false);
            entry.setValue(fulltablename);
        } else if (KEY_BIZMAINENTRYENTITY.equals(entry.getKey().toString())) {
            collect = columns.stream().filter(temp -> "e".equals(temp.getCategory())).collect(Collectors.toList());
            String fulltablename = ApplyTemplateHelper.createBillEntityTable(collect, tablename, true);
            entry.setValue(fulltablename);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject object : dataEntities) {
        }
    }
}
