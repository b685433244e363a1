/*
 * Builds the descriptors a file-import task works with from platform DynamicObject rows of
 * sub-tasks and migration file records, and offers small checks on an import configuration. The
 * two descriptor getters create a FileImportFileFieldInfoBo, fill its common fields through
 * buildFileFieldInfoBo, and then attach one FileInfo, built either inline or by
 * buildFileInfoByTaskDyn. Both FileInfo builders first compose a stored file name from the
 * sub-scene's special identifier, key field values, the file uid and the original file name,
 * joined by the configured separator. They then copy the shared attributes through the private
 * buildFileInfo. The remaining helpers copy field values between rows, stamp a main task id and
 * read preview results kept in a map.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportUnZipBean;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 文件导入公共工具类
 *
 */
public class FileImportCommonUtils {
    private final static Log LOG = LogFactory.getLog(FileImportCommonUtils.class);


    /**
     * 获取文件字段阐述bo
     *
     * @param subTaskDyn 子任务动态对象
     * @return {@link FileImportFileFieldInfoBo}
     */
    public static FileImportFileFieldInfoBo getFileImportFieldInfoBo(DynamicObject subTaskDyn,
                                                                     Map<Long,FileImportSubSceneBo> subSceneBoMap,
                                                                     String appId,Object taskId) {
        LOG.info("getFileImportFieldInfoBo,taskId={}",taskId);
        long startTime = System.currentTimeMillis();
        String mainConfigNumber = subTaskDyn.getString("scene.config.number");
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo();
        // Fills the scene number, app, entity, data and entry keys before the file-specific parts
        // are added. Here the appId comes from the caller, whereas getFileFieldInfoBoBySubTask
        // takes it from the row's entity type.
        buildFileFieldInfoBo(subTaskDyn, appId, mainConfigNumber, fileImportFileFieldInfoBo);
        //文件zip地址
        String zipUrl = subTaskDyn.getString("zipurl");
        FileImportUnZipBean fileImportUnZipBean = new FileImportUnZipBean(
                subTaskDyn.getString("zipname"), fileImportFileFieldInfoBo.getSceneNumber(), taskId);
        fileImportUnZipBean.setZipUrl(zipUrl);
        fileImportUnZipBean.setTmpFileUrl(subTaskDyn.getString("tmpurl"));
        // subSceneBoMap must contain the row's scene id, because the looked-up sub-scene is
        // dereferenced below without a null check when supportSame is copied.
        FileImportSubSceneBo fileImportSubSceneBo = subSceneBoMap.get(subTaskDyn.getLong("scene.id"));
        // The FileInfo's zip name is the row's entity number plus ".zip", so "abc" gives
        // "abc.zip"; the second argument is the row's original file name.
        FileImportFileFieldInfoBo.FileInfo fieldInfo = new FileImportFileFieldInfoBo.FileInfo(
                subTaskDyn.getString("entitynumber") + ".zip", subTaskDyn.getString("filename"));
        fieldInfo.setSubTaskId(subTaskDyn.get("id"));
        fieldInfo.setZipName(subTaskDyn.getString("zipname"));
        fieldInfo.setFileId(subTaskDyn.getString("fileid"));
        fieldInfo.setFileUid(subTaskDyn.getString("fileuid"));
        fileImportFileFieldInfoBo.getFileInfoList().add(fieldInfo);
        fileImportFileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
        LOG.info("getFileImportFieldInfoBo,taskId={},cost={}ms", taskId,System.currentTimeMillis() - startTime);
        return fileImportFileFieldInfoBo;
    }






