/*
 * Moves imported local files onto the file server and ties them back to business rows.
 * uploadToRemoteServer turns each temp file into a FileItem with a generated remote path and
 * records which paths belong to which data key. uploadFileAndBuildDataIdVsFilePath uploads them in
 * one batch and matches the returned paths to those keys. buildImportFileFieldInfoBoList then
 * copies the matching path into each FileInfo as its file id. The data key is the record primary
 * key, with the entry key appended when present, and both builders must form it the same way.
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
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public abstract class FileImportBaseService {

    private static Log LOG = LogFactory.getLog(FileImportBaseService.class);

    /**
     * Throws a FAIL_501 business exception, before anything is uploaded, when any file has no temp
     * path or its local file is missing. Field infos with no files are skipped, and input with no
     * files returns an empty map without calling the file service.
     */
    protected Map<Object, FileImportFilePathBean> uploadToRemoteServer(FileImportConfigBo fileImportConfigBo,
                                                                       List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                                                       List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) throws IOException {
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return dataIdVsFilePathMap;
        }
        RequestContext requestContext = RequestContext.get();
        List<FileItem> fileItemList = new ArrayList<>(10);
        Map<Object, Set<String>> dataIdVsFilePathTempMap = new HashMap<>(16);
        try {
            for (FileImportFileFieldInfoBo fileImportFileFieldInfoBo: fileImportFileFieldInfoBoList) {
                List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
                if (CollectionUtils.isEmpty(fileInfoList)) {
                    continue;
                }
                // 用于记录当前行/数据与上传的文件关系
                Object dataId = fileImportFileFieldInfoBo.getDataPkId();
                if (StringUtils.isNotEmpty(fileImportFileFieldInfoBo.getEntryPkId())) {
                    // Object plus String concatenates: data id 1001 with entry id "55" gives the key
                    // "100155", a String. Without an entry id the key keeps the original primary key
                    // object. buildImportFileFieldInfoBoList builds the key the same way.
                    dataId = dataId + fileImportFileFieldInfoBo.getEntryPkId();
                }
                dataIdVsFilePathTempMap.putIfAbsent(dataId, new HashSet<>(16));
                // One generated id per file, taken in file order through i and set as each item's FId.
                String[] idArr = ID.genStringIds(fileInfoList.size());
                int i = 0;
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                    // 本地路径不存在 直接报错
                    if (StringUtils.isEmpty(fileInfo.getTemUrl())) {
                        throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), fileInfo.getFileName() + " local path is empty."));
                    }
                    // 本地路径存在 生成本地文件描述
                    String fileLocalPath = fileInfo.getTemUrl();
                    File file = new File(fileLocalPath);
                    if (!file.exists()) {
                        throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), fileInfo.getFileName() + " is not exists."));
                    }
                    // 远程服务器上的名称应该为源文件名称
                    String fileName = fileInfo.getSourceFileName();
                    String attPk = null;
                    if (fileImportFileFieldInfoBo.getDataPkId() != null) {
                        attPk = fileImportFileFieldInfoBo.getDataPkId().toString();
                    }
                    if (StringUtils.isNotEmpty(fileInfo.getZipName())) {
                        attPk += FileImportFileNameUtils.getFilePrefixName(fileInfo.getZipName());
                    }
                    // attPk is the primary key text, then the zip prefix when the file came from a
                    // zip, then a random UUID with its dashes removed, so two files with the same
                    // source name under one record still get distinct remote paths.
                    attPk += UUID.randomUUID().toString().replace("-", "");
                    // The expected remote path is built from tenant, account, attPk and the source
                    // file name. It is recorded under the data key so the path returned by the upload
                    // can be matched back to it.
                    String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), attPk, fileName);
                    FileItem item = new FileItem(fileName, pathParam, new FileInputStream(file));
                    //远程文件是否允许重复上传
                    item.setCreateNewFileWhenExists(fileImportFileFieldInfoBo.getSupportSame());
                    item.setFId(idArr[i++]);
                    dataIdVsFilePathTempMap.get(dataId).add(pathParam);
                    fileItemList.add(item);
                }
            }
            if (CollectionUtils.isEmpty(fileItemList)) {
                return dataIdVsFilePathMap;
            }
            return uploadFileAndBuildDataIdVsFilePath(fileItemList, dataIdVsFilePathTempMap, fileImportSubTaskResultBeanList, fileImportConfigBo.getImageFileService());
        } finally {
            closeFileItemStreams(fileItemList);
        }
    }

    /**
     * Closes the streams of the items built for an upload; a failed close is only logged.
     */
    protected void closeFileItemStreams(List<FileItem> fileItemList) {
        for (FileItem fileItem : fileItemList) {
            try {
                fileItem.getInputStream().close();
            } catch (IOException e) {
                LOG.error("closeFileItemStreams,close,failed.", e);
            }
        }
    }

    /**
     * Uploads all items in a single call to the image or attachment file service, chosen by isPic.
     * An empty result marks every sub-task result as failed with "upload remote fail." and returns
     * an empty map. Otherwise each returned path is kept for a data key only when the path, or its
     * expanded form, is in that key's expected set; every key is checked against every returned
     * path.
     */
    protected Map<Object, FileImportFilePathBean> uploadFileAndBuildDataIdVsFilePath(List<FileItem> fileItemList,
                                                                                     Map<Object, Set<String>> dataIdVsFilePathTempMap,
                                                                                     List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList, boolean isPic) {
        Map<Object, FileImportFilePathBean> dataIdVsFilePathMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(fileItemList)) {
            return dataIdVsFilePathMap;
        }
        FileService fileService = isPic ? FileServiceFactory.getImageFileService() : FileServiceFactory.getAttachmentFileService();
        //文件上传，调用上传后返回的地址
        List<String> uploadFilePathList = fileService.upload(fileItemList.toArray(new FileItem[0]));
        LOG.info("uploadFileAndBuildDataIdVsFilePath,uploadFilePathList={}", uploadFilePathList);
        if (CollectionUtils.isEmpty(uploadFilePathList)) {
            for (FileImportSubTaskResultBean subTaskResultBean: fileImportSubTaskResultBeanList) {
                subTaskResultBean.setSuccess(Boolean.FALSE);
                subTaskResultBean.setMsg("upload remote fail.");
            }
            return dataIdVsFilePathMap;
        }
        //上传成功后fileService会返回一个返回地址，这个可以看做是可下载的文件地址
        for (Map.Entry<Object, Set<String>> dataEntry: dataIdVsFilePathTempMap.entrySet()) {
            Object dataId = dataEntry.getKey();
            Set<String> filePathSet = dataEntry.getValue();
            if (CollectionUtils.isEmpty(filePathSet)) {
                continue;
            }
            // A key whose expected paths all fail to match still gets a bean, with empty path
            // lists.
            dataIdVsFilePathMap.putIfAbsent(dataId, new FileImportFilePathBean(dataId));
            for (String uploadPath : uploadFilePathList) {
                String realPath = uploadPath;
                // 返回路径不含目录时，转换为真实路径
                if (!uploadPath.contains("/")) {
                    realPath = FileUtils.dealPath(uploadPath, isPic ? "image" : null);
                }
                if (!filePathSet.contains(realPath)) {
                    continue;
                }
                // Real and returned paths are appended in pairs, so index i of both lists
                // describes the same file; buildImportFileFieldInfoBoList relies on this pairing.
                dataIdVsFilePathMap.get(dataId).addRealFilePath(realPath);
                dataIdVsFilePathMap.get(dataId).addFilePath(uploadPath);
            }
        }
        return dataIdVsFilePathMap;
    }

    /**
     * Produces one bean per file, carrying the record, file id, entity, field and file name. A
     * file missing on the given service gets the not-exist tip and success set to false; found
     * files are added without touching success. The first info whose import source is S_HR ends
     * the scan for all later infos.
     */
    protected List<FileImportDelValidBean> validDeleteAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, FileService fileService) {
        List<FileImportDelValidBean> validRetList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return validRetList;
        }
        LOG.info("validDeleteAttachment,fileImportFileFieldInfoBoList.size={}", fileImportFileFieldInfoBoList.size());
        long startTime = System.currentTimeMillis();
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            Object dataPkId = fileFieldInfoBo.getDataPkId();
            if (StringUtils.equals(fileFieldInfoBo.getImportSource(), FileImportSourceEnum.S_HR.getValue())) {
                // 来源为S_HR时结束校验
                break;
            }
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
                FileImportDelValidBean validBean = new FileImportDelValidBean(dataPkId, fileInfo.getFileId(), fileFieldInfoBo.getEntityNumber(), fileFieldInfoBo.getFiledNumber());
                validBean.setFileName(fileInfo.getFileName());
                if (!fileService.exists(FileUtils.dealPath(fileInfo.getFileId(), null))) {
                    // 如果文件不存在 则报错
                    validBean.setErrMsg(FileImportTipsEnum.FILE_NOT_EXIST_DEL_ERROR.getInfo());
                    validBean.setSuccess(Boolean.FALSE);
                }
                validRetList.add(validBean);
            }
        }
        LOG.info("validDeleteAttachment,fileImportFileFieldInfoBoList.size={},cost={}ms", fileImportFileFieldInfoBoList.size(), System.currentTimeMillis() - startTime);
        return validRetList;
    }

    /**
     * Hook that maps a virtual id to a business data id; this base version returns the argument
     * unchanged.
     */
    protected Object getBizDataIdByVirtualId(Object virtualId) {
        // 默认直接返回
        return virtualId;
    }

    /**
     * Returns without changes when the info list, the path map or the config is empty. For each
     * info it finds the sub-scene by id, sets singleDelFile when that sub-scene's num is 1 and it
     * is single-update, copies supportSame, and fills each FileInfo's file id from the paths
     * recorded under its data key.
     */
    protected void buildImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList,
                                                  Map<Object, FileImportFilePathBean> dataIdVsFilePathMap, FileImportConfigBo fileImportConfigBo) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || ObjectUtils.isEmpty(dataIdVsFilePathMap) || ObjectUtils.isEmpty(fileImportConfigBo)) {
            return;
        }
        // 按子场景ID建立子场景映射
        List<FileImportSubSceneBo> fileImportSubSceneList = fileImportConfigBo.getFileImportSubSceneList();
        // When sub-scene ids repeat, the first sub-scene is kept.
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportSubSceneList.stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
        Set<String> assignedFilePathSet = new HashSet<>(16);
        // 将文件描述信息和文件地址填充一下
        for (FileImportFileFieldInfoBo fileFieldInfoBo: fileImportFileFieldInfoBoList) {
            Object dataId = fileFieldInfoBo.getDataPkId();
            if (StringUtils.isNotEmpty(fileFieldInfoBo.getEntryPkId())) {
                dataId = dataId + fileFieldInfoBo.getEntryPkId();
            }
            FileImportSubSceneBo fileImportSubSceneBo = subSceneBoMap.get(fileFieldInfoBo.getSubSceneId());
            boolean isSingleUpdate = fileImportSubSceneBo.isSingleUpdate();
            if (fileImportSubSceneBo.getNum() == 1 && isSingleUpdate) {
                fileFieldInfoBo.setSingleDelFile(Boolean.TRUE);
            }
            fileFieldInfoBo.setSupportSame(fileImportSubSceneBo.isSupportSame());
            FileImportFilePathBean filePathBean = dataIdVsFilePathMap.get(dataId);
            List<String> realFilePathList = filePathBean.getRealFilePathList();
            List<String> filePathList = filePathBean.getFilePathList();
            for (FileImportFileFieldInfoBo.FileInfo fileInfo: fileFieldInfoBo.getFileInfoList()) {
                // Recorded paths are tried in list order; the first matching path not yet given
                // to another file sets the file id.
                for (int i = 0; i < realFilePathList.size(); i++) {
                    String realFilePath = realFilePathList.get(i);
                    String filePath = filePathList.get(i);
                    String[] filePathArr = realFilePath.split("/");
                    if (ObjectUtils.isEmpty(filePathArr)) {
                        continue;
                    }
                    // Matching relies on the remote path being built from the source file name in
                    // uploadToRemoteServer. Both values pass through
                    // FileImportUtils.getFileNameByIgnoreExtension, and the path's result must end
                    // with a slash plus the source name's result.
                    String fileNamePath = FileImportUtils.getFileNameByIgnoreExtension(realFilePath);
                    String sourceFileName = FileImportUtils.getFileNameByIgnoreExtension(fileInfo.getSourceFileName());
                    // The stored file id is the path as the upload returned it, not the expanded
                    // real path; validDeleteAttachment expands it again with FileUtils.dealPath.
                    if (fileNamePath.endsWith("/" + sourceFileName) && assignedFilePathSet.add(filePath)) {
                        // 定位到对应行的对应文件
                        fileInfo.setFileId(filePath);
                        break;
                    }
                }
            }
        }
    }

}
