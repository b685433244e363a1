/*
 * Checks imported migration rows and turns them into import or delete task objects.
 * validMigrationDynList runs three checks in a fixed order. It resolves each row's upload author
 * to a user id, then matches the row's source entity and field to a target scene config through
 * the mapping relations, then checks that the business key fields the rows supply agree with that
 * config's key fields. Every check records failures in a shared map keyed by row id and writes
 * resolved ids back onto the rows. buildTaskDyn and buildDelTaskDyn then assemble one task per
 * batch, with one sub-task entry per file, and link each migration row to its entry.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImpenMapRelEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubSceneConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateFailDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateSuccessDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.MigrationBizIdeBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.MigrationEntityRelBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.MigrationFieldBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 导入迁移领域服务实现
 */
public class FileImportMigrationDomainServiceImpl implements IFileImportMigrationDomainService {

    private static Log LOG = LogFactory.getLog(FileImportMigrationDomainServiceImpl.class);

    private IFileImportSubSceneConfEntityService fileImportSubSceneConfEntityService;

    private IFileImpenMapRelEntityService fileImpEnMapRelEntityService;

    private IFileImportConfigEntityService fileImportConfigEntityService;

    private IFileImportTaskEntityService fileImportTaskEntityService;

    /**
     * The entry fields are selected so that each result row carries one config entry, which
     * buildMigrationInfo then reads through cfgentryentity.id and cfgentryentity.fieldnumber.
     */
    private static final String SCENE_CONF_SELECT_FIELDS = "id,name,keyfields,mainentity.number,cfgentryentity.id,cfgentryentity,cfgentryentity.fieldnumber," +
            "cfgentryentity.fieldtype";

