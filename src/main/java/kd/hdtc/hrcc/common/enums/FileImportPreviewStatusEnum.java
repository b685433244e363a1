/*
 * Outcome of checking one uploaded file, or a whole upload, against its import configuration.
 * Only held in memory by the preview result objects.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入预览状态
 */
public enum FileImportPreviewStatusEnum {

    SUCCESS("success"),

    FAIL("fail");

    private final String status;

    FileImportPreviewStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
