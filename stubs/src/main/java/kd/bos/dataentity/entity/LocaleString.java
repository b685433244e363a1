/*
 * Stand-in for the platform's multi-language text: a map from language key (Lang constant name,
 * e.g. "zh_CN") to text. Reading it, and printing it, gives the current language's text, or any
 * other text when the current language has none.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String text) {
        if (text != null) {
            put(Lang.get().name(), text);
        }
    }

    public LocaleString(Map<String, String> texts) {
        if (texts != null) {
            putAll(texts);
        }
    }

    @Override
    public String getLocaleValue() {
        String text = get(Lang.get().name());
        if (text != null && !text.isEmpty()) {
            return text;
        }
        String chinese = get(Lang.zh_CN.name());
        if (chinese != null && !chinese.isEmpty()) {
            return chinese;
        }
        for (String other : values()) {
            if (other != null && !other.isEmpty()) {
                return other;
            }
        }
        return text;
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
