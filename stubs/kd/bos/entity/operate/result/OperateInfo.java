// Stands in for the host platform: a message of an operation about one bill.
package kd.bos.entity.operate.result;

public class OperateInfo {

    private Object pkValue;
    private String message;
    private String errorLevel;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        return message;
    }
}
