/*
 * Types of a file-import task ("tasktype"): an IMPORT task binds files to business records, a
 * DELETE task removes bindings made by an earlier import. The type chooses the schedule task class
 * that runs the task. getByType maps a stored code back to its constant, null if unknown.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件导入任务类型
 */
public enum FileImportTaskTypeEnum {

    IMPORT("1", () -> ResManager.loadKDString("导入", "FileImportTaskTypeEnum_0", "hdtc-hrcc-common", new Object[0])),
    DELETE("2", () -> ResManager.loadKDString("移除", "FileImportTaskTypeEnum_1", "hdtc-hrcc-common", new Object[0]));

    private final String type;

    private final Supplier<String> name;

    FileImportTaskTypeEnum(String type, Supplier<String> name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.get();
    }

    /**
     * Constant with this type code, or null for null or an unknown code.
     */
    public static FileImportTaskTypeEnum getByType(String type) {
        if (type == null) {
            return null;
        }
        for (FileImportTaskTypeEnum typeEnum : values()) {
            if (typeEnum.type.equals(type)) {
                return typeEnum;
            }
        }
        return null;
    }
}
