// Stands in for the host platform: the context of a running workflow command.
package kd.bos.workflow.engine.impl.interceptor;

public class CommandContext {
}
