/*
 * An immutable holder of two comma-joined strings of dimension numbers, one for dimensions quoted
 * by parameters and one for dimensions quoted by functions.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

/** The quoted dimension numbers, comma-joined. */
public class RefDimStrInfo {

    private final String refParamDims;
    private final String refFunctionDims;

    public RefDimStrInfo(String refParamDims, String refFunctionDims) {
        this.refParamDims = refParamDims;
        this.refFunctionDims = refFunctionDims;
    }

    public String getRefParamDims() {
        return refParamDims;
    }

    public String getRefFunctionDims() {
        return refFunctionDims;
    }
}