    /**
     * 根据 文件子任务，获取文件字段阐述bo
     *
     * @param subTaskDyn 子任务
     * @param fileImportConfigBo 配置
     * @param fileImportSubSceneBo 子场景
     * @return {@link FileImportFileFieldInfoBo}
     */
    public static  FileImportFileFieldInfoBo  getFileFieldInfoBoBySubTask(DynamicObject subTaskDyn,
                                                                          FileImportConfigBo fileImportConfigBo,
                                                                          FileImportSubSceneBo fileImportSubSceneBo,
                                                                          String taskType, Object taskId) {
        LOG.info("buildFileFieldInfoBo,taskId={}",taskId);
        long startTime = System.currentTimeMillis();
        String mainConfigNumber = subTaskDyn.getString("scene.config.number");
        // The row's entity type must be a BasedataEntityType, because the cast supplies the app id
        // that is passed to buildFileFieldInfoBo.
        BasedataEntityType dataEntityType = (BasedataEntityType) subTaskDyn.getDataEntityType();
        FileImportFileFieldInfoBo  fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo ();
        buildFileFieldInfoBo(subTaskDyn, dataEntityType.getAppId(), mainConfigNumber, fileImportFileFieldInfoBo);
        fileImportFileFieldInfoBo.setTaskType(taskType);
        // Unlike getFileImportFieldInfoBo, this method builds the FileInfo through
        // buildFileInfoByTaskDyn. Its file name is therefore composed from key field values, and
        // it carries the temp, zip and entry keys. The caller's taskType is also recorded on the
        // descriptor.
        FileImportFileFieldInfoBo.FileInfo fieldInfo =  buildFileInfoByTaskDyn(fileImportConfigBo, subTaskDyn,fileImportSubSceneBo);
        fileImportFileFieldInfoBo.getFileInfoList().add(fieldInfo);
        fileImportFileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
        LOG.info("getFileImportFieldInfoBo,taskId={},cost={}ms", taskId,System.currentTimeMillis() - startTime);
        return   fileImportFileFieldInfoBo;
    }

    /**
     * Copies the fields both descriptor getters share. "scene.id" and "scene.config.number" are
     * read through the row's scene reference, so subTaskDyn must have that reference loaded.
     */
    private static void buildFileFieldInfoBo(DynamicObject subTaskDyn, String appId, String mainConfigNumber, FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        fileImportFileFieldInfoBo.setSceneNumber(mainConfigNumber);
        fileImportFileFieldInfoBo.setAppId(appId);
        fileImportFileFieldInfoBo.setEntityNumber(subTaskDyn.getString("entitynumber"));
        fileImportFileFieldInfoBo.setDataPkId(subTaskDyn.getLong("datapkid"));
        fileImportFileFieldInfoBo.setFiledNumber(subTaskDyn.getString("filednumber"));
        fileImportFileFieldInfoBo.setSubSceneId(subTaskDyn.getLong("scene.id"));
        fileImportFileFieldInfoBo.setEntryPkId(subTaskDyn.getString("entrypkid"));
    }


    /**
     * 构建要保存到 文件导入任务里的 文件信息
     *
     * @param migrationDataDyn 迁移文件任务
     * @param  fileImportConfigBo 导入配置
     * @param  fileImportSubSceneBo 子场景
     * @return {@link FileImportFileFieldInfoBo.FileInfo}
     */
    public static FileImportFileFieldInfoBo.FileInfo
    buildFileInfo(FileImportConfigBo fileImportConfigBo,
                  DynamicObject migrationDataDyn,
                  FileImportSubSceneBo fileImportSubSceneBo) {
        // A null migration row yields null rather than an empty FileInfo, so callers must check
        // the result.
        if (migrationDataDyn == null) {
            return null;
        }
        String defFileComma = fileImportConfigBo.getDefFileComma();
        //根据关键字段 组装 文件名
        StringBuilder newFileNameSb =  buildFileNameByKeyFields(migrationDataDyn,
                fileImportConfigBo.getKeyFieldSet(), fileImportSubSceneBo,defFileComma);
        // The zip name comes from the configuration's main entity number, not from the row, so
        // every file of one configuration shares the same archive name.
        FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo
                (fileImportConfigBo.getMainEntityNumber() + ".zip"
                        , migrationDataDyn.getString("filename"));
        // The shared step stores the composed name as the file name and keeps the row's own
        // "filename" as the source file name. The lines after it then set the file id from the
        // row's "fileurl" and add the format, parent task id, uploader and description.
        buildFileInfo(migrationDataDyn, fileImportSubSceneBo, newFileNameSb, fileInfo);
        fileInfo.setFileId(migrationDataDyn.getString("fileurl"));
        fileInfo.setFormat(migrationDataDyn.getString("filesuffix"));
        fileInfo.setSize(migrationDataDyn.getLong("size"));
        fileInfo.setSubTaskId(migrationDataDyn.getLong("filetask.id"));
        //创建/增加人员信息
        buildFilePersonalInfo(fileInfo, migrationDataDyn.getLong("uploadauthor.id"),
                migrationDataDyn.getString("uploadauthor.name"), migrationDataDyn.getDate("uploadtime"));
        fileInfo.setDesc(migrationDataDyn.getString("attachmentdesc"));
        return fileInfo;
    }

