/*
 * Stand-in for the platform's stored multi-language value: what a multi-language field of a data
 * object holds, a language -> text map like LocaleString.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> texts) {
        super(texts);
    }
}
