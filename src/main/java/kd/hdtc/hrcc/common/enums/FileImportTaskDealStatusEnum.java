/*
 * Statuses of a file-import task record ("taskstatus"). A task is written UN_EXECUTE while its
 * sub-tasks are being built, EXECUTING once its schedule job exists, and COMPLETE or ABORTED when
 * the job ends. UN_EXECUTE shares the code "0" with the sub-task status of the same name, because
 * the executor filters sub-tasks with this constant and the task builders write the sub-task
 * constant into the task. getByStatus maps a stored code back to its constant, null if unknown.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件导入任务状态
 */
public enum FileImportTaskDealStatusEnum {

    UN_EXECUTE("0", () -> ResManager.loadKDString("未执行", "FileImportTaskDealStatusEnum_0", "hdtc-hrcc-common", new Object[0])),
    EXECUTING("1", () -> ResManager.loadKDString("执行中", "FileImportTaskDealStatusEnum_1", "hdtc-hrcc-common", new Object[0])),
    COMPLETE("2", () -> ResManager.loadKDString("已完成", "FileImportTaskDealStatusEnum_2", "hdtc-hrcc-common", new Object[0])),
    ABORTED("3", () -> ResManager.loadKDString("已中止", "FileImportTaskDealStatusEnum_3", "hdtc-hrcc-common", new Object[0])),
    FAIL("4", () -> ResManager.loadKDString("失败", "FileImportTaskDealStatusEnum_4", "hdtc-hrcc-common", new Object[0])),
    VALIDATA("5", () -> ResManager.loadKDString("校验中", "FileImportTaskDealStatusEnum_5", "hdtc-hrcc-common", new Object[0]));

    private final String status;

    /**
     * The display name is looked up on every getName call, in the current language.
     */
    private final Supplier<String> name;

    FileImportTaskDealStatusEnum(String status, Supplier<String> name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name.get();
    }

    /**
     * Constant with this status code, or null for null or an unknown code.
     */
    public static FileImportTaskDealStatusEnum getByStatus(String status) {
        if (status == null) {
            return null;
        }
        for (FileImportTaskDealStatusEnum statusEnum : values()) {
            if (statusEnum.status.equals(status)) {
                return statusEnum;
            }
        }
        return null;
    }
}
