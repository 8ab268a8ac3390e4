// Stands in for the host platform: an error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
}
