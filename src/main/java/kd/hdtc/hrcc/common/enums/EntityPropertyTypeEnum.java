/*
 * Type tags of entity properties, written into FieldBo.fieldType of exported rows and compared on
 * import and in data comparison. The tags are the names of the platform's property kinds, so they
 * are the same in every environment and never equal a field name (other properties carry their
 * own name or no type).
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 实体属性类型枚举
 */
public enum EntityPropertyTypeEnum {

    /**
     * 基础资料
     */
    BASE_DATA_PROP("BasedataProp"),
    /**
     * 多选基础资料
     */
    MUL_BASE_DATA_PROP("MulBasedataProp"),
    /**
     * 弹性域（分类基础资料）
     */
    ITEM_CLASS_PROP("ItemClassProp"),
    /**
     * 单据体
     */
    ENTRY_PROP("EntryProp"),
    /**
     * 子单据体
     */
    SUB_ENTRY_PROP("SubEntryProp"),
    /**
     * 多语言文本
     */
    MUL_I_LANG_TEXT_PROP("MuliLangTextProp");

    private final String type;

    EntityPropertyTypeEnum(String type) {
        this.type = type;
    }

    public String getByType() {
        return type;
    }
}
