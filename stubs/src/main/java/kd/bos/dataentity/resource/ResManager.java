/*
 * Stand-in for the platform's resource texts: there are no translations here, so a text is its
 * default text; with arguments it is formatted with them (String.format placeholders such as %s
 * and %1$s, as the callers write them).
 */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
