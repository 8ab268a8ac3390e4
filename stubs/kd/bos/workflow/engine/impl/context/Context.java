// Stands in for the host platform: the running workflow command; there is one while wf_commandcontext has a row.
package kd.bos.workflow.engine.impl.context;

import kd.bos.orm.store.MemoryStore;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public final class Context {

    private Context() {
    }

    public static CommandContext getCommandContext() {
        return MemoryStore.rows("wf_commandcontext").isEmpty() ? null : new CommandContext();
    }
}
