/*
 * One shared pool of four daemon threads, all named epm-comm-pool, which does not keep the JVM
 * alive.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpmThreadPools {

    public static final ExecutorService CommPools = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "epm-comm-pool");
        thread.setDaemon(true);
        return thread;
    });
}
