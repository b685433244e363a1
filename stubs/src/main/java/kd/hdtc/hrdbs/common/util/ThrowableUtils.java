/*
 * Stand-in for the HR base library's throwable helper: the full stack trace of an exception as
 * text, causes included.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            throwable.printStackTrace(writer);
        }
        return text.toString();
    }
}
