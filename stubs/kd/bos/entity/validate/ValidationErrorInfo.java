// Stands in for the host platform: a validator's message about one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final int dataEntityIndex;

    /**
     * This stub ignores errorCode, rowIndex, validationRuleId and title, while the platform's
     * class keeps them on the error info.
     */
    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
                               String validationRuleId, String title, String message, ErrorLevel level) {
        this.dataEntityIndex = dataEntityIndex;
        setPkValue(pkValue);
        setMessage(message);
        setErrorLevel(level.name());
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
