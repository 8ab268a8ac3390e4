/*
 * Records which dataset, dimensions and scheme members an outbound data-integration bill refers
 * to, so those references can be tracked. It runs inside the save transaction: it first calls the
 * base class step, then builds quote records for every bill. For each bill it adds a dataset
 * quote, one dimension quote per matching dimension-mapping row, and the quotes from the range
 * entries. Everything gathered is written with a single saveQuote call. A model cache and its
 * dimension map are shared across bills and reloaded only when the model changes.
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
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class MbgDataIntegrationOutSaveQuoteOp extends AbstractSaveQuoteOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base transaction step runs before the quotes are built.
        super.beginOperationTransaction(e);
        this.saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;

        for (DynamicObject obj : objects) {
            Long billId = obj.getLong("id");
            DynamicObject modelObj = obj.getDynamicObject("modelid");
            Long modelId = modelObj != null ? modelObj.getLong("id") : null;
            // A bill with no model, or a model id of 0, gets no quotes, because dimensions and
            // members are resolved through the model.
            if (modelId == null || modelId == 0L) {
                continue;
            }
            // The cache is reloaded only when the model id changes from the previous bill. Bills
            // with models 5, 5 and 7 load the cache twice.
            if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }
            if (dimensionMap == null) {
                continue;
            }
            // The same variable now holds the dataset reference. The dataset id may be null, and
            // it is still passed into the dimension quotes below.
            modelObj = obj.getDynamicObject("datasetid");
            Long datasetId = modelObj != null ? modelObj.getLong("id") : null;
            if (IDUtils.isNotNull(datasetId)) {
                // A dataset quote uses the dataset id both as the referenced item and as the
                // member, with dimension 0.
                quotes.add(new MemberQuoteDao(modelId, datasetId, 0L,
                        datasetId, MemberTypeEnum.DATASET, MemberQuoteResourceEnum.IntegrationOut, billId));
            }
            //目标对应关系引用
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("dimmapentity");
            if (entries != null && !entries.isEmpty()) {
                for (DynamicObject entry : entries) {
                    // The dimension map is keyed by the row's dimsource string. Rows whose source
                    // matches no dimension in the model add nothing.
                    Dimension dimension = dimensionMap.get(entry.getString("dimsource"));
                    if (dimension != null) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                                dimension.getId(), MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationOut, billId));
                    }
                }
            }
            this.addInterRangeQuote(quotes, billId, modelId, datasetId, dimensionMap, obj, modelCache);
        }
        // One save for all bills in the operation. It runs even when the list is empty.
        this.saveQuote(quotes);
    }

    /**
     * Adds quotes for the range rows whose value-taking way is a scheme. It needs the bill's model
     * cache to look members up by dimension number, view id and member number.
     */
    private void addInterRangeQuote(List<MemberQuoteDao> quotes, Long billId, Long modelId, Long datasetId, Map<String, Dimension> dimensionMap, DynamicObject obj, IModelCacheHelper modelCacheHelper) {
        DynamicObjectCollection interRangeEntry = obj.getDynamicObjectCollection("interangeentry");
        if (interRangeEntry == null || interRangeEntry.isEmpty()) {
            return;
        }

        for (DynamicObject range : interRangeEntry) {
            String dimNum = range.getString("rangedimnum");
            Dimension dimension = dimensionMap.get(dimNum);
            DataIntegrationGetValType getValType = DataIntegrationGetValType.getTypeByVal(range.getString("rangegetvalway"));
            //设置方案；【此处也可能配置维度】
            if (getValType == DataIntegrationGetValType.SCHEME && dimension != null) {
                String memRangeJson = range.getString("rangememrangejson");
                if (StringUtils.isNotEmpty(memRangeJson)) {
                    // The range JSON is read as a list of member conditions, each carrying a view
                    // id and a member number.
                    List<MemberCondition> rangeEntry = ObjectSerialUtil.parseObject(memRangeJson, new TypeReference<List<MemberCondition>>() {
                    });
                    // The ordered set drops a member listed twice while keeping first-seen order.
                    // The map keeps the last view id seen for that member.
                    Set<Long> memberIds = new LinkedHashSet<>();
                    Map<Long, Long> viewIds = new HashMap<>();
                    for (MemberCondition entry : rangeEntry) {
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), IDUtils.toLong(entry.getViewId()), entry.getNumber());
                        if (member != null) {
                            memberIds.add(member.getId());
                            viewIds.put(member.getId(), IDUtils.toLong(entry.getViewId()));
                        }
                    }
                    if (memberIds.size() > 0) {
                        // All resolved members of the row share one quote, and each member's view
                        // id is attached to it.
                        MemberQuoteDao e = new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.IntegrationScheme, billId);
                        for (Long memberId : memberIds) {
                            e.getMemberViewMap().put(memberId, viewIds.get(memberId));
                        }
                        quotes.add(e);
                    }
                }
                // The dimension itself is quoted for every scheme row, even when the JSON is empty
                // or no member resolved.
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(),
                        MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.IntegrationScheme, billId));
            }
        }
    }
}
