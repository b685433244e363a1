/*
 * Stand-in for the platform's language enum: the languages that multi-language texts are keyed by
 * (the constant names are the keys), and the language of the current request.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** Language of the current request context. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
