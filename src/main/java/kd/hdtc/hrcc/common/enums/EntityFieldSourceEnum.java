/*
 * Where a field sits in its entity: on the header, in an entry or in a sub-entry. The values are
 * handed to the platform's AttachmentRemoveSource.getAttachmentRemoveSource when attachment-field
 * files are removed.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 实体字段所在位置
 */
public enum EntityFieldSourceEnum {

    /**
     * 单据头
     */
    HEAD("head"),

    /**
     * 单据体
     */
    ENTRY("entry"),

    /**
     * 子单据体
     */
    SUB_ENTRY("subentry");

    private final String value;

    EntityFieldSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
