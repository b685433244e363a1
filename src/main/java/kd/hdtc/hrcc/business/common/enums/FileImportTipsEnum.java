package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * Supplies user-facing messages for file import and attachment migration checks. Each constant
 * stores a Supplier that calls ResManager.loadKDString with its default text, a resource key and
 * the hdtc-hrcc-business project. getInfo runs that Supplier, so the text is looked up on every
 * call rather than once when the enum class loads. Templates come back unfilled, and the caller
 * must substitute any placeholders before display.
 */
public enum FileImportTipsEnum {
    /**
     * The constants from here to DATA_FORMAT_ERROR need no arguments and can be shown as returned,
     * except the three with {0} below.
     */
    FILE_NAME_ERROR(() -> ResManager.loadKDString("文件名称格式错误", "FileImportTipsEnum_0", "hdtc-hrcc-business", new Object[0])),
    FILE_NOT_EXIST_ERROR(() -> ResManager.loadKDString("附件不存在对应压缩包里。", "FileImportTipsEnum_1", "hdtc-hrcc-business", new Object[0])),
    HAS_NO_SUB_SCENE(() -> ResManager.loadKDString("没有导入区域唯一性标识码", "FileImportTipsEnum_2", "hdtc-hrcc-business", new Object[0])),
    HAS_NO_DATA(() -> ResManager.loadKDString("无法匹配到数据", "FileImportTipsEnum_3", "hdtc-hrcc-business", new Object[0])),
    HAS_TOO_MANY_DATA(() -> ResManager.loadKDString("匹配到多条数据，请确认。", "FileImportTipsEnum_4", "hdtc-hrcc-business", new Object[0])),
    REPEAT_FILE_NAME(() -> ResManager.loadKDString("文件名称重复，请确认。", "FileImportTipsEnum_5", "hdtc-hrcc-business", new Object[0])),

    REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE(() -> ResManager.loadKDString("已经存在文件且不允许更新，请确认。", "FileImportTipsEnum_6", "hdtc-hrcc-business", new Object[0])),

    /**
     * {0} is a MessageFormat-style slot that getInfo leaves literal. The caller fills it with the
     * maximum number of attachments.
     */
    REPEAT_FILE_SIZE_UPPER_LIMIT(() -> ResManager.loadKDString("文件数量超过上限，允许最大附件数：{0}个，请确认。", "FileImportTipsEnum_7", "hdtc-hrcc-business", new Object[0])),
    UN_SUPPORT_FORMAT(() -> ResManager.loadKDString("文件格式不支持，文件格式只支持：{0}，请确认", "FileImportTipsEnum_8", "hdtc-hrcc-business", new Object[0])),
    /**
     * {0} takes a size in megabytes, because the text appends M; an argument of 20 reads as 20M.
     */
    TOO_LARGE(() -> ResManager.loadKDString("文件超过允许的大小，文件大小支持：{0}M，请确认", "FileImportTipsEnum_9", "hdtc-hrcc-business", new Object[0])),
    TOO_MANY(() -> ResManager.loadKDString("超过允许的个数", "FileImportTipsEnum_10", "hdtc-hrcc-business", new Object[0])),
    DATA_FORMAT_ERROR(() -> ResManager.loadKDString("数据格式错误", "FileImportTipsEnum_11", "hdtc-hrcc-business", new Object[0])),
    /**
     * Three arguments in this order: the mapping-table configuration code, the archive name and
     * the row number of the repeated file name.
     */
    EXCEL_ZIP_FILE_REPEAT_ERROR(() -> ResManager.loadKDString("映射表中配置编码：{0}，压缩包：{1}下第{2}行文件名出现重名，请检查。", "FileImportTipsEnum_12", "hdtc-hrcc-business", new Object[0])),
    /**
     * {0} is the batch-import scene the user selected, and {1} is the scene in the uploaded
     * mapping template.
     */
    EXCEL_WITH_SELECT_SCENE_ERROR(() -> ResManager.loadKDString("场景不匹配，所选择的批导场景是：{0}，而上传的映射表场景模板是：{1}，请检查。", "FileImportTipsEnum_13", "hdtc-hrcc-business", new Object[0])),
    FILE_NOT_ALLOW_REPEAT_NAME(() -> ResManager.loadKDString("文件不允许重名导入，请确认。", "FileImportTipsEnum_14", "hdtc-hrcc-business", new Object[0])),

