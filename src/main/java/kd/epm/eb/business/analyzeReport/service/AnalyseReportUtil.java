/*
 * Builds comma-joined dimension lists from a report variable's quotes. One list holds the
 * parameter dimensions and one holds the function dimensions, and Metric is left out of both.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class AnalyseReportUtil {

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /** The quoted dimensions other than Metric, comma-joined, for the parameters and for the functions. */
    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo quoteInfo, Long modelId, Long bizModelId) {
        return new RefDimStrInfo(join(quoteInfo.getParamDims()), join(quoteInfo.getFunctionDims()));
    }

    private String join(Set<String> dims) {
        // An empty set, or one holding only Metric, gives an empty string; the order follows the
        // set's iteration.
        return dims.stream().filter(d -> !SysDimensionEnum.Metric.getNumber().equals(d)).collect(Collectors.joining(","));
    }
}
