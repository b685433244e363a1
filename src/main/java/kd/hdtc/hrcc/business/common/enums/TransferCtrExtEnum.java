/*
 * The base-data control tables that travel with an entity: each is named after the entity's main
 * table plus a suffix, and links its rows to the entity's records through the data id column.
 * Before a control table's insert script runs on import, the rows of the imported ids are deleted
 * from each of these tables.
 */
package kd.hdtc.hrcc.business.common.enums;

/**
 * 控制策略扩展表枚举
 */
public enum TransferCtrExtEnum {

    /**
     * 使用登记表
     */
    USE_REG("USEREG", "FDATAID"),
    /**
     * 例外表
     */
    EXC("EXC", "FDATAID"),
    /**
     * 分配表
     */
    U("_U", "FDATAID");

    private final String extSuffix;

    private final String extFieldName;

    TransferCtrExtEnum(String extSuffix, String extFieldName) {
        this.extSuffix = extSuffix;
        this.extFieldName = extFieldName;
    }

    public String getExtSuffix() {
        return extSuffix;
    }

    public String getExtFieldName() {
        return extFieldName;
    }
}