    /**
     * 构建要保存到 文件导入任务里的 文件信息
     *
     * @param fileImportConfigBo 导入配置
     * @param subTaskDyn             迁移文件任务
     * @param fileImportSubSceneBo  子场景
     * @return {@link FileImportFileFieldInfoBo.FileInfo}
     */
    public static FileImportFileFieldInfoBo.FileInfo
    buildFileInfoByTaskDyn(FileImportConfigBo fileImportConfigBo,
                           DynamicObject subTaskDyn, FileImportSubSceneBo fileImportSubSceneBo) {
        // A null row gives null, as in buildFileInfo.
        if (subTaskDyn == null) {
            return null;
        }
        String defFileComma = fileImportConfigBo.getDefFileComma();
        //根据关键字段 组装 文件名
        StringBuilder newFileNameSb =  buildFileNameBySubTaskDyn(subTaskDyn, fileImportConfigBo.getKeyFieldSet(),
                fileImportSubSceneBo, defFileComma);
        String zipName = subTaskDyn.getString("zipname");
        // The archive name is made to end in ".zip", so "pkg" becomes "pkg.zip" and "pkg.zip"
        // stays unchanged; the row's zipname must be non-null here.
        if (!zipName.endsWith(".zip")) {
            zipName = zipName + ".zip";
        }
        FileImportFileFieldInfoBo.FileInfo fileInfo = new FileImportFileFieldInfoBo.FileInfo
                (zipName, subTaskDyn.getString("filename"));
        buildFileInfo(subTaskDyn, fileImportSubSceneBo, newFileNameSb, fileInfo);
        fileInfo.setTemUrl(subTaskDyn.getString("tmpurl"));
        fileInfo.setZipUrl(subTaskDyn.getString("zipurl"));
        fileInfo.setSubTaskId(subTaskDyn.getLong("id"));
        fileInfo.setFileId(subTaskDyn.getString("fileid"));
        fileInfo.setEntryPkId(subTaskDyn.getString("entrypkid"));
        return fileInfo;
    }

    /**
     * Sets the attributes common to both public FileInfo builders, and stores the sub-scene's name
     * in the sub-scene number field. newFileNameSb becomes the final file name at this point, so
     * it must already be complete.
     */
    private static void buildFileInfo(DynamicObject fileTaskDyn, FileImportSubSceneBo fileImportSubSceneBo,
                                      StringBuilder newFileNameSb, FileImportFileFieldInfoBo.FileInfo fileInfo) {
        fileInfo.setFileUid(fileTaskDyn.getString("fileuid"));
        fileInfo.setSubSceneNum(fileImportSubSceneBo.getSubSceneName());
        fileInfo.setSourceFileName(fileTaskDyn.getString("filename"));
        fileInfo.setFileName(newFileNameSb.toString());
        fileInfo.setSize(fileTaskDyn.getLong("size"));
    }

    /**
     * Stores the uploader id, name and time as the FileInfo's creator fields exactly as given,
     * nulls included.
     */
    public static void buildFilePersonalInfo(FileImportFileFieldInfoBo.FileInfo fileInfo,
                                             Long uploadAuthorId, String uploadAuthorName, Date uploadDateTime) {
        //创建/增加人员信息
        fileInfo.setCreateMen(uploadAuthorId);
        fileInfo.setCreateName(uploadAuthorName);
        fileInfo.setCreateTime(uploadDateTime);
    }

