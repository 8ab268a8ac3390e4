/*
 * Records which model objects each saved data-integration scheme refers to, so that later changes
 * to those objects can be checked against the scheme. For each scheme that has a model, a dataset
 * and a dimension map for that dataset, it builds quote records. There is one for the dataset,
 * then records from the dimension-mapping rows for the scheme type, then records from the
 * integration-range rows. All records for all saved schemes go into one list, which is saved by a
 * single call to the inherited saveQuote at the end. One model cache helper is reused from scheme
 * to scheme and is fetched again only when the model changes.
 */
package kd.epm.eb.opplugin.dataIntegration;

import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class MbgDataIntegrationSaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent's transaction step runs first; quotes for the same entities are then built
        // and saved inside the same operation transaction.
        super.beginOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        saveMemberQuote(objects);
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        // With no entities, nothing is built and saveQuote is not called.
        if (objects == null || objects.length == 0) {
            return;
        }
        // Collects the quotes of every scheme in the batch, so saveQuote runs once per operation
        // and not once per scheme.
        List<MemberQuoteDao> quotes = new LinkedList<>();
        // Kept across loop passes so that consecutive schemes of the same model share one cache
        // lookup.
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject integration : objects) {
            //方案id
            Long id = integration.getLong("id");
            DynamicObject obj = integration.getDynamicObject("modelid");
            // A missing model reference gives null, and a stored 0 means no model; either way the
            // scheme adds no quotes at all.
            Long modelId = obj != null ? obj.getLong("id") : null;
            // 跳过未设置模型的方案
            if (modelId == null || modelId == 0) {
                continue;
            }

            obj = integration.getDynamicObject("datasetid");
            Long datasetId = obj != null ? obj.getLong("id") : null;
            // 跳过未设置数据集的方案
            if (IDUtils.isNull(datasetId)) {
                continue;
            }
            //创建新的cache
            if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
            }
            dimensionMap = modelCache.getDimensionMap(datasetId);
            // A dataset with no dimension map yields no quotes for this scheme, not even the
            // dataset quote below.
            if (dimensionMap == null) {
                continue;
            }
            //方案数据集
            quotes.add(new MemberQuoteDao(modelId, datasetId, (long) 0, datasetId, MemberTypeEnum.DATASET,
                MemberQuoteResourceEnum.IntegrationScheme, id));
            //各模型下表体维度映射

            addDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, integration, modelCache);
            //集成范围entry
            addInterRangeQuote(quotes, id, modelId, datasetId, dimensionMap, integration, modelCache);

        }
        saveQuote(quotes);
    }


    /**
     * Used only for CUSTOM schemes. It resolves each metric-mapping target by number in the Metric
     * dimension and adds one quote listing all members found. The LinkedHashSet drops duplicate
     * targets and keeps first-seen order. Unlike the other mappers, it records no member views and
     * adds no dimension-level fallback.
     */
    private void addMetricEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId,
                                     Map<String, Dimension> dimensionMap, DynamicObject integration) {
        DynamicObjectCollection entries = integration.getDynamicObjectCollection("metricmapentity");

        if (entries == null || entries.isEmpty()) return;
        Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        // A dataset without a Metric dimension skips all metric rows.
        if (dimension == null) return;
        Set<Long> memberIds = new LinkedHashSet<>();
        for (DynamicObject entry : entries) {
            // Looks members up under view 0, since metric rows carry no view.
            Member member = dimension.getMember(0L, entry.getString("metrictarget"));
            if (member != null) {
                memberIds.add(member.getId());

            }
        }
        // If no target resolves to a member, no metric quote is added.
        if (!memberIds.isEmpty()) {
            MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                    memberIds, MemberQuoteResourceEnum.IntegrationScheme, id);
            quotes.add(e);
        }
    }

    /**
     * 添加集成范围的引用
     */
    private void addInterRangeQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId
            , Map<String, Dimension> dimensionMap, DynamicObject integration, IModelCacheHelper modelCacheHelper) {
        // For each range row whose value is taken from the scheme and whose dimension exists in
        // the dataset, it adds a member quote built from the row's JSON conditions, then always a
        // quote on the dimension itself.
        DynamicObjectCollection interRangeEntry = integration.getDynamicObjectCollection("interangeentry");

        if (interRangeEntry == null || interRangeEntry.isEmpty()) {
            return;
        }
        for (DynamicObject object : interRangeEntry) {
            Dimension dimension = dimensionMap.get(object.getString("rangedimnum"));
            DataIntegrationGetValType getValType = DataIntegrationGetValType.getTypeByVal(object.getString("rangegetvalway"));
            // Rows with another value-taking way, or a dimension number unknown to this dataset,
            // add nothing.
            if (getValType != DataIntegrationGetValType.SCHEME || dimension == null) {
                continue;
            }
            String memRangeJson = object.getString("rangememrangejson");
            // If the JSON is empty, the member quote is skipped, but the dimension quote after
            // this block is still added.
            if (StringUtils.isNotEmpty(memRangeJson)) {
                List<MemberCondition> rangeEntry = ObjectSerialUtil.parseObject(memRangeJson
                        , new TypeReference<List<MemberCondition>>() {
                        });


                Set<Long> memberIds = new LinkedHashSet<>();
                // Maps each member to the view of its condition. If the same member appears under
                // view 10 and then view 20, memberIds holds it once at its first position, and its
                // view ends as 20.
                Map<Long, Long> viewIds = new HashMap<>();
                // 每个成员取其所在条件的视图
                for (MemberCondition condition : rangeEntry) {
                    // Members are resolved within the condition's own view, so the same number can
                    // resolve differently under different views.
                    Member member = modelCacheHelper.getMember(dimension.getNumber(), IDUtils.toLong(condition.getViewId())
                            , condition.getNumber());
                    if (member != null) {
                        memberIds.add(member.getId());
                        viewIds.put(member.getId(), IDUtils.toLong(condition.getViewId()));
                    }
                }

                // All members resolved from one row share a single quote, and their views are
                // copied into its member-view map.
                if (memberIds.size() > 0) {
                    //先保存成员引用
                    MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                            memberIds, MemberQuoteResourceEnum.IntegrationScheme, id);
                    for (Long memberId : memberIds) {
                        e.getMemberViewMap().put(memberId, viewIds.get(memberId));
                    }
                    quotes.add(e);
                }
            }
            //再根据维度引用
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION,
                    MemberQuoteResourceEnum.IntegrationScheme, id));
        }
    }

    /**
     * 添加引用
     */
    private void addDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId
            , Map<String, Dimension> dimensionMap, DynamicObject integration, IModelCacheHelper modelCacheHelper) {
        // Chooses the dimension-mapping layout by scheme type. CUSTOM also adds metric quotes; any
        // type other than CUSTOM, GL or BCM adds no mapping quotes.
        IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(integration.getString("schemetype"));
        if (schemeType == IntegrationSchemeType.CUSTOM) {
            addCusDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, integration, modelCacheHelper);
            addMetricEntryQuote(quotes, id, modelId, datasetId, dimensionMap, integration);
        } else if (schemeType == IntegrationSchemeType.GL) {
            addGlDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, integration, modelCacheHelper);
        } else if (schemeType == IntegrationSchemeType.BCM) {
            addBcmDimMapEntryQuote(quotes, id, modelId, datasetId, dimensionMap, integration, modelCacheHelper);
        }
    }

    /**
     * Each custom mapping row names a target dimension, a member number and an optional view. A
     * resolvable member becomes a member quote tied to its view; otherwise the dimension itself is
     * quoted.
     */
    private void addCusDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId
            , Map<String, Dimension> dimensionMap, DynamicObject integration, IModelCacheHelper modelCacheHelper) {
        DynamicObjectCollection entries = integration.getDynamicObjectCollection("dimmapentity");
        if (entries == null || entries.isEmpty()) return;
        for (DynamicObject entry : entries) {
            Dimension dimension = dimensionMap.get(entry.getString("dimtarget"));
            // With no view chosen, the lookup and the recorded view both use 0.
            Long viewid = 0L;
            DynamicObject dimmemberview = entry.getDynamicObject("dimmemberview");
            if (dimmemberview != null) {
                viewid = dimmemberview.getLong("id");
            }
            // Rows whose target dimension is not in the dataset are skipped silently.
            if (dimension != null) {
                Member member = modelCacheHelper.getMember(dimension.getNumber(),
                        viewid, entry.getString("dimmembnum"));
                if (member != null) {
                    MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                            member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id);
                    e.getMemberViewMap().put(member.getId(), viewid);
                    quotes.add(e);
                } else {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION,
                            MemberQuoteResourceEnum.IntegrationScheme, id));
                }
            }
        }
    }

    /**
     * Each GL mapping row stores its dimension-member mappings as a JSON list. Every entry in the
     * list is resolved the same way as a custom row, except that the view id comes from the JSON
     * entry.
     */
    private void addGlDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId,
                                       Map<String, Dimension> dimensionMap, DynamicObject integration, IModelCacheHelper modelCacheHelper) {
        DynamicObjectCollection glEntries = integration.getDynamicObjectCollection("dimmapscheme_entry");
        if (glEntries == null || glEntries.isEmpty()) return;
        for (DynamicObject glEntry : glEntries) {
            String dimMemMapJson = glEntry.getString("dimmemmapjson");
            // Rows without mapping JSON contribute nothing.
            if (StringUtils.isEmpty(dimMemMapJson)) {
                continue;
            }
            List<DataIntegrationDimMap> dataIntegrationDimMaps = ObjectSerialUtil.parseObject(dimMemMapJson, new TypeReference<List<DataIntegrationDimMap>>() {
            });
            for (DataIntegrationDimMap dimMap : dataIntegrationDimMaps) {
                Dimension dimension = dimensionMap.get(dimMap.getDimtarget());
                // Entries whose target dimension is absent from this dataset's map are ignored.
                if (dimension == null) continue;
                {
                    // The view id from the JSON is used both for the lookup and for the view
                    // recorded on the quote.
                    Member member = modelCacheHelper.getMember(dimension.getNumber(), dimMap.getDimmembviewid(), dimMap.getDimmembnum());
                    if (member != null) {
                        MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                                member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id);
                        e.getMemberViewMap().put(member.getId(), dimMap.getDimmembviewid());
                        quotes.add(e);
                    } else {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION,
                                MemberQuoteResourceEnum.IntegrationScheme, id));
                    }
                }

            }
        }

    }

    /**
     * BCM rows hold the target dimension number, the target member number and an optional member
     * view in separate fields, and are mapped one row to one quote.
     */
    private void addBcmDimMapEntryQuote(List<MemberQuoteDao> quotes, Long id, Long modelId, Long datasetId,
                                        Map<String, Dimension> dimensionMap, DynamicObject integration, IModelCacheHelper modelCacheHelper) {
        DynamicObjectCollection bcmEntries = integration.getDynamicObjectCollection("bcmdimmapentity");
        if (bcmEntries == null || bcmEntries.isEmpty()) return;
        for (DynamicObject bcmEntry : bcmEntries) {
            String dimNum = bcmEntry.getString("bcmdimtarnumber");
            String dimMemNum = bcmEntry.getString("bcmpointtarmem");
            // A primitive long that stays 0 when no view is selected, matching the custom mapper's
            // default.
            long viewId = 0L;
            DynamicObject bcmpointtarmemview = bcmEntry.getDynamicObject("bcmpointtarmemview");
            if (bcmpointtarmemview != null) {
                viewId = bcmpointtarmemview.getLong("id");
            }
            Dimension dimension = dimensionMap.get(dimNum);
            if (dimension != null) {
                // The lookup passes the row's dimension number as stored, not the number read back
                // from the cached dimension.
                Member member = modelCacheHelper.getMember(dimNum, viewId, dimMemNum);
                if (member != null) {
                    MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                            member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id);
                    e.getMemberViewMap().put(member.getId(), viewId);
                    quotes.add(e);
                } else {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION,
                            MemberQuoteResourceEnum.IntegrationScheme, id));
                }
            }

        }

    }


}
