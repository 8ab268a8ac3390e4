package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/** The dimension numbers that a function's parameters and its functions quote. */
public class VarQuoteInfo {

    private final Set<String> paramDims = new LinkedHashSet<>();
    private final Set<String> functionDims = new LinkedHashSet<>();

    public Set<String> getParamDims() {
        return paramDims;
    }

    public Set<String> getFunctionDims() {
        return functionDims;
    }
}
