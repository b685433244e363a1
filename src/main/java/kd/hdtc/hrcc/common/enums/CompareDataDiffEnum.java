/*
 * Result codes of the data comparison, returned as each row's compareResult and each detail
 * field's diffType.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 数据比较差异类型枚举
 */
public enum CompareDataDiffEnum {

    /**
     * 无差异
     */
    NO_DIFFERENCE("0"),
    /**
     * 有差异
     */
    DIFFERENCE("1"),
    /**
     * 忽略
     */
    IGNORE("2");

    private final String differenceType;

    CompareDataDiffEnum(String differenceType) {
        this.differenceType = differenceType;
    }

    public String getDifferenceType() {
        return differenceType;
    }
}