    /**
     * The four entity services are looked up once per instance and shared by every method below.
     */
    public FileImportMigrationDomainServiceImpl() {
        this.fileImportSubSceneConfEntityService = ServiceFactory.getService(IFileImportSubSceneConfEntityService.class);
        this.fileImpEnMapRelEntityService = ServiceFactory.getService(IFileImpenMapRelEntityService.class);
        this.fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);
        this.fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
    }

    /**
     * @see IFileImportMigrationDomainService#validMigrationDynList(List, Map)
     */
    @Override
    public void validMigrationDynList(List<DynamicObject> migrationDynList, Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        // Any exception from the three checks is logged with its stack trace and rethrown as
        // HDTCBizException carrying only the message.
        try {
            // 为每条迁移数据初始化校验结果
            migrationDynList.forEach(dyn -> {
                // putIfAbsent keeps a bean the caller already placed in the map, so failures from
                // earlier passes remain, and every row is sure to have a bean before the checks
                // call validFailMap.get(id).fail(...).
                FileImportMigrationValidResultBean bean = validFailMap.putIfAbsent(dyn.getLong("id"), new FileImportMigrationValidResultBean(dyn.getLong("id")));

            });
            // The order matters. validSceneInfo sets fileentity and subsceneconf on the rows and
            // returns the row-to-config map that validEntityBizKeyFields reads, and later steps
            // skip rows that an earlier step has already failed.
            validUploadF7Field(migrationDynList, validFailMap);
            // 校验场景信息
            Map<Long, DynamicObject> entitySceneDynMap = validSceneInfo(migrationDynList, validFailMap);
            // 校验业务数据对应实体主键字段
            validEntityBizKeyFields(migrationDynList, entitySceneDynMap, validFailMap);
        } catch (Exception exception) {
            LOG.error("validMigrationDynList,is,exception", exception);
            throw new HDTCBizException(exception.getMessage());
        }
    }

    /**
     * @see IFileImportMigrationDomainService#buildTaskDyn(FileImportConfigBo, List, FileImportPreviewResultBo)
     */
    @Override
    public DynamicObject buildTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> entityFileDynList, FileImportPreviewResultBo fileImportPreviewResultBo) {
        // An empty file list or a missing preview result stops the build with the no-data tip, so
        // no empty task is produced.
        if (CollectionUtils.isEmpty(entityFileDynList) || fileImportPreviewResultBo == null) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo());
        }
        // The task id comes from the first row's maintaskid, so every row in the list is expected
        // to belong to the same main task.
        long taskId = entityFileDynList.get(0).getLong("maintaskid");
        DynamicObject fileImportTaskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
        // The task number comes from the code rule for hrcc_fileimporttaskop, with the current org
        // id passed as a string, and the name is then set to that same number.
        fileImportTaskDyn.set("number", CodeRuleServiceHelper.getNumber("hrcc_fileimporttaskop",
                fileImportTaskDyn, RequestContext.get().getOrgId() + ""));
        fileImportTaskDyn.set("name", fileImportTaskDyn.getString("number"));
        fileImportTaskDyn.set("tasktype", FileImportTaskTypeEnum.IMPORT.getType());
        fileImportTaskDyn.set("creator", RequestContext.get().getCurrUserId());
        fileImportTaskDyn.set("enable", "1");
        // 数据状态
        fileImportTaskDyn.set("status", "C");
        // id and masterid both take the pre-assigned main task id, so the saved task keeps the id
        // the migration rows already point to.
        fileImportTaskDyn.set("id", taskId);
        fileImportTaskDyn.set("masterid", taskId);
        MainEntityType dataEntityType = (MainEntityType) fileImportTaskDyn.getDataEntityType();
        DynamicObject mainConfigDyn = fileImportConfigEntityService.generateEmptyDynamicObject();
        mainConfigDyn.set("id", fileImportConfigBo.getConfigId());
        DynamicObjectCollection subTaskDynCol = fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
        fileImportTaskDyn.set("config", mainConfigDyn);
        // 任务状态默认未执行
        fileImportTaskDyn.set("taskstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
        // 展示字段数量
        fileImportTaskDyn.set("shownum", fileImportConfigBo.getShowFieldSet().size());
        DynamicObjectUtils.setBigText(fileImportTaskDyn, "showfield", JSONObject.toJSONString(fileImportConfigBo.getShowFieldSet()));
        List<FileImportSubSceneBo> fileImportSubSceneList = fileImportConfigBo.getFileImportSubSceneList();
        // Sub-scenes are indexed by id, and the first one wins on a duplicate.
        // buildSubTaskEntryDyn looks them up by each row's subsceneconf.id to get the single
        // plugin.
        Map<Long, FileImportSubSceneBo> subSceneMap = fileImportSubSceneList.stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId,
                bo -> bo, (key1, key2) -> key1));
        // 校验成功的数据
        List<FileImportValidateSuccessDataBean> successDataList = fileImportPreviewResultBo.getSuccessDataList();
        // 校验失败的数据
        List<FileImportValidateFailDataBean> failDataList = fileImportPreviewResultBo.getFailDataList();

        // Failed results are indexed by file uid, and a later bean overwrites an earlier one with
        // the same uid. The map is only used for the containsKey test below.
        Map<String, FileImportValidateFailDataBean> fileUidVsFailDataBeanMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(failDataList)) {
            failDataList.forEach(bean -> fileUidVsFailDataBeanMap.put(bean.getFileUid(), bean));
        }

        // 任务下文件数量
        fileImportTaskDyn.set("filecount", successDataList.size());
        // 子任务附件文件信息
        Map<String, DynamicObject> migrationDynMap = entityFileDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("fileuid"),
                dyn -> dyn, (key1, key2) -> key1));
        // 构建子任务单据体数据
        buildSubTaskEntryDyn(successDataList, subTaskDynCol, migrationDynMap, dataEntityType, subSceneMap);

        // filecount was set to the full size of the success list, which also counts beans that
        // buildSubTaskEntryDyn skips because they have no fields. This pass runs after the entries
        // are built and only marks failed rows. Rows not found in the fail list keep their current
        // dealstatus.
        for (DynamicObject migrationDyn : entityFileDynList) {
            String fileUid = migrationDyn.getString("fileuid");
            // A row whose file uid failed preview validation is marked with the
            // import-validation-fail status, so it gets no sub-task link.
            if (fileUidVsFailDataBeanMap.containsKey(fileUid)) {
                migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.UN_IMPORT_VALID_FAIL.getStatus());
            }
        }

        return fileImportTaskDyn;
    }

    /**
     * @see IFileImportMigrationDomainService#buildDelTaskDyn(FileImportConfigBo, List, Date, DynamicObject)
     */
    @Override
    public DynamicObject buildDelTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> entityFileDynList, Date nowDateTime, DynamicObject oldTaskDyn) {
        // 没有迁移数据时不能生成任务
        if (CollectionUtils.isEmpty(entityFileDynList)) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo());
        }
        // Builds a DELETE-type task that reuses the main task id from the first row, sets creation
        // and modification to the given time and the current user, and starts as not yet executed.
        DynamicObject fileImportTaskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
        long taskId = entityFileDynList.get(0).getLong("maintaskid");
        fileImportTaskDyn.set("id", taskId);
        fileImportTaskDyn.set("masterid", taskId);
        fileImportTaskDyn.set("tasktype", FileImportTaskTypeEnum.DELETE.getType());
        fileImportTaskDyn.set("taskstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
        fileImportTaskDyn.set("creator", RequestContext.get().getCurrUserId());
        fileImportTaskDyn.set("createtime", nowDateTime);
        fileImportTaskDyn.set("modifytime", nowDateTime);
        fileImportTaskDyn.set("modifier", RequestContext.get().getCurrUserId());
        fileImportTaskDyn.set("enable", "1");
        // 数据状态
        fileImportTaskDyn.set("status", "C");
        // The number is generated only after the other header fields are set, so the code rule
        // receives the filled task object.
        fileImportTaskDyn.set("number", CodeRuleServiceHelper.getNumber("hrcc_fileimporttaskop",
                fileImportTaskDyn, RequestContext.get().getOrgId() + ""));
        // 主配置数据
        DynamicObject mainConfigDyn = fileImportConfigEntityService.generateEmptyDynamicObject();
        mainConfigDyn.set("id", fileImportConfigBo.getConfigId());
        fileImportTaskDyn.set("config", mainConfigDyn);
        // 子任务单据体数据
        DynamicObjectCollection successDynCol = fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
        // Entries are copied from the old task. filecount below counts only the entries actually
        // added, unlike buildTaskDyn.
        buildDelSubTaskDyn(entityFileDynList, oldTaskDyn, fileImportTaskDyn, successDynCol);

        // 任务下文件数量
        fileImportTaskDyn.set("filecount", successDynCol.size());
        return fileImportTaskDyn;
    }

    /**
     * For each migration row, copies the old task's entry that has the same file uid into a new
     * entry, and skips rows that have no old entry.
     */
    private void buildDelSubTaskDyn(List<DynamicObject> entityFileDynList, DynamicObject oldTaskDyn,
                                    DynamicObject fileImportTaskDyn, DynamicObjectCollection successDynCol) {
        MainEntityType dataEntityType = (MainEntityType) fileImportTaskDyn.getDataEntityType();
        Map<String, EntityType> entityType = dataEntityType.getAllEntities();
        EntityType entryType = entityType.get("successentryentity");
        // One id is reserved per input row, and the array is indexed by row position. A skipped
        // row leaves its id unused, so entry ids need not be contiguous.
        long[] subTaskIdArr = DB.genGlobalLongIds(entityFileDynList.size());
        DynamicObjectCollection oldSuccessDynCol = oldTaskDyn.getDynamicObjectCollection("successentryentity");
        // Old entries are indexed by file uid, and the first one wins on a duplicate uid.
        Map<String, DynamicObject> oldSubTaskMap = oldSuccessDynCol.stream().collect(Collectors.toMap(dyn -> dyn.getString("fileuid"),
                dyn -> dyn, (key1, key2) -> key1));

        for (int i = 0; i < entityFileDynList.size(); i++) {
            DynamicObject migrationDyn = entityFileDynList.get(i);
            DynamicObject oldSubTaskDyn = oldSubTaskMap.get(migrationDyn.getString("fileuid"));
            // A row with no matching old entry is only logged. It gets no entry and no filetask
            // link.
            if (oldSubTaskDyn == null) {
                LOG.info("buildDelSubTaskDyn,fileUid={}", migrationDyn.getString("fileuid"));
                continue;
            }
            DynamicObject subTaskDyn = new DynamicObject(entryType);
            // Only properties with a non-empty alias are copied. The values listed next then
            // replace the copied ones.
            for (IDataEntityProperty property : oldSubTaskDyn.getDataEntityType().getProperties()) {
                // 跳过没有别名的字段
                if (StringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                subTaskDyn.set(property.getName(), oldSubTaskDyn.get(property.getName()));
            }
            // The new entry gets a fresh id and a cleared tmpurl, is reset to not executed, and
            // keeps the row's file uid.
            subTaskDyn.set("id", subTaskIdArr[i]);
            subTaskDyn.set("tmpurl", "");
            subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            subTaskDyn.set("fileuid", migrationDyn.getString("fileuid"));
            // The row is linked to its new entry through both the reference and its _id field.
            migrationDyn.set("filetask", subTaskIdArr[i]);
            migrationDyn.set("filetask_id", subTaskIdArr[i]);
            successDynCol.add(subTaskDyn);
        }
    }

    /**
     * Resolves each row's srcuploadauthornum to a bos_user record by user number and stores the
     * user id on the row and in its result bean. Rows with an unknown number are failed.
     */
    private void validUploadF7Field(List<DynamicObject> migrationDynList, Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        if (CollectionUtils.isEmpty(migrationDynList)) {
            return;
        }
        Set<String> srcUploadAuthorNumSet = migrationDynList.stream().map(dyn -> dyn.getString("srcuploadauthornum")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(srcUploadAuthorNumSet)) {
            buildValidSb(validFailMap, migrationDynList, FileImportTipsEnum.MIGRATION_IMPORT_UPLOAD_ERROR);
            return;
        }
        IBaseEntityService userService = CommonEntityServiceFactory.getEntityService("bos_user");
        // A single query for all distinct numbers avoids one lookup per row. If no user matches at
        // all, every row is failed with the upload tip.
        List<DynamicObject> userDynList = userService.queryOriginalList("id,number,name", new QFilter[]{new QFilter("number",
                "in", srcUploadAuthorNumSet)});
        if (CollectionUtils.isEmpty(userDynList)) {
            buildValidSb(validFailMap, migrationDynList, FileImportTipsEnum.MIGRATION_IMPORT_UPLOAD_ERROR);
            return;
        }
        // Users are indexed by number, and the first one wins if a number occurs twice.
        Map<String, DynamicObject> userNumVsDynMap = userDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("number"),
                dyn -> dyn, (key1, key2) -> key1));

        for (int i = migrationDynList.size() - 1; i >= 0; i--) {
            DynamicObject migrationDyn = migrationDynList.get(i);
            String fieldValueStr = migrationDyn.getString("srcuploadauthornum");
            DynamicObject f7Dyn = userNumVsDynMap.get(fieldValueStr);
            FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailMap.get(migrationDyn.getLong("id"));
            // Example: a row with number u1 that matches a user with id 100 gets uploadauthor and
            // uploadauthor_id set to 100. A row with a number that is not found gets the upload
            // failure tip.
            if (f7Dyn != null) {
                fileImportMigrationValidResultBean.setUploadAuthorId(f7Dyn.getLong("id"));
                // F7字段存id
                migrationDyn.set("uploadauthor", f7Dyn.getLong("id"));
                migrationDyn.set("uploadauthor_id", f7Dyn.getLong("id"));
            } else {
                fileImportMigrationValidResultBean.fail(FileImportTipsEnum.MIGRATION_IMPORT_UPLOAD_ERROR.getInfo());
            }
        }
    }

    /**
     * 校验场景信息
     *
     * @param migrationDynList 迁移数据，也就是excel数据
     * @param validFailMap     校验失败的数据
     * @return key为迁移数据id，value为实体子场景数据
     */
    private Map<Long, DynamicObject> validSceneInfo(List<DynamicObject> migrationDynList, Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        // An empty input returns an empty map. When no mapping relation exists at all, or no
        // enabled scene config is found, every row is failed and the map is returned empty.
        Map<Long, DynamicObject> entitySceneDynMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(migrationDynList)) {
            return entitySceneDynMap;
        }
        // Relations are loaded for all rows at once. validEntityRelConf then fails each row whose
        // own source pair has no relation.
        List<MigrationEntityRelBean> migrationEntityRelList = getMigrationEntityRelDynList(migrationDynList);
        if (CollectionUtils.isEmpty(migrationEntityRelList)) {
            buildValidSb(validFailMap, migrationDynList, FileImportTipsEnum.MIGRATION_IMPORT_ENTITYMAPREL_ERROR);
            return entitySceneDynMap;
        }
        // 校验迁移数据的源实体、源字段是否配置了实体映射关系
        validEntityRelConf(validFailMap, migrationDynList, migrationEntityRelList);
        // 查询目标实体、目标字段对应的场景配置
        List<DynamicObject> sceneConfDynList = getEntitySceneConfList(validFailMap, migrationDynList, migrationEntityRelList);
        // A null or empty config list fails all rows with the entity-not-configured tip.
        if (CollectionUtils.isEmpty(sceneConfDynList)) {
            buildValidSb(validFailMap, migrationDynList, FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR);
            return entitySceneDynMap;
        }

        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("bos_entityobject");

        for (MigrationEntityRelBean migrationEntityRelBean : migrationEntityRelList) {
            // Each relation becomes one key of the form source entity, source field, target
            // entity, target field, joined by underscores. For example A, f, B and g give A_f_B_g.
            String relConf = migrationEntityRelBean.getSrcEntityNumber() + "_" + migrationEntityRelBean.getSrcFieldNumber() + "_"
                    + migrationEntityRelBean.getTarEntityNumber() + "_" + migrationEntityRelBean.getTarFieldNumber();
            // The maps from all relations are merged. A row matched by two relations keeps the
            // config from the relation handled last.
            Map<Long, DynamicObject> sceneConfMap = buildMigrationInfo(migrationDynList, validFailMap, sceneConfDynList, relConf, entityService);
            if (ObjectUtils.isEmpty(sceneConfMap)) {
                continue;
            }
            entitySceneDynMap.putAll(sceneConfMap);
        }

        // Any row that no relation matched to a config fails with the entity-not-configured tip,
        // so a row that passes always has an entry in the returned map.
        migrationDynList.stream().filter(dyn -> !entitySceneDynMap.containsKey(dyn.getLong("id"))).forEach(dyn ->
                validFailMap.get(dyn.getLong("id")).fail(FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR.getInfo()));
        return entitySceneDynMap;
    }

    /**
     * Matches rows to scene config entries for one relation key, fills the row's target and scene
     * fields and its result bean, and returns row id mapped to the config row.
     */
    private Map<Long, DynamicObject> buildMigrationInfo(List<DynamicObject> migrationDynList, Map<Long, FileImportMigrationValidResultBean> validFailMap,
                                                        List<DynamicObject> sceneConfDynList, String relConf, IBaseEntityService entityService) {
        Map<Long, DynamicObject> entitySceneDynMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(sceneConfDynList) || CollectionUtils.isEmpty(migrationDynList) || StringUtils.isEmpty(relConf)) {
            return entitySceneDynMap;
        }
        for (DynamicObject sceneConfDyn : sceneConfDynList) {
            String fieldNumber = sceneConfDyn.getString("cfgentryentity.fieldnumber");
            String tarConfInfo = sceneConfDyn.getString("mainentity.number") + "_" + fieldNumber;
            // endsWith keeps only the config entry whose target entity and field close the key.
            // For A_f_B_g, an entry with main entity B and field g gives B_g and passes.
            if (!relConf.endsWith(tarConfInfo)) {
                continue;
            }
            for (DynamicObject migrationDyn : migrationDynList) {
                String srcInfo = migrationDyn.getString("srcentitynum") + "_" + migrationDyn.getString("srcfieldnum");
                // The row's own source pair must rebuild the whole key. A row with srcentitynum A
                // and srcfieldnum f gives A_f_B_g and matches, while a row with A and h does not.
                if (!StringUtils.equals(relConf, srcInfo + "_" + tarConfInfo)) {
                    continue;
                }
                FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailMap.get(migrationDyn.getLong("id"));
                String fileEntity = sceneConfDyn.getString("mainentity.number");
                fileImportMigrationValidResultBean.setSceneConfId(sceneConfDyn.getLong("id"));
                fileImportMigrationValidResultBean.setSubSceneConf(sceneConfDyn.getLong("cfgentryentity.id"));
                fileImportMigrationValidResultBean.setTarFieldNum(fieldNumber);
                fileImportMigrationValidResultBean.setTarEntityNum(fileEntity);
                fileImportMigrationValidResultBean.setFileEntityId(fileEntity);
                // The scene config, the sub-scene entry and the target entity and field are
                // written onto the row. buildSubTaskEntryDyn later reads subsceneconf.id and
                // validEntityBizKeyFields reads fileentity.number.
                migrationDyn.set("scececonf", sceneConfDyn.getLong("id"));
                migrationDyn.set("scececonf_id", sceneConfDyn.getLong("id"));
                DynamicObject subSceneDyn = fileImportSubSceneConfEntityService.generateEmptyDynamicObject();
                subSceneDyn.set("id", sceneConfDyn.getLong("cfgentryentity.id"));
                migrationDyn.set("subsceneconf", subSceneDyn);
                migrationDyn.set("tarentitynum", fileEntity);
                migrationDyn.set("tarfieldnum", fieldNumber);
                entitySceneDynMap.put(migrationDyn.getLong("id"), sceneConfDyn);
                // fileentity is set as a reference whose id and number are both the target entity
                // number.
                DynamicObject entityDyn = entityService.generateEmptyDynamicObject();
                entityDyn.set("id", fileEntity);
                entityDyn.set("number", fileEntity);
                migrationDyn.set("fileentity", entityDyn);
            }
        }
        return entitySceneDynMap;
    }

    /**
     * Adds the same failure tip to every row's result bean. Each row must already have a bean in
     * the map.
     */
    private void buildValidSb(Map<Long, FileImportMigrationValidResultBean> validFailMap, List<DynamicObject> migrationDynList, FileImportTipsEnum importTipsEnum) {
        for (int i = migrationDynList.size() - 1; i >= 0; i--) {
            DynamicObject migrationDyn = migrationDynList.get(i);
            FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailMap.get(migrationDyn.getLong("id"));
            fileImportMigrationValidResultBean.fail(importTipsEnum.getInfo());
        }
    }

    /**
     * Collects the target entities and fields of all rows not yet failed, queries enabled scene
     * configs for those targets and import sources, and keeps the rows of the newest config per
     * target entity.
     */
    private List<DynamicObject> getEntitySceneConfList(Map<Long, FileImportMigrationValidResultBean> validFailMap, List<DynamicObject> migrationDynList,
                                                       List<MigrationEntityRelBean> migrationEntityRelDynList) {
        Set<String> entityNumSet = new HashSet<>(16);
        Set<String> entityFieldNumSet = new HashSet<>(16);
        Map<String, List<MigrationEntityRelBean>> entitySrcVsTarRelMap = migrationEntityRelDynList.stream().collect(Collectors.groupingBy(
                bean -> bean.getSrcEntityNumber() + "_" + bean.getSrcFieldNumber()));
        // 数据来源
        Set<String> importSourceSet = new HashSet<>(16);
        // Rows already failed are skipped. Rows without a relation were failed by
        // validEntityRelConf before this call, so the lookup by source key here is expected to
        // find a list.
        migrationDynList.stream().filter(dyn -> !FileImportCommonUtils.isValidFail(dyn, validFailMap)).forEach(dyn -> {
            List<MigrationEntityRelBean> migrationEntityRelBeanList = entitySrcVsTarRelMap.get(dyn.getString("srcentitynum") + "_" + dyn.getString("srcfieldnum"));
            migrationEntityRelBeanList.forEach(bean -> {
                entityNumSet.add(bean.getTarEntityNumber());
                entityFieldNumSet.add(bean.getTarFieldNumber());
            });
            importSourceSet.add(dyn.getString("importsource"));
        });
        if (CollectionUtils.isEmpty(entityNumSet) || CollectionUtils.isEmpty(entityFieldNumSet)
                || CollectionUtils.isEmpty(migrationDynList)) {
            // When no target is collected, null is returned instead of an empty list. The caller
            // handles both the same way.
            return null;
        }

        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Import sources come only from rows that passed, so a config is only found for a source
        // that is actually present.
        QFilter importSourceFilter = new QFilter("importsource", "in", importSourceSet);
        // 同一实体的场景配置可能有多个，取最新创建的那个
        List<DynamicObject> sceneConfDynList = fileImportConfigEntityService.queryOriginalList(SCENE_CONF_SELECT_FIELDS,
                new QFilter[]{new QFilter("mainentity.number", "in", entityNumSet),
                        new QFilter("cfgentryentity.fieldnumber", "in", entityFieldNumSet), enableFilter, importSourceFilter},
                "createtime desc");
        if (CollectionUtils.isEmpty(sceneConfDynList)) {
            return new ArrayList<>();
        }
        Map<String, Long> sceneIdMap = new HashMap<>(16);
        // Because the query sorts by createtime descending, putIfAbsent keeps the newest config
        // for each main entity; all its rows, one per sub-scene, are kept and other configs'
        // rows are dropped.
        sceneConfDynList.forEach(dyn -> sceneIdMap.putIfAbsent(dyn.getString("mainentity.number"), dyn.getLong("id")));
        return sceneConfDynList.stream().filter(dyn -> sceneIdMap.get(dyn.getString("mainentity.number")) == dyn.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Groups relations by source entity and field, and fails each row whose source pair has no
     * relation. This pass only marks rows and does not stop the loop.
     */
    private void validEntityRelConf(Map<Long, FileImportMigrationValidResultBean> validFailMap, List<DynamicObject> migrationDynList,
                                    List<MigrationEntityRelBean> migrationEntityRelDynList) {
        Map<String, List<MigrationEntityRelBean>> entityRelMap = migrationEntityRelDynList.stream().collect(Collectors.groupingBy(
                bean -> bean.getSrcEntityNumber() + "_" + bean.getSrcFieldNumber()));
        for (DynamicObject migrationDyn : migrationDynList) {
            String srcEntityNum = migrationDyn.getString("srcentitynum");
            String srcFieldNum = migrationDyn.getString("srcfieldnum");
            List<MigrationEntityRelBean> entityRelDynList = entityRelMap.get(srcEntityNum + "_" + srcFieldNum);
            FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailMap.get(migrationDyn.getLong("id"));
            if (CollectionUtils.isEmpty(entityRelDynList)) {
                fileImportMigrationValidResultBean.fail(FileImportTipsEnum.MIGRATION_IMPORT_ENTITYMAPREL_ERROR.getInfo());
            }
        }
    }

    /**
     * Loads the mapping relations whose source entity and source field occur among the rows,
     * wrapped as beans. Returns an empty list when none are found.
     */
    private List<MigrationEntityRelBean> getMigrationEntityRelDynList(List<DynamicObject> migrationDynList) {
        Set<String> srcEntityNumSet = new HashSet<>(16);
        Set<String> srcEntityFieldNumSet = new HashSet<>(16);
        for (DynamicObject migrationDyn : migrationDynList) {
            srcEntityNumSet.add(migrationDyn.getString("srcentitynum"));
            srcEntityFieldNumSet.add(migrationDyn.getString("srcfieldnum"));
        }
        //传参
        QFilter entityMapRelFilter = new QFilter("srcentitynum", "in", srcEntityNumSet);
        // The two in-filters are independent, so the query returns the cross product. Rows with
        // (A, f) and (B, g) also bring back a relation for (A, g). Later steps match the exact
        // pair, so such extra relations do no harm.
        entityMapRelFilter.and(new QFilter("srcfieldnum", "in", srcEntityFieldNumSet));
        //查询
        List<MigrationEntityRelBean> migrationEntityRelBeanList = new ArrayList<>(10);
        List<DynamicObject> entityRelDynList = fileImpEnMapRelEntityService.queryOriginalList("id,srcentitynum,tarentitynum,srcfieldnum,tarfieldnum",
                new QFilter[]{entityMapRelFilter});
        if (CollectionUtils.isEmpty(entityRelDynList)) {
            return migrationEntityRelBeanList;
        }
        // The bean constructor takes the target entity and field first, then the source entity and
        // field.
        entityRelDynList.forEach(dyn -> migrationEntityRelBeanList.add(new MigrationEntityRelBean(dyn.getString("tarentitynum"),
                dyn.getString("tarfieldnum"), dyn.getString("srcentitynum"), dyn.getString("srcfieldnum"))));
        return migrationEntityRelBeanList;
    }

    /**
     * 校验业务对应实体主键配置
     *
     * @param migrationDynList 迁移数据集合
     * @param entitySceneDynMap 每一行数据对应的场景配置数据，通过实体对应，key为迁移数据id，value为实体子场景数据
     * @param validFailMap 校验失败的数据，key为迁移数据id，value为校验失败信息
     */
    private void validEntityBizKeyFields(List<DynamicObject> migrationDynList, Map<Long, DynamicObject> entitySceneDynMap,
                                                       Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        // key为实体，value为整个实体范围内的字段集合
        Map<String, MigrationBizIdeBean> entityMigrationMap = buildEntityMigrationMap(migrationDynList, entitySceneDynMap, validFailMap);
        // The entity map is built before this empty check. It only affects the loop below.
        if(CollectionUtils.isEmpty(migrationDynList)){
            return;
        }
        // Checks each passing row against its config's key fields. The supplied field set being
        // compared belongs to the whole entity, because buildEntityMigrationMap merges the fields
        // of all rows of that entity.
        rows:
        for (DynamicObject migrationDyn : migrationDynList) {
            // 已经校验失败的数据，不做进一步校验
            if (FileImportCommonUtils.isValidFail(migrationDyn, validFailMap)) {
                continue;
            }
            long migrationId = migrationDyn.getLong("id");
            String entityNumber = migrationDyn.getString("fileentity.number");
            // A row that reaches this point was matched in validSceneInfo and also added in
            // buildEntityMigrationMap, so the config and the bean are both present here.
            DynamicObject sceneConfDyn = entitySceneDynMap.get(migrationId);
            MigrationBizIdeBean migrationBizIdeBean = entityMigrationMap.get(entityNumber);
            // 子场景配置表配置的主键字段集合
            LinkedHashSet<String> keyFieldSet = getEntityKeyFieldSet(sceneConfDyn.getString("keyfields"));
            // 主键字段不是id时，必须提供业务数据标识
            if (CollectionUtils.isNotEmpty(keyFieldSet) && !checkKeyFieldIsId(new ArrayList<>(keyFieldSet))
                    && StringUtils.isEmpty(migrationDyn.getString("bizdataide"))) {
                // Example: keyfields "e.number" with an empty bizdataide fails here; the next row
                // is checked on its own.
                validFailMap.get(migrationId).fail(FileImportTipsEnum.MIGRATION_IMPORT_KEYFIELDS_EMPTY_ERROR.getInfo());
                continue;
            }
            // 迁移数据提供的字段配置（对应excel字段）实体字段集合
            Set<String> migrationBizEntityKeyFieldSet = getMigrationBizEntityKeyFieldSet(migrationBizIdeBean);
            // The key set counts the config's fields in entity.field form. For example keyfields
            // "e.number,e.name" gives 2, so the entity's rows must supply exactly two distinct
            // fields.
            if (keyFieldSet.size() != migrationBizEntityKeyFieldSet.size()) {
                validFailMap.get(migrationId).fail(MessageFormat.format(FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_SCENE_CONF_ERROR.getInfo(),
                        migrationBizEntityKeyFieldSet, sceneConfDyn.getString("name"), keyFieldSet));
                continue;
            }
            // Sizes being equal, every supplied field must also be in the config's set. For
            // example {e.number, e.code} against {e.number, e.name} fails on e.code.
            for (String migrationKeyField : migrationBizEntityKeyFieldSet) {
                if (!keyFieldSet.contains(migrationKeyField)) {
                    validFailMap.get(migrationId).fail(MessageFormat.format(FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_SCENE_CONF_ERROR.getInfo(),
                            migrationBizEntityKeyFieldSet, sceneConfDyn.getString("name"), keyFieldSet));
                    // one message per row; the next row is checked on its own.
                    continue rows;
                }
            }
            // When a row passes, the config's ordered key fields are stored on the entity's bean.
            // Later rows of the same entity overwrite them with the same set.
            migrationBizIdeBean.setKeyFieldSet(keyFieldSet);
        }
    }

    /**
     * Gathers, for each target entity, the key fields and values that its passing rows supply. The
     * values come either from bizdataide JSON or, for an id-only key, from the row's bizdataid.
     */
    private Map<String, MigrationBizIdeBean> buildEntityMigrationMap(List<DynamicObject> migrationDynList, Map<Long, DynamicObject> entitySceneDynMap,
                                                                                     Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        Map<String, MigrationBizIdeBean> entityMigrationMap = new HashMap<>(16);
        for (DynamicObject migrationDyn : migrationDynList) {
            // 已经校验失败的数据，不做进一步校验
            if (FileImportCommonUtils.isValidFail(migrationDyn, validFailMap)) {
                continue;
            }
            long migrationId = migrationDyn.getLong("id");
            String entityNumber = migrationDyn.getString("fileentity.number");
            DynamicObject sceneConfDyn = entitySceneDynMap.get(migrationId);
            // 子场景配置表配置的主键字段集合
            LinkedHashSet<String> keyFieldSet = getEntityKeyFieldSet(sceneConfDyn.getString("keyfields"));
            // One bean is made per entity number, and every row of that entity adds to it.
            entityMigrationMap.putIfAbsent(entityNumber, new MigrationBizIdeBean(entityNumber));
            MigrationBizIdeBean migrationBizIdeBean = entityMigrationMap.get(entityNumber);
            String bizDataIde = migrationDyn.getString("bizdataide");
            // 主键字段为id且没有业务数据标识时，直接使用业务数据id
            if (StringUtils.isEmpty(bizDataIde) && checkKeyFieldIsId(new ArrayList<>(keyFieldSet))) {
                // With an id-only key and no identifier JSON, a new id field bean is added for
                // each row. The set built in getMigrationBizEntityKeyFieldSet still reduces them
                // to one entity.id entry.
                MigrationFieldBean migrationFieldBean = new MigrationFieldBean("id");
                // bizdataid是业务数据的id
                migrationFieldBean.getFieldValueSet().add(migrationDyn.getLong("bizdataid"));
                migrationBizIdeBean.getMigrationFieldBeanList().add(migrationFieldBean);
                continue;
            }
            if (StringUtils.isNotEmpty(bizDataIde)) {
                // The JSON object maps field names to values. It is resolved against the target
                // entity's metadata, which must exist for the entity number.
                JSONObject bizDataIdeObj = JSONObject.parseObject(bizDataIde, JSONObject.class);
                MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
                buildMigrationFieldBeanList(mainEntityType, bizDataIdeObj, migrationBizIdeBean);
            }
        }
        return entityMigrationMap;
    }

    /**
     * Merges the JSON entries into the entity's field beans, one bean per field name, so values
     * from many rows collect in the same bean.
     */
    private void buildMigrationFieldBeanList(MainEntityType mainEntityType, JSONObject bizDataIdeObj, MigrationBizIdeBean migrationBizIdeBean) {
        List<MigrationFieldBean> migrationFieldBeanList = migrationBizIdeBean.getMigrationFieldBeanList();
        Map<String, MigrationFieldBean> fieldNameVsFieldBeanMap = new HashMap<>(16);
        migrationFieldBeanList.forEach(bean -> fieldNameVsFieldBeanMap.put(bean.getFieldName(), bean));
        // bizIde json key为字段名、value为字段值
        for (Map.Entry<String, Object> jsonEntry : bizDataIdeObj.entrySet()) {
            String fieldName = jsonEntry.getKey();
            Object fieldValue = jsonEntry.getValue();
            // A name the entity does not have is skipped, so it neither counts as a supplied key
            // field nor has its value kept.
            IDataEntityProperty property = MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, fieldName);
            if (property == null) {
                continue;
            }
            // The name-to-bean index is built from the beans already on the entity, so a field
            // seen in an earlier row reuses that row's bean.
            MigrationFieldBean migrationFieldBean = fieldNameVsFieldBeanMap.get(fieldName);
            if (migrationFieldBean == null) {
                migrationFieldBean = new MigrationFieldBean(fieldName);
                fieldNameVsFieldBeanMap.putIfAbsent(fieldName, migrationFieldBean);
                migrationBizIdeBean.getMigrationFieldBeanList().add(migrationFieldBean);
            }
            // The value is stored after conversion by property type, so later use compares it with
            // typed values.
            migrationFieldBean.getFieldValueSet().add(fieldValueConversionByType(fieldValue, property));
        }
    }

    /**
     * Converts a raw JSON value by the field's property type. If parsing fails, the error is
     * logged and the original value is returned unchanged.
     */
    private Object fieldValueConversionByType(Object fieldValue, IDataEntityProperty property) {
        try {
            // Basedata, long and bigint fields are parsed through their string form. For example
            // 123 or "123" becomes 123L, while "12x" throws and is left as it is.
            if (property instanceof IBasedataField || property instanceof LongProp || property instanceof BigIntProp) {
                fieldValue = Long.parseLong(fieldValue + "");
            } else if (property instanceof DateTimeProp) {
                fieldValue = DateTimeUtils.parseDate(fieldValue + "", "yyyy-MM-dd HH:mm:ss");
            } else if (property instanceof TextProp || property instanceof ComboProp) {
                // Text and combo values are wrapped in single quotes, so abc becomes 'abc'. Values
                // of any other property type pass through unchanged.
                fieldValue = "'" + fieldValue + "'";
            }
        } catch (Exception e) {
            LOG.error("fieldValueConversionByType,is,error.fieldValue=" + fieldValue, e);
        }
        return fieldValue;
    }

    /**
     * Splits a comma-separated key field string, drops empty pieces and removes duplicates while
     * keeping the first-seen order. For example "e.a,,e.b,e.a" gives [e.a, e.b], and null or an
     * empty string gives an empty set.
     */
    private LinkedHashSet<String> getEntityKeyFieldSet(String entityKeyFields) {
        LinkedHashSet<String> keyFieldSet = new LinkedHashSet<>(16);
        if (StringUtils.isEmpty(entityKeyFields)) {
            return keyFieldSet;
        }
        // Pieces are not trimmed, so "e.a, e.b" keeps a leading space on the second field.
        for (String keyField : entityKeyFields.split(",")) {
            if (StringUtils.isEmpty(keyField)) {
                continue;
            }
            keyFieldSet.add(keyField);
        }
        return keyFieldSet;
    }

    /**
     * True only for a single key field whose segment after the first dot is id. For example "e.id"
     * gives true, while "e.id,e.x" or an empty list gives false.
     */
    private boolean checkKeyFieldIsId(List<String> keyFieldList) {
        if (CollectionUtils.isEmpty(keyFieldList)) {
            return false;
        }
        // 只有唯一主键字段且为 实体.id 时才算id主键
        if (keyFieldList.size() == 1) {
            String keyField = keyFieldList.get(0);
            // The key field is expected in entity.field form. A value without a dot has no second
            // segment after the split.
            return StringUtils.equals(keyField.split("\\.")[1], "id");
        }
        return false;
    }

    /**
     * 校验业务对应实体主键配置后，设置业务数据每个实体对应的字段集合
     * @param migrationBizIdeBean 实体对应主键字段的业务数据信息
     *
     * @return 迁移字段集合
     */
    private Set<String> getMigrationBizEntityKeyFieldSet(MigrationBizIdeBean migrationBizIdeBean) {
        // Prefixes each supplied field name with the entity number, to match the entity.field form
        // of the config's keys. For example entity e with field number gives e.number.
        Set<String> keyFieldSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(migrationBizIdeBean.getMigrationFieldBeanList())) {
            return keyFieldSet;
        }
        migrationBizIdeBean.getMigrationFieldBeanList().forEach(migrationFieldBean ->
                keyFieldSet.add(migrationBizIdeBean.getEntityNumber() + "." + migrationFieldBean.getFieldName()));
        return keyFieldSet;
    }

    /**
     * Builds one sub-task entry for each success bean that has fields, and links the matching
     * migration row to the new entry id.
     */
    private void buildSubTaskEntryDyn(List<FileImportValidateSuccessDataBean> successDataList, DynamicObjectCollection subTaskDynCol,
                                      Map<String, DynamicObject> migrationDynMap, MainEntityType dataEntityType, Map<Long, FileImportSubSceneBo> subSceneMap) {
        if (CollectionUtils.isEmpty(successDataList)) {
            return;
        }
        Map<String, EntityType> entityType = dataEntityType.getAllEntities();
        EntityType entryType = entityType.get("successentryentity");
        IBaseEntityService sceneEntityService = CommonEntityServiceFactory.getEntityService("hrcc_fileimpsubcfg");
        // The caller's success list is sorted in place by row number, so the entry sequence
        // follows the source row order.
        successDataList.sort(Comparator.comparingInt(FileImportValidateSuccessDataBean::getRowNum));
        LOG.info("FileImportMigrationDomainServiceImpl.buildSubTaskEntryDyn,fileInfoMap.keySet={}", migrationDynMap.keySet());
        // Ids are reserved for the whole list, but i advances only when an entry is added. Entries
        // therefore get the first ids in order, and seq runs 1, 2, 3 with no gaps.
        long[] subTaskIdArr = DB.genGlobalLongIds(successDataList.size());
        int i = 0;
        for (FileImportValidateSuccessDataBean successDataBean : successDataList) {
            List<FileImportFieldBo> fileImportFieldBoList = successDataBean.getFileImportFieldBoList();
            if (CollectionUtils.isEmpty(fileImportFieldBoList)) {
                continue;
            }
            // Every success bean that has fields must include one numbered id. Otherwise get() on
            // the empty Optional throws NoSuchElementException. Its value becomes datapkid and its
            // entity number becomes entitynumber.
            FileImportFieldBo idFileImportFieldBo = successDataBean.getFileImportFieldBoList().stream().filter(
                    dataBean -> StringUtils.equals(dataBean.getFiledNumber(), "id")).findFirst().get();
            // 附件信息
            DynamicObject migrationDyn = migrationDynMap.get(successDataBean.getFileUid());
            DynamicObject subTaskDyn = new DynamicObject(entryType);
            // The migration row is found by the bean's file uid and must exist. Its subsceneconf
            // id selects both the scene reference and the sub-scene that supplies the single
            // plugin.
            FileImportSubSceneBo fileImportSubSceneBo = subSceneMap.get(migrationDyn.getLong("subsceneconf.id"));
            DynamicObject subSceneDyn = sceneEntityService.generateEmptyDynamicObject();
            subSceneDyn.set("id", migrationDyn.getLong("subsceneconf.id"));
            subTaskDyn.set("scene", subSceneDyn);
            subTaskDyn.set("zipname", successDataBean.getZipName());
            subTaskDyn.set("filename", successDataBean.getSourceFileName());
            subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // 数据id
            subTaskDyn.set("datapkid", Long.parseLong(idFileImportFieldBo.getValue()));
            // 字段类型
            subTaskDyn.set("fieldtype", successDataBean.getFileImportSubSceneBo().getFieldType());
            // 实体编码
            subTaskDyn.set("entitynumber", idFileImportFieldBo.getEntityNumber());
            // 字段编码
            subTaskDyn.set("filednumber", successDataBean.getFileImportSubSceneBo().getFieldInfo().getFiledNumber());
            // the field lies in an entry: keep the entry row id as well
            String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(subTaskDyn.getString("filednumber"),
                    MetadataUtils.getMainEntityType(idFileImportFieldBo.getEntityNumber()));
            fileImportFieldBoList.stream().filter(bo -> StringUtils.equals(bo.getFiledNumber(), fieldEntryName + ".id")).findFirst()
                    .ifPresent(bo -> subTaskDyn.set("entrypkid", bo.getValue()));
            // 子场景处理插件
            subTaskDyn.set("singleplugin", fileImportSubSceneBo.getSinglePlugin());
            subTaskDyn.set("attachmentdesc", migrationDyn.getLocaleString("attachmentdesc"));
            DynamicObjectUtils.setBigText(subTaskDyn, "showvalue", JSONObject.toJSONString(successDataBean.getFileImportFieldBoList()));
            // 成功的行数
            subTaskDyn.set("successrownum", successDataBean.getRowNum());
            subTaskDyn.set("fileuid", successDataBean.getFileUid());
            // The entry takes the i-th reserved id and the position i plus 1 as its seq. The same
            // id is written onto the migration row's filetask fields.
            subTaskDyn.set("id", subTaskIdArr[i]);
            subTaskDyn.set("seq", i + 1);
            migrationDyn.set("filetask", subTaskIdArr[i]);
            migrationDyn.set("filetask_id", subTaskIdArr[i]);
            i++;
            subTaskDynCol.add(subTaskDyn);
        }
    }
}
