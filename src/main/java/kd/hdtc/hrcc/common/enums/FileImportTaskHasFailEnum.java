/*
 * Display text of a task's "has failed files" flag in the task list.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件导入任务是否有失败数据
 */
public enum FileImportTaskHasFailEnum {

    YES(() -> ResManager.loadKDString("是", "FileImportTaskHasFailEnum_0", "hdtc-hrcc-common", new Object[0])),
    NO(() -> ResManager.loadKDString("否", "FileImportTaskHasFailEnum_1", "hdtc-hrcc-common", new Object[0]));

    private final Supplier<String> name;

    FileImportTaskHasFailEnum(Supplier<String> name) {
        this.name = name;
    }

    public String getName() {
        return name.get();
    }
}