    /**
     * 根据关键字段 组装 文件名
     *
     * @param migrationFileDyn 迁移文件任务
     * @param keyFieldSet      关键字段
     * @param fileImportSubSceneBo   子场景
     * @param defFileComma   文件名分隔符
     * @return {@link StringBuilder}
     */
    public static StringBuilder buildFileNameByKeyFields(DynamicObject migrationFileDyn,
                                                         LinkedHashSet<FileImportFieldBo> keyFieldSet,
                                                         FileImportSubSceneBo fileImportSubSceneBo,
                                                         String defFileComma) {
        StringBuilder newFileNameSb = new StringBuilder();
        // Without key fields the result is empty, lacking even the special identifier and file
        // name, so buildFileInfo then stores an empty file name.
        if (CollectionUtils.isEmpty(keyFieldSet)) {
            return newFileNameSb;
        }
        String bizDataIde = migrationFileDyn.getString("bizdataide");
        newFileNameSb.append(fileImportSubSceneBo.getSpecialIde()).append(defFileComma);
        // Three cases pick the identifying part. With no identifier JSON and bizdataid 0, the code
        // writes "0". With no identifier JSON but a non-zero bizdataid, it writes that id.
        // Otherwise it parses the JSON and writes each key field's value. With special identifier
        // "S", separator "_", bizdataid 0, fileuid "u1" and filename "a.pdf", the result is
        // "S_0_u1_a.pdf".
        if (StringUtils.isEmpty(bizDataIde) && migrationFileDyn.getLong("bizdataid") == 0) {
            //对于没有传标识值，会取之默认id=0 的文件
            newFileNameSb.append(0L).append(defFileComma);
            //标识值为空，但bizid有值，例如批量上传附件
        } else if (StringUtils.isEmpty(bizDataIde) && migrationFileDyn.getLong("bizdataid") != 0) {
            newFileNameSb.append(migrationFileDyn.getLong("bizdataid")).append(defFileComma);
        } else {
            //取全部标识字段
            JSONObject bizDataIdeObj = JSONObject.parseObject(bizDataIde, JSONObject.class);
            // Iteration follows the LinkedHashSet's insertion order, which fixes each value's
            // position in the name. A key field that is missing or empty in the JSON is written as
            // the literal "NULL", so for keys [no, name] and identifier {"no":"A01"} the middle
            // part is "A01_NULL_".
            for (FileImportFieldBo keyField : keyFieldSet) {
                Object val = bizDataIdeObj.get(keyField.getFiledNumber());
                if (ObjectUtils.isEmpty(val)) {
                    newFileNameSb.append("NULL").append(defFileComma);
                } else {
                    newFileNameSb.append(val).append(defFileComma);
                }
            }
        }
        // Every branch ends with fileuid and filename, so the original file name is always the
        // segment after the last separator.
        newFileNameSb.append(migrationFileDyn.getString("fileuid"))
                .append(defFileComma).append(migrationFileDyn.getString("filename"));
        return newFileNameSb;
    }

    /**
     * 根据关键字段组装 文件名
     *
     * @param subTaskDyn 迁移文件任务
     * @param keyFieldSet      键字段组
     * @param fileImportSubSceneBo       子场景
     * @param defFileComma   文件名分隔符
     * @return {@link StringBuilder}
     */
    public static StringBuilder buildFileNameBySubTaskDyn(DynamicObject subTaskDyn,
                                                          LinkedHashSet<FileImportFieldBo> keyFieldSet,
                                                          FileImportSubSceneBo fileImportSubSceneBo, String defFileComma) {
        StringBuilder newFileNameSb = new StringBuilder();
        // Returns an empty builder when there are no key fields or no row, which matches the empty
        // case of buildFileNameByKeyFields.
        if (CollectionUtils.isEmpty(keyFieldSet)
                || subTaskDyn == null) {
            return newFileNameSb;
        }
        // Only field numbers are compared, so the key set is reduced to a set of strings for
        // membership tests.
        Set<String> keyFieldValSet = keyFieldSet.stream()
                .map(FileImportFieldBo::getFiledNumber)
                .collect(Collectors.toSet());
        newFileNameSb.append(fileImportSubSceneBo.getSpecialIde()).append(defFileComma);
        // Key values come from the "showvalue" big-text field, a JSON array of field entries. The
        // order of the name segments follows that array, not the key set, and entries whose field
        // number is not a key field are skipped.
        String showFieldStr =  DynamicObjectUtils.getBigText(subTaskDyn, "showvalue");
        if (StringUtils.isNotEmpty(showFieldStr)) {
            List<FileImportFieldBo> fileImportFieldBoList = JSONObject.parseArray(showFieldStr,
                    FileImportFieldBo.class);
            for (FileImportFieldBo importFieldBo : fileImportFieldBoList) {
                String filedNumber = importFieldBo.getFiledNumber();
                if (!keyFieldValSet.contains(filedNumber)) {
                    continue;
                }
                // getValue() is appended as is, so a null value appears as the text "null", not
                // the "NULL" marker used by buildFileNameByKeyFields.
                newFileNameSb.append(importFieldBo.getValue()).append(defFileComma);
            }
        }
        String fileUid = subTaskDyn.getString("fileuid");
        // When the row has no fileuid, the current time in milliseconds fills that segment, so the
        // name keeps the same number of parts.
        fileUid = StringUtils.isEmpty(fileUid) ? System.currentTimeMillis() + "" : fileUid;
        newFileNameSb.append(fileUid)
                .append(defFileComma).append(subTaskDyn.getString("filename"));
        return newFileNameSb;
    }

