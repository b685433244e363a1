/*
 * Stand-in for the platform's logger: writes each line plainly to System.err as
 * "LEVEL logger - message". "{}" placeholders take the arguments in order, and a Throwable left
 * over as the last argument has its stack trace printed after the line.
 */
package kd.bos.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String message) {
        write("DEBUG", message, new Object[0]);
    }

    public void debug(String format, Object... args) {
        write("DEBUG", format, args);
    }

    public void info(String message) {
        write("INFO", message, new Object[0]);
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String message) {
        write("WARN", message, new Object[0]);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String message) {
        write("ERROR", message, new Object[0]);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error), new Object[]{error});
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, new Object[]{error});
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    /**
     * Every level, DEBUG included, is printed to System.err in this stub, whereas the platform's
     * logger hands lines to its configured logging backend, which filters them by level.
     */
    private void write(String level, String format, Object[] args) {
        Object[] values = args == null ? new Object[0] : args;
        StringBuilder text = new StringBuilder();
        String pattern = String.valueOf(format);
        int used = 0;
        int from = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && used < values.length) {
            text.append(pattern, from, at).append(values[used++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        Throwable error = null;
        if (used < values.length && values[values.length - 1] instanceof Throwable) {
            error = (Throwable) values[values.length - 1];
        }
        synchronized (System.err) {
            System.err.println(LocalDateTime.now().format(TIME) + " " + level + " " + name + " - " + text);
            if (error != null) {
                error.printStackTrace(System.err);
            }
        }
    }
}
