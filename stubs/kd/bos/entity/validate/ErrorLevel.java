// Stands in for the host platform: how grave a message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
