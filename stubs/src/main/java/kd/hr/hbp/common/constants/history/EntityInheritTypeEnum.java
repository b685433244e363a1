/*
 * Stand-in for the HR platform's inheritance types of history (versioned) entities: whether a
 * business object has only one effective version at a time or may have several. An entity
 * definition names its type under "inheritType", by constant name or type code.
 */
package kd.hr.hbp.common.constants.history;

public enum EntityInheritTypeEnum {

    ONLY_ONE_EFFECT_VERSION("1"),
    MULTI_EFFECT_VERSION("2");

    private final String type;

    EntityInheritTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The constant whose name or type code is the text given; null when none is. */
    public static EntityInheritTypeEnum of(String text) {
        for (EntityInheritTypeEnum value : values()) {
            if (value.name().equalsIgnoreCase(text) || value.type.equals(text)) {
                return value;
            }
        }
        return null;
    }
}
