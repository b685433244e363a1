/*
 * Sources a file-import configuration, a migration cache row and a global configuration can name
 * ("importsource"). FILE_IMPORT is the manual upload of an Excel sheet and zip files, and also the
 * source a configuration falls back to when it names none or one without a global configuration.
 * S_HR is the transfer of files from an s-HR system through the migration cache.
 */
package kd.hdtc.hrcc.business.common.enums;

/**
 * 文件导入来源
 */
public enum FileImportSourceEnum {

    /**
     * 手工上传导入
     */
    FILE_IMPORT("1"),

    /**
     * s-HR附件迁移
     */
    S_HR("2");

    private final String value;

    FileImportSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
