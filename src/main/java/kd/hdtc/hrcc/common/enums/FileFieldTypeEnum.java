/*
 * Kinds of file field a file-import sub-scene can feed: a picture field, an attachment field or an
 * attachment panel of the form. The codes are the combo values of the sub-scene field type on the
 * import configuration, which the sub-tasks copy into their own "fieldtype".
 * getBizModelTypeByLevel turns such a stored code back into a constant and gives null for a code
 * it does not know, so callers must handle null.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件字段类型
 */
public enum FileFieldTypeEnum {

    /**
     * 图片字段
     */
    PICTURE("1"),

    /**
     * 附件字段
     */
    ATTACHMENT_FIELD("2"),

    /**
     * 附件面板
     */
    ATTACHMENT_PANEL("3");

    private final String type;

    FileFieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Finds the constant whose code equals the given one; null for null or an unknown code.
     */
    public static FileFieldTypeEnum getBizModelTypeByLevel(String type) {
        if (type == null) {
            return null;
        }
        for (FileFieldTypeEnum fieldTypeEnum : values()) {
            if (fieldTypeEnum.type.equals(type)) {
                return fieldTypeEnum;
            }
        }
        return null;
    }
}
