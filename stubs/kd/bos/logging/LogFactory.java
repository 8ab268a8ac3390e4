// Stands in for the host platform: logs go to standard error.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("INFO  " + name + ": " + message);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }
        };
    }
}
