/*
 * Collects member quotes for an analysis report function from its steps, and returns which
 * dimensions the steps use as parameters or as functions. Each step resolves its dimension and
 * member conditions through the model cache. The resolved members of a step become one member
 * quote. Each dimension gets a dimension quote only the first time any step uses it.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.pojo.functions.steps.StepDataContainer;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class AnalyseRptFuncUtil {

    /** Adds the quotes of the steps' dimensions and members to the list, and gives the dimensions each kind of step uses. */
    public static VarQuoteInfo selQuoteInfo(Long modelId, StepDataContainer allStepData, List<MemberQuoteDao> memberQuoteList, Long resourceId) {
        VarQuoteInfo info = new VarQuoteInfo();
        // With no step data the result is empty and the quote list is left unchanged.
        if (allStepData == null) {
            return info;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.AnalyseRptFunction;
        for (StepDataContainer.StepData step : allStepData.getSteps()) {
            Dimension dimension = modelCache.getDimensionMap().get(step.getDimnumber());
            if (dimension == null) {
                // A step on a dimension unknown to the model adds no quote and is not counted in
                // either dimension set.
                continue;
            }
            Map<Long, Long> memberViews = new LinkedHashMap<>();
            for (MemberCondition condition : step.getMembers()) {
                Member member = modelCache.getMember(dimension.getNumber(), IDUtils.toLong(condition.getViewId()), condition.getNumber());
                if (member != null) {
                    // Members not found in the cache are dropped; a member listed twice keeps its
                    // first position but its last view id.
                    memberViews.put(member.getId(), IDUtils.toLong(condition.getViewId()));
                }
            }
            if (!memberViews.isEmpty()) {
                MemberQuoteDao quote = new MemberQuoteDao(modelId, null, dimension.getId(), memberViews.keySet(), resource, resourceId);
                quote.getMemberViewMap().putAll(memberViews);
                memberQuoteList.add(quote);
            }
            // This check runs before the step's dimension is added below, so a dimension already
            // seen in an earlier step of either kind is not quoted again.
            if (!info.getParamDims().contains(dimension.getNumber()) && !info.getFunctionDims().contains(dimension.getNumber())) {
                memberQuoteList.add(new MemberQuoteDao(modelId, null, dimension.getId(), dimension.getId(), MemberTypeEnum.DIMENSION, resource, resourceId));
            }
            ("function".equals(step.getSteptype()) ? info.getFunctionDims() : info.getParamDims()).add(dimension.getNumber());
        }
        return info;
    }
}