    /**
     * 通过全路径获取类
     *
     * @param plugin 插件
     * @return {@link Class<?>}
     */
    public static Class<?> getClassByFullPath(String plugin) {
        // Resolves or registers the class by its full name through TypesContainer. Any failure is
        // logged with the plugin name and stack trace and returns null, so callers must handle a
        // null class.
        try {
            return TypesContainer.getOrRegister(plugin);
        } catch (Exception e) {
            LOG.error("getClassByFullPath,error,plugin:{}", plugin);
            LOG.error("getClassByFullPath,error,", e);
            return null;
        }
    }


    /**
     * 是op文件
     * 是业务库文件导入
     */
    public static boolean isOpFile(FileImportConfigBo fileImportConfigBo) {
        // True only when the import source is not FILE_IMPORT and the configuration marks the file
        // as an op file.
        return !StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())
                && fileImportConfigBo.getOpFile();
    }


    public static boolean isOpServiceFile(FileImportConfigBo fileImportConfigBo) {
        // True when the source is FILE_IMPORT or the op-file flag is set, so every configuration
        // that isOpFile accepts is also accepted here.
        return  StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())
                || fileImportConfigBo.getOpFile();
    }


    public static boolean isManualFileImport(FileImportConfigBo fileImportConfigBo) {
        // A configuration with no import source counts as manual, the same as one whose source is
        // FILE_IMPORT.
        return  StringUtils.isEmpty(fileImportConfigBo.getImportSource())
                ||StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue());
    }


    /**
     * For each property name of the target's entity type, copies the value from the source; does
     * nothing if either row is empty.
     */
    public static void copySpecifiedFromDyn(DynamicObject fromDyn, DynamicObject toDyn) {
        if (ObjectUtils.isEmpty(fromDyn)
                || ObjectUtils.isEmpty(toDyn)) {
            return;
        }
        List<String> propertiesList = toDyn.getDataEntityType().getProperties().stream()
                . map(IMetadata::getName).collect(Collectors.toList());
        for (String fieldName : propertiesList) {
            Object objVal = fromDyn.get(fieldName);
            // Empty source values are skipped, so they never overwrite what the target already
            // holds; only non-empty values replace target fields.
            if (ObjectUtils.isEmpty(objVal)) {
                continue;
            }
            toDyn.set(fieldName, fromDyn.get(fieldName));
        }
    }



    /**
     * 是验证失败
     *
     * @param migrationDyn     迁移数据
     * @param validFailMap 验证失败映射
     * @return boolean
     */
    public static boolean  isValidFail(DynamicObject migrationDyn,
                                       Map<Long, FileImportMigrationValidResultBean> validFailMap) {
        // validFailMap must hold a result for the row's id, because the looked-up bean is
        // dereferenced directly; the method returns true when the stored success flag is false.
        return  !validFailMap.get(migrationDyn.getLong("id")).getSuccess();
    }

    /**
     * 设置迁移数据dyn主任务标识
     *
     * @param entityFileDynList 实体文件dyn列表
     * @param taskId             主任务id
     */
    public static void setMigrationDynMainTaskId(List<DynamicObject> entityFileDynList,Long taskId) {
        // A null or empty list is a no-op; otherwise every row gets the same main task id.
        if (CollectionUtils.isEmpty(entityFileDynList)) {
            return;
        }
        for (DynamicObject migrationDyn : entityFileDynList) {
            migrationDyn.set("maintaskid",taskId);
        }
    }

    public static FileImportPreviewResultBo getFileImportPreviewResultBo(FileImportConfigBo fileImportConfigBo,
                                          Map<String,FileImportPreviewResultBo> fileImportPreviewResultBoMap) {
        FileImportPreviewResultBo fileImportPreviewResultBo;
        // The preview result is looked up by the configuration's main entity number.
        Object resultObjVal = fileImportPreviewResultBoMap.get(fileImportConfigBo.getMainEntityNumber());
        // Entries may be JSONObject at runtime despite the map's declared value type. Such entries
        // are re-parsed from their JSON text into a FileImportPreviewResultBo; other values are
        // cast, and a missing key gives null.
        if (resultObjVal instanceof JSONObject) {
            fileImportPreviewResultBo = JSONObject.parseObject(
                    resultObjVal.toString(), FileImportPreviewResultBo.class);
        } else {
            fileImportPreviewResultBo = (FileImportPreviewResultBo) resultObjVal;
        }
        return fileImportPreviewResultBo;
    }
}
