/*
 * Stand-in for the platform's logger factory: one Log per class, named by its simple name.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type == null ? "?" : type.getSimpleName());
    }
}
