/*
 * Handles picture fields during file import: it uploads local image files, writes the uploaded
 * file id into the picture field, clears and deletes pictures, and lists the file names already
 * stored. Rows are matched by a key made from the record id, with the entry row id appended
 * directly when the field sits in an entry. For example, record 100 and entry row 200 give
 * "100200". uploadFileToRemote, doBingingAttachment, unBingingAttachment and queryFileList all
 * build this same key, so the uploaded paths and the stored values line up. Image-specific storage
 * is chosen through FileServiceFactory's image service and the config's image flag. Uploading and
 * attachment validation are delegated to the inherited FileImportBaseService helpers.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class PictureFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    /**
     * Shared logger, used when unbinding finds no picture path to clear.
     */
    private static Log LOG = LogFactory.getLog(PictureFieldDealServiceImpl.class);

    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo,
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
        List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) throws IOException {

        // This map is returned as-is when no file was collected, so callers get an empty map
        // instead of null.
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);

        List<FileItem> fileItemList = new ArrayList<>(10);
        MainEntityType dataEntityType = null;
        // The config is marked for the image file service before anything else. Its getter is then
        // passed to the upload helper below.
        fileImportConfigBo.setImageFileService(Boolean.TRUE);

        RequestContext requestContext = RequestContext.get();

        // 缓存dataId和文件路径
        Map<Object, Set<String>> dataIdVsFilePathTempMap = new HashMap<>(16);

        for (FileImportFileFieldInfoBo fileImportFileFieldInfoBo : fileImportFileFieldInfoBoList) {
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }
            // Metadata is looked up once, from the first entry that has files. All entries are
            // assumed to share its entity, because the app id from it goes into every path.
            if (dataEntityType == null) {
                // 查询实体信息
                dataEntityType = MetadataUtils.getMainEntityType(fileImportFileFieldInfoBo.getEntityNumber());
            }
            Object dataId = fileImportFileFieldInfoBo.getDataPkId();

            // 单据体ID拼接下
            if (StringUtils.isNotEmpty(fileImportFileFieldInfoBo.getEntryPkId())) {
                // Concatenation turns the key into a String. Without an entry id, dataId stays the
                // original object, so map keys can differ in type between header and entry fields.
                dataId = dataId + fileImportFileFieldInfoBo.getEntryPkId();
            }

            // putIfAbsent keeps the paths already collected when several field entries share the
            // same data key.
            dataIdVsFilePathTempMap.putIfAbsent(dataId, new HashSet<>(16));

            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                // 构造文件key
                String relativePath = FileNameUtils.getImageFileName(requestContext.getTenantId(),
                    requestContext.getAccountId(), dataEntityType.getAppId(), fileImportFileFieldInfoBo.getEntityNumber(),
                    dataId + "_" + fileInfo.getFileUid(), fileInfo.getSourceFileName());

                // 获取本地文件
                String fileLocalPath = fileInfo.getTemUrl();

                // A file with no local temporary path stops the whole batch with a 501 business
                // error, so no partial upload list is produced.
                if (StringUtils.isEmpty(fileLocalPath)) {
                    closeFileItemStreams(fileItemList);
                    throw new HDTCBizException(
                        new ErrorCode(EnumResponseCode.FAIL_501.getCode(), fileInfo.getFileName() + " local path is empty."),
                        new Object[]{});
                }

                File file = new File(fileLocalPath);
                if (!file.exists()) {
                    closeFileItemStreams(fileItemList);
                    throw new HDTCBizException(
                        new ErrorCode(EnumResponseCode.FAIL_501.getCode(), fileInfo.getFileName() + " is not exists."),
                        new Object[]{});
                }

                // The stream is opened now and carried inside the FileItem. Every file is read
                // only when the upload helper runs after the loop.
                FileItem fileItem = new FileItem(fileInfo.getSourceFileName(), relativePath, new FileInputStream
                    (file));
                fileItemList.add(fileItem);
                dataIdVsFilePathTempMap.get(dataId).add(relativePath);
            }
        }

        // If every entry had an empty file list, nothing is uploaded and the empty map is
        // returned.
        if (CollectionUtils.isEmpty(fileItemList)) {
            return dataIdVsFilePathMap;
        }

        try {
            return uploadFileAndBuildDataIdVsFilePath(fileItemList, dataIdVsFilePathTempMap, fileImportSubTaskResultBeanList,
                fileImportConfigBo.getImageFileService());
        } finally {
            closeFileItemStreams(fileItemList);
        }
    }

    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
        List<DynamicObject> bizDataList, Map<Object, FileImportFilePathBean> dataIdVsFilePathMap,
        FileImportConfigBo fileImportConfigBo, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);
    }

    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
        List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        // Nothing to bind without field entries or business rows. Returning early also avoids
        // calling get(0) on an empty list.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // The entity of the first entry is used for metadata and for the final save, so every
        // entry is expected to belong to the same entity.
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = fileImportFileFieldInfoBoList.get(0);
        // 当前实体
        String entityNumber = fileImportFileFieldInfoBo.getEntityNumber();
        // 主实体元数据
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);

        for (FileImportFileFieldInfoBo fieldInfoBo : fileImportFileFieldInfoBoList) {
            String bizDataPkId = fieldInfoBo.getDataPkId().toString();
            String entryPkId = fieldInfoBo.getEntryPkId();
            String filedNumber = fieldInfoBo.getFiledNumber();
            String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(filedNumber, mainEntityType);

            if (StringUtils.isNotEmpty(entryPkId)) {
                // Builds the same id-plus-entry-id key as uploadFileToRemote, so it can be
                // compared with the keys computed from the stored rows.
                bizDataPkId = bizDataPkId + entryPkId;
            }

            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }

            buildBizDataFileInfo(bizDataList, fieldInfoBo, bizDataPkId, fieldEntryName);
        }

        // 入库业务数据
        CommonEntityServiceFactory.getEntityService(entityNumber).save(bizDataList.toArray(new DynamicObject[]{}));
    }

    private void buildBizDataFileInfo(List<DynamicObject> bizDataList, FileImportFileFieldInfoBo fieldInfoBo,
        String bizDataPkId, String fieldEntryName) {
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fieldInfoBo.getFileInfoList();
        String filedNumber = fieldInfoBo.getFiledNumber();
        // 图片字段暂不支持多值，每次只更新一次最终值
        FileImportFileFieldInfoBo.FileInfo fileInfo = fileInfoList.get(fileInfoList.size() - 1);
        for (DynamicObject bizDyn : bizDataList) {
            String dbDataPkId = bizDyn.getString("id");

            if (StringUtils.isNotEmpty(fieldEntryName)) {
                // 单据体
                DynamicObjectCollection entryDynCol = bizDyn.getDynamicObjectCollection(fieldEntryName);
                if (CollectionUtils.isEmpty(entryDynCol)) {
                    continue;
                }
                // Strips the entry prefix and its separator from the field number. For example,
                // "entryentity.pic" with entry "entryentity" gives "pic", the property name inside
                // the entry row.
                String newFileNumber = filedNumber.substring(fieldEntryName.length() + 1);
                for (DynamicObject entryDyn : entryDynCol) {
                    String dbBizDataPkId = dbDataPkId;
                    String dataEntryId = entryDyn.getString("id");

                    if (StringUtils.isNotEmpty(dataEntryId)) {
                        // Rebuilds the record-plus-entry key from the stored row, the same way the
                        // caller built bizDataPkId, so both sides compare the same form.
                        dbBizDataPkId = dbBizDataPkId + dataEntryId;
                    }

                    if (!bizDataPkId.equals(dbBizDataPkId)) {
                        continue;
                    }
                    entryDyn.set(newFileNumber, fileInfo.getFileId());
                }

            } else {
                // 仅单据头
                if (StringUtils.equals(dbDataPkId, bizDataPkId)) {
                    // For a header field the key is the bare record id, compared null-safely
                    // through StringUtils.equals.
                    bizDyn.set(fieldInfoBo.getFiledNumber(), fileInfo.getFileId());
                }
            }
        }
    }

    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo,
        List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList,
        List<FileImportSubTaskResultBean> resultBeanList) {

        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        // The image file service is obtained up front but is used only at the end, for deleting
        // files.
        FileService imageFileService = FileServiceFactory.getImageFileService();

        // The first entry decides the field and entity. That single field is cleared on every row
        // passed in, whatever each entry's ids are.
        FileImportFileFieldInfoBo fileFieldInfoBo = fileImportFileFieldInfoBoList.get(0);
        String filedNumber = fileFieldInfoBo.getFiledNumber();
        String entityNumber = fileFieldInfoBo.getEntityNumber();

        // 待删除的图片路径
        Set<String> pathSet;

        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(filedNumber, mainEntityType);

        pathSet = new HashSet<>(16);
        for (DynamicObject bizDyn : bizDataList) {
            if (StringUtils.isNotEmpty(fieldEntryName)) {
                // 单据体
                DynamicObjectCollection entryDynCol = bizDyn.getDynamicObjectCollection(fieldEntryName);
                if (CollectionUtils.isEmpty(entryDynCol)) {
                    continue;
                }
                // The entry property name is resolved once per record, before its rows are
                // visited.
                String entryFieldNumber = EntityFieldDealUtils.getFieldNumber(filedNumber, mainEntityType);
                for (DynamicObject entryDyn : entryDynCol) {
                    String fileEntryPath = entryDyn.getString(entryFieldNumber);
                    // The same stored value is passed as both the check value and the path to
                    // collect.
                    resetPicFilePathField(entryFieldNumber, pathSet, entryDyn, fileEntryPath, fileEntryPath);
                }
            } else {
                // 单据头
                String filePath = bizDyn.getString(filedNumber);
                resetPicFilePathField(filedNumber, pathSet, bizDyn, filePath, bizDyn.getString(filedNumber));
            }
        }

        // If no picture was set on any row, nothing was cleared, so the method logs and returns
        // without saving.
        if (CollectionUtils.isEmpty(pathSet)) {
            LOG.info("unBingingAttachment,pathSet,is,Empty.entityNumber={},filedNumber={}", entityNumber, filedNumber);
            return;
        }

        // 入库业务数据
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // The cleared field values are saved first. Files are deleted only after that, so a failed
        // save leaves the files in place and the stored paths still point to existing files.
        entityService.save(bizDataList.toArray(new DynamicObject[]{}));

        // Stored files are removed only when the config says the operation covers the file
        // service. Otherwise just the field values are cleared.
        if (!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            return;
        }

        pathSet.forEach(imageFileService::delete);
    }

    private void resetPicFilePathField(String filedNumber, Set<String> pathSet, DynamicObject dyn, String fileEntryPath,
        String fileEntryPath2) {
        // Empty fields are skipped, so they add nothing to the delete set and are not written.
        if (StringUtils.isEmpty(fileEntryPath)) {
            return;
        }

        pathSet.add(fileEntryPath2);
        // The field is reset to an empty string, and the collected path is deleted later by the
        // caller.
        dyn.set(filedNumber, "");
    }

    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        // Runs the shared attachment validation against the image file service.
        return validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getImageFileService());
    }

    @Override
    public Map<String, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
        DynamicObject[] bizDataDynArr) {

        Map<String, List<String>> idVsFileNameListMap = new HashMap<>(16);

        // A missing field entry or an empty array gives an empty map.
        if (fileImportFileFieldInfoBo == null
            || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }

        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(fileImportFileFieldInfoBo.getEntityNumber());
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileImportFileFieldInfoBo.getFiledNumber(),
            mainEntityType);

        for (DynamicObject bizDyn : bizDataDynArr) {
            String bizPkId = bizDyn.getString("id");

            if (StringUtils.isNotEmpty(fieldEntryName)) {
                // 单据体
                DynamicObjectCollection entryDynCol = bizDyn.getDynamicObjectCollection(fieldEntryName);
                if (CollectionUtils.isEmpty(entryDynCol)) {
                    continue;
                }

                for (DynamicObject entryDyn : entryDynCol) {
                    // 每行单据体的key为单据ID拼接单据体ID
                    String entryBizPkId = bizPkId + entryDyn.getString("id");
                    // The entry field name depends only on the import entry, so it is the same on
                    // every iteration.
                    String fieldNumber = EntityFieldDealUtils.getFieldNumber(fileImportFileFieldInfoBo.getFiledNumber(),
                        mainEntityType);
                    buildIdVsFileNameListMap(idVsFileNameListMap, entryBizPkId, entryDyn, fieldNumber);
                }
            } else {
                // 单据头
                buildIdVsFileNameListMap(idVsFileNameListMap, bizPkId, bizDyn, fileImportFileFieldInfoBo.getFiledNumber());
            }
        }
        return idVsFileNameListMap;
    }

    private void buildIdVsFileNameListMap(Map<String, List<String>> idVsFileNameListMap, String bizPkId,
        DynamicObject entryDyn, String fieldNumber) {
        // The key is created before the value is checked, so a row with an empty picture field
        // still appears with an empty list.
        idVsFileNameListMap.putIfAbsent(bizPkId, new ArrayList<>(10));

        // 附件相对路径
        String fileRelativePath = entryDyn.getString(fieldNumber);
        if (StringUtils.isEmpty(fileRelativePath)) {
            return;
        }

        // 路径中无分隔符时转换为完整路径
        String realPath = fileRelativePath;
        if (!realPath.contains("/")) {
            // A value without a slash is expanded through FileUtils.dealPath with the "image"
            // type. Values already containing a slash are used unchanged.
            realPath = FileUtils.dealPath(fileRelativePath, "image");
        }

        if (StringUtils.isEmpty(realPath) || !realPath.contains("/")) {
            return;
        }

        // Keeps only the part after the last slash. For example, "a/b/photo.png" adds "photo.png"
        // to that row's list.
        idVsFileNameListMap.get(bizPkId).add(realPath.substring(realPath.lastIndexOf("/") + 1));
    }
}
