/*
 * Uploads imported files for attachment-panel fields and binds them to business records, building
 * on FileImportBaseService. uploadFileToRemote sends local files to the attachment file service.
 * buildFileImportFileFieldInfoBo writes the returned paths into each FileInfo as its file id.
 * doBingingAttachment then registers those files as attachments of each record, so it must run
 * after the build step. unBingingAttachment removes attachments for update or single-delete tasks,
 * either through AttachmentServiceHelper or by deleting bos_attachment rows by uid.
 * validDeleteFile checks that stored files still exist, and queryFileList reads attachment names
 * back per record.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

public class AttachmentPanelApDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    private static Log LOG = LogFactory.getLog(AttachmentPanelApDealServiceImpl.class);

    /**
     * Sets imageFileService to false on the shared config before delegating, so the base upload
     * always picks the attachment file service rather than the image one; the flag stays false on
     * that config object after the call.
     */
    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo,
                                                                  List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                                                  List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) throws IOException {
        fileImportConfigBo.setImageFileService(Boolean.FALSE);
        return uploadToRemoteServer(fileImportConfigBo, fileImportFileFieldInfoBoList, fileImportSubTaskResultBeanList);
    }

    /**
     * Delegates to the base builder, which fills each FileInfo's file id from dataIdVsFilePathMap;
     * the sub-task result list is not used here.
     */
    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                               List<DynamicObject> bizDataList,
                                               Map<Object, FileImportFilePathBean> dataIdVsFilePathMap,
                                               FileImportConfigBo fileImportConfigBo,
                                               List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);
    }

    /**
     * Makes one AttachmentServiceHelper.upload call per data primary key and field number, covering
     * every file of every field info under that pair. The first failing upload marks that key's sub-task result
     * as failed with the exception message and throws, so keys later in the loop are not bound,
     * while keys already uploaded stay bound.
     */
    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return;
        }
        // Grouping is by data primary key and field number, so field infos for different entry rows
        // of the same record and field end up in one upload call.
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap = fileImportFileFieldInfoBoList.stream().collect(Collectors.groupingBy(bo -> Arrays.asList(bo.getDataPkId(), bo.getFiledNumber())));
        // When data primary keys repeat, the first result bean is kept.
        Map<Object, FileImportSubTaskResultBean> resultBeanMap = fileImportSubTaskResultBeanList.stream().collect(Collectors.toMap(FileImportSubTaskResultBean::getDataPkId, bo -> bo, (key1, key2) -> key1));
        List<FileImportFileFieldInfoBo> allFileFieldInfoBoList = new ArrayList<>(10);
        for (Map.Entry<Object, List<FileImportFileFieldInfoBo>> dataEntry: dataIdFileGroupMap.entrySet()) {
            Object dataPkId = dataEntry.getValue().get(0).getDataPkId();
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataEntry.getValue();
            allFileFieldInfoBoList.addAll(fileFieldInfoBoList);
            List<Map<String, Object>> attachmentList = new ArrayList<>(10);
            // Taken once per record and field, so all attachments uploaded in one call share the same
            // lastModified value.
            long lastModifiedTime = DateTimeUtils.getNowDateTime().getTime();
            String entityNumber = null;
            String fieldNumber = null;
            for (FileImportFileFieldInfoBo fieldInfoBo: fileFieldInfoBoList) {
                // Entity and field number come from the first info in the group; every info in
                // the group shares the same record and field number.
                if (entityNumber == null) {
                    entityNumber = fieldInfoBo.getEntityNumber();
                    fieldNumber = fieldInfoBo.getFiledNumber();
                }
                buildAttachmentList(attachmentList, lastModifiedTime, fieldInfoBo);
            }
            try {
                AttachmentServiceHelper.upload(entityNumber, dataPkId, fieldNumber, attachmentList);
                updateAttachmentCreateInfo(allFileFieldInfoBoList);
            } catch (Exception exception) {
                LOG.info("doBingingAttachment,entityNumber={},dataPkId={},fieldNumber={}", entityNumber, dataPkId, fieldNumber);
                LOG.error("doBingingAttachment,is,excption.", exception);
                FileImportSubTaskResultBean taskResultBean = resultBeanMap.get(dataPkId);
                taskResultBean.setSuccess(Boolean.FALSE);
                taskResultBean.setMsg(exception.getMessage());
                throw new HDTCBizException(ThrowableUtils.toString(exception));
            }
        }
    }

    /**
     * Appends one attachment map per FileInfo in the form handed to
     * AttachmentServiceHelper.upload. url is the remote path stored as the file id, uid is the
     * file uid, and status is always the literal success.
     */
    private void buildAttachmentList(List<Map<String, Object>> attachments, long lastModifiedTime, FileImportFileFieldInfoBo fieldInfoBo) {
        for (FileImportFileFieldInfoBo.FileInfo fileInfo: fieldInfoBo.getFileInfoList()) {
            Map<String, Object> uploadFileMap = new HashMap<>(16);
            uploadFileMap.put("entitynum", fieldInfoBo.getEntityNumber());
            uploadFileMap.put("billPkId", fieldInfoBo.getDataPkId());
            uploadFileMap.put("lastModified", lastModifiedTime);
            uploadFileMap.put("name", fileInfo.getSourceFileName());
            uploadFileMap.put("url", fileInfo.getFileId());
            uploadFileMap.put("size", fileInfo.getSize());
            uploadFileMap.put("status", "success");
            uploadFileMap.put("uid", fileInfo.getFileUid());
            uploadFileMap.put("fattachmentpanel", fieldInfoBo.getFiledNumber());
            uploadFileMap.put("description", fileInfo.getDesc());
            attachments.add(uploadFileMap);
        }
    }

    /**
     * When the config marks op-service files, each file is removed one by one through
     * AttachmentServiceHelper.remove, using its entity, record and uid. Otherwise non-empty uids
     * are collected from all infos and their bos_attachment rows are deleted in one filtered call.
     */
    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
                                    List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> resultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return;
        }
        List<String> attRelFileUidList = new ArrayList<>(10);
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
            String taskType = fileFieldInfoBo.getTaskType();
            // This is break, not continue: the first such info ends the scan for every following
            // info, whatever its task type, though uids already collected are still deleted below.
            if (StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType()) && !fileFieldInfoBo.getSingleDelFile()) {
                // 导入且非单一更新时，不再解绑附件
                break;
            }
            // 业务服务层的文件，直接调用附件删除接口
            if (FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
                for (FileImportFileFieldInfoBo.FileInfo fileInfo: fileFieldInfoBo.getFileInfoList()) {
                    AttachmentServiceHelper.remove(fileFieldInfoBo.getEntityNumber(), fileFieldInfoBo.getDataPkId(), fileInfo.getFileUid());
                }
                continue;
            }
            // 其余情况收集附件uid，统一删除附件记录
            for (FileImportFileFieldInfoBo.FileInfo fileInfo: fileFieldInfoBo.getFileInfoList()) {
                // Files without a uid are skipped so that the in-filter below holds only real
                // uids.
                if (StringUtils.isEmpty(fileInfo.getFileUid())) {
                    continue;
                }
                attRelFileUidList.add(fileInfo.getFileUid());
            }
        }
        if (CollectionUtils.isNotEmpty(attRelFileUidList)) {
            IBaseEntityService bosAttachmentService = CommonEntityServiceFactory.getEntityService("bos_attachment");
            // Deletes every bos_attachment row whose fnumber is one of the collected uids, across
            // all entities and records in the batch.
            bosAttachmentService.deleteByFilter(new QFilter[] {new QFilter("fnumber", "in", attRelFileUidList)});
            deleteFileServerAttach(fileImportConfigBo, attRelFileUidList);
        }
    }

    /**
     * 删除文件服务器的附件
     */
    private void deleteFileServerAttach(FileImportConfigBo fileImportConfigBo, List<String> attRelFileUidList) {
        // Does nothing unless the config marks op-service files. Checking and deleting run later
        // on a single-thread pool, so the caller returns before any file is removed. A path is
        // deleted from the attachment file service, along with its attach mapping record, only
        // when checkRefByPath reports no remaining reference.
        if (!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            return;
        }
        ThreadPool threadPool = ExecutorFactory.getSingleThreadPool();
        threadPool.execute(() -> {
            for (String url : attRelFileUidList) {
                boolean canDelete = !AttachmentServiceHelper.checkRefByPath(url);
                if (canDelete) {
                    FileServiceFactory.getAttachmentFileService().delete(url);
                    BillFileMappingWriter.removeMappingRecord(url, "attach");
                }
            }
        });
    }


    /**
     * Checks existence against the attachment file service, the same service uploadFileToRemote
     * uploads to.
     */
    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        return validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getAttachmentFileService());
    }

    /**
     * Returns attachment names keyed as AttachmentServiceHelper.getAttachments keys them, for the
     * info's entity and field. Record ids are each object's id read as a long, with duplicates
     * removed. A null info or an empty array gives an empty map.
     */
    @Override
    public Map<String, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDataDynArr) {
        Map<String, List<String>> idVsFileNameListMap = new HashMap<>(16);
        // 入参判定
        if (fileImportFileFieldInfoBo == null || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }
        // 获取全部数据ID的附件
        Map<String, List<Map<String, Object>>> dataAttachmentListMap = AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber(),
                Arrays.stream(bizDataDynArr).map(dyn -> dyn.getLong("id")).distinct().toArray(), fileImportFileFieldInfoBo.getFiledNumber(), false);
        for (Map.Entry<String, List<Map<String, Object>>> entry: dataAttachmentListMap.entrySet()) {
            List<Map<String, Object>> dataAttachmentMapList = entry.getValue();
            idVsFileNameListMap.putIfAbsent(entry.getKey(), new ArrayList<>(10));
            List<String> dataAttachmentList = idVsFileNameListMap.get(entry.getKey());
            for (Map<String, Object> dataAttachmentMap : dataAttachmentMapList) {
                // Only the name entry of each attachment map is kept, cast to String.
                dataAttachmentList.add((String) dataAttachmentMap.get("name"));
            }
        }
        return idVsFileNameListMap;
    }
}
