/*
 * Kinds of a file-import task's fail entry ("failtype" of failentryentity): a file rejected while
 * the upload was checked, or a sub-task that failed while the task ran.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入失败类型
 */
public enum FileImportFailTypeEnum {

    /**
     * 校验失败
     */
    VALID_FAIL("1"),

    /**
     * 执行失败
     */
    EXECUTE_FAIL("2");

    private final String value;

    FileImportFailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
