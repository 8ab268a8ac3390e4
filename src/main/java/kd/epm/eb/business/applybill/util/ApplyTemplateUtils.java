package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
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
        if (IDUtils.isNotNull(datasetId)) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, 0L, datasetId, MemberTypeEnum.DATASET, resource, resourceId));
        }
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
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
                Long viewId = config.getViewid() == null ? 0L : config.getViewid();
                Member member = modelCache.getMember(dimension.getNumber(), viewId, config.getMembernumber());
                if (member != null) {
                    MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(), member.getId(), resource, resourceId);
                    quote.getMemberViewMap().put(member.getId(), viewId);
                    quotes.add(quote);
                } else {
                    dims.add(dimension);
                }
            }
        }
        for (Dimension dimension : dims) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, resource, resourceId));
        }
        return quotes;
    }
}