    EXCEL_SCENE_FORMAT_ERROR(() -> ResManager.loadKDString("模板里的场景格式（场景名称 # 场景编码）有误。", "FileImportTipsEnum_15", "hdtc-hrcc-business", new Object[0])),
    FILE_NOT_EXIST_DEL_ERROR(() -> ResManager.loadKDString("附件不存在，请检查。", "FileImportTipsEnum_35", "hdtc-hrcc-business", new Object[0])),
    EXCEL_NO_DATA_ERROR(() -> ResManager.loadKDString("没有可以导入的附件，请检查。", "FileImportTipsEnum_16", "hdtc-hrcc-business", new Object[0])),
    EXCEL_NO_FAIL_DATA_ERROR(() -> ResManager.loadKDString("没有可以导出的失败附件信息。", "FileImportTipsEnum_17", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_SOURCE_ERROR(() -> ResManager.loadKDString("迁移文件来源不能为空！", "FileImportTipsEnum_18", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_FIELD_EMPTY_ERROR(() -> ResManager.loadKDString("字段属性：{0}，不能为空", "FileImportTipsEnum_19", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_KEYFIELDS_EMPTY_ERROR(() -> ResManager.loadKDString("场景配置数据唯一键为非id字段属性，字段属性：业务数据唯一标识，不能为空", "FileImportTipsEnum_20", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_UPLOAD_ERROR(() -> ResManager.loadKDString("上传者不存在，请确认", "FileImportTipsEnum_21", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_ENTITYMAPREL_ERROR(() -> ResManager.loadKDString("附件指导实体映射关系不存在，请确认", "FileImportTipsEnum_22", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_ENTITYMAPREL_MUL_ERROR(() -> ResManager.loadKDString("附件指导实体映射关系存在多条，请确认", "FileImportTipsEnum_23", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR(() -> ResManager.loadKDString("迁移实体的场景配置与实体映射关系不匹配，请确认", "FileImportTipsEnum_24", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_NO_DATA_ERROR(() -> ResManager.loadKDString("没有可以迁移的附件，请检查。", "FileImportTipsEnum_25", "hdtc-hrcc-business", new Object[0])),
    /**
     * Three arguments: the staging-table unique key, the configured scene, and that scene's unique
     * key.
     */
    MIGRATION_IMPORT_ENTITY_SCENE_CONF_ERROR(() -> ResManager.loadKDString("迁移实体附件批导场景配置业务唯一键错误，中间表唯一键：{0}，配置场景：{1}的唯一键：{2}，请确认", "FileImportTipsEnum_26", "hdtc-hrcc-business", new Object[0])),
    /**
     * {0} leads the message and is followed by the rule that only failed rows may be rerun.
     */
    MIGRATION_IMPORT_DATA_SELECT_ERROR(() -> ResManager.loadKDString("{0}：仅支持选择状态为失败的数据重新执行。", "FileImportTipsEnum_27", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_DELETE_DATA_SELECT_ERROR(() -> ResManager.loadKDString("{0}：仅支持选择执行成功的数据移除附件关联关系。", "FileImportTipsEnum_28", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_GCCONF_ERROR(() -> ResManager.loadKDString("附件批导全局配置未配置，请检查。", "FileImportTipsEnum_29", "hdtc-hrcc-business", new Object[0])),
    MIGRATION_NO_DEL_DATA_ERROR(() -> ResManager.loadKDString("没有可以移除附件关联关系的附件，请检查。", "FileImportTipsEnum_30", "hdtc-hrcc-business", new Object[0])),

    MIGRATION_NO_REP_DATA_ERROR(() -> ResManager.loadKDString("仅支持选择状态为失败的数据重新执行，请检查。", "FileImportTipsEnum_31", "hdtc-hrcc-business", new Object[0])),

    /**
     * The whole template is two caller-supplied parts joined by a full-width comma, so all of the
     * wording comes from the arguments.
     */
    MIGRATION_HAS_NO_DATA(() -> ResManager.loadKDString("{0}，{1}", "FileImportTipsEnum_32", "hdtc-hrcc-business", new Object[0])),

    CONTROL_NOT_PRESENT(() -> ResManager.loadKDString("实体：{0}的控件:{1}不存在，请检查！", "FileImportTipsEnum_33", "hdtc-hrcc-business", new Object[0])),
    /**
     * Unlike the others, this template uses positional String.format specifiers rather than
     * {0}-style slots, so it must be filled with String.format. Both arguments are entity names.
     */
    FILE_IMPORT_CONF_TIPS(() -> ResManager.loadKDString("已存在实体为：%1$s，来源为s-HR且可用的配置数据，存在多条可用数据时，创建s-HR附件传输任务时默认匹配创建时间最晚的可用数据。若需指定唯一附件批导配置方案，可将其他实体为：%2$s，来源为s-HR且可用的配置数据禁用，系统自动匹配唯一可用数据", "FileImportTipsEnum_34", "hdtc-hrcc-business", new Object[0]));

    private Supplier<String> info;

    FileImportTipsEnum(Supplier<String> info) {
        this.info = info;
    }

    public String getInfo() {
        // Returns the template with its placeholders still in place; every constant passes a
        // non-null lambda, so info is never null here.
        return info.get();
    }
}
