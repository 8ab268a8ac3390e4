// Stands in for the host platform: a message of an operation about one bill.
package kd.bos.entity.operate.result;

public class OperateInfo {

    private Object pkValue;
    private String title;
    private String message;
    private String errorLevel;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
