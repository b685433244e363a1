/*
 * Statuses of a migration cache row (its "dealstatus"), the staging record of one file to be
 * migrated. Rows waiting to be migrated are UN_IMPORT, or UN_IMPORT_ROLLBACK_SUCCESS after their
 * binding was removed by a delete task; both are picked up again by a migration run. Rows that
 * fail validation are UN_IMPORT_VALID_FAIL and rows handed to a task are EXECUTING. When a task
 * finishes, the executor copies the sub-task's own status onto the row, so the same combo also
 * holds FileImportSubTaskDealStatusEnum's SUCCESS "1" and FAIL "2"; no constant here uses those
 * codes.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件迁移中间表数据处理状态
 */
public enum FileImportMeditopeStatusEnum {

    /**
     * 未导入
     */
    UN_IMPORT("0"),

    /**
     * 执行中
     */
    EXECUTING("3"),

    /**
     * 未导入（校验失败）
     */
    UN_IMPORT_VALID_FAIL("4"),

    /**
     * 未导入（移除关联成功）
     */
    UN_IMPORT_ROLLBACK_SUCCESS("5");

    private final String status;

    FileImportMeditopeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
