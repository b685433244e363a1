/*
 * Stand-in for the platform's multi-language text field property: its value is an OrmLocaleValue
 * (language -> text), and its property type is ILocaleString.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class);
    }
}
