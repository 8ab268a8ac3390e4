// Stands in for the host platform: the outcome of an operation, its errors and the bills it went through for.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<OperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateInfo info) {
        allErrorInfo.add(info);
    }
}
