/*
 * Statuses of one file-import sub-task (the "dealstatus" of a task's successentryentity row). A
 * sub-task is created not executed ("0", a code the task builders also write as a literal) and
 * the executor marks it SUCCESS or FAIL. The executor copies these codes verbatim onto migration
 * cache rows, so FileImportMeditopeStatusEnum keeps "1" and "2" free for them.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入子任务处理状态
 */
public enum FileImportSubTaskDealStatusEnum {

    /**
     * 未执行
     */
    UN_EXECUTE("0"),

    /**
     * 成功
     */
    SUCCESS("1"),

    /**
     * 失败
     */
    FAIL("2");

    private final String status;

    FileImportSubTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
