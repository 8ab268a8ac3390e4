/*
 * Each add records the time since the previous add, or since construction for the first add.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/** Timing steps of one run, kept for a log line. */
public class LogStats {

    private final String name;
    private final List<String> steps = new ArrayList<>();
    private long last = System.currentTimeMillis();

    public LogStats(String name) {
        this.name = name;
    }

    public void add(String step, boolean withTime) {
        long now = System.currentTimeMillis();
        // A step added without time still resets the clock, so add("q", true) made 30 ms after it
        // records q:30ms.
        steps.add(withTime ? step + ":" + (now - last) + "ms" : step);
        last = now;
    }
}
