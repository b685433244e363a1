/*
 * Moves attachments held in attachment panels instead of attachment fields. Export fetches each
 * panel's attachment maps for all pks in one call per panel key, turns each map into a bean and
 * downloads its file as attPkId_name. Import removes all existing panel attachments of the target
 * records, then groups beans by source record and panel key. It uploads the local files and
 * registers them on the new record through attachment maps whose "url" holds the uploaded path.
 */
package kd.hdtc.hrcc.business.domain.config.attach;

import com.google.common.collect.Lists;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.helper.AttachTransHelper;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

public class AttachPanelFileHandler extends AbstractAttachFileHandler {

    public AttachPanelFileHandler(String attachType, String entityNumber, String localAttachPath) {
        super(attachType, entityNumber, localAttachPath);
    }

    /**
     * 导入面板文件
     */
    @Override
    public void importAttachPanelFile(List<AttachFileFieldInfoBean> attachPanelFileFieldInfoBeanList, Map<Object, Object> oldIdAndNewIdMap, List<String> attachFieldNumberList, StringBuilder errorMsg) {
        logger.info("attachPanel importAttachPanelFile start");
        // Every existing attachment of the target records is removed before the empty-list check,
        // so even an empty import clears their panels.
        AttachmentServiceHelper.batchRemove(entityNumber, new ArrayList<>(oldIdAndNewIdMap.values()));
        if (CollectionUtils.isEmpty(attachPanelFileFieldInfoBeanList)) {
            return;
        }
        AttachTransHelper.printAllFile(Paths.get(localAttachPath, "attach"));
        Map<Object, List<AttachFileFieldInfoBean>> dataIdAndAttachFileFieldInfoListMap = attachPanelFileFieldInfoBeanList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getDataPkId));
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        dataIdAndAttachFileFieldInfoListMap.forEach((dataId, attachFileFieldInfoBeanList) -> {
            // The new id is taken from the map directly, with no fallback to the source id.
            Object newId = oldIdAndNewIdMap.get(dataId);
            Map<String, List<AttachFileFieldInfoBean>> attachAndFileInfoBeanListMap = attachFileFieldInfoBeanList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getFiledNumber));
            attachAndFileInfoBeanListMap.forEach((attachKey, fileInfoBeanList) -> {
                // Every bean in the group has the same field number because of the grouping, so
                // the first bean supplies the entity number and panel key for the whole upload.
                AttachFileFieldInfoBean attachFileFieldInfoBean = fileInfoBeanList.get(0);
                List<Map<String, Object>> attachments = Lists.newArrayListWithExpectedSize(fileInfoBeanList.size());
                List<FileItem> fileItemList = Lists.newArrayListWithExpectedSize(fileInfoBeanList.size());
                for (AttachFileFieldInfoBean fileFieldInfoBean : fileInfoBeanList) {
                    FileItem item = getFileItem(fileFieldInfoBean, localAttachPath);
                    if (item != null) {
                        // The map starts with the item's generated file id as "url" and is added
                        // only alongside its item, keeping attachments index-aligned with
                        // fileItemList.
                        Map<String, Object> uploadFileMap = getAttachmentMap(newId, fileFieldInfoBean, item.getFId());
                        attachments.add(uploadFileMap);
                        fileItemList.add(item);
                    } else {
                        logger.error("attachPanel build FileItem fail attachKey:{},fileName:{}", attachKey, fileFieldInfoBean.getFileName());
                    }
                }
                // Returned paths overwrite "url" by position, so the i-th path belongs to the i-th
                // attachment. If upload returns nothing, the maps are not registered.
                List<String> filePaths;
                try {
                    filePaths = fileService.upload(fileItemList.toArray(new FileItem[0]));
                } finally {
                    closeFileItems(fileItemList);
                }
                if (CollectionUtils.isNotEmpty(filePaths)) {
                    for (int i = 0; i < attachments.size(); i++) {
                        attachments.get(i).put("url", filePaths.get(i));
                    }
                } else {
                    logger.error("attachPanel upload fail attachKey:{}", attachKey);
                    return;
                }
                // Registration runs once per panel key, even when some files failed to build
                // items.
                AttachmentServiceHelper.upload(attachFileFieldInfoBean.getEntityNumber(), newId, attachFileFieldInfoBean.getFiledNumber(), attachments);
            });
        });

        logger.info("attachPanel importAttachPanelFile end");
    }

    /**
     * Builds the attachment record expected by AttachmentServiceHelper.upload. The record has
     * status "success", the panel key under "fattachmentpanel" and the export-time attachment id
     * as "uid".
     */
    private Map<String, Object> getAttachmentMap(Object newId, AttachFileFieldInfoBean fileFieldInfoBean, String fileId) {
        Map<String, Object> uploadFileMap = new HashMap<>(16);
        uploadFileMap.put("entitynum", fileFieldInfoBean.getEntityNumber());
        uploadFileMap.put("billPkId", newId);
        uploadFileMap.put("lastModified", fileFieldInfoBean.getCreateTime());
        uploadFileMap.put("name", fileFieldInfoBean.getSourceFileName());
        uploadFileMap.put("url", fileId);
        uploadFileMap.put("size", fileFieldInfoBean.getSize());
        uploadFileMap.put("status", "success");
        uploadFileMap.put("uid", fileFieldInfoBean.getFileUid());
        uploadFileMap.put("fattachmentpanel", fileFieldInfoBean.getFiledNumber());
        uploadFileMap.put("description", fileFieldInfoBean.getDesc());
        return uploadFileMap;
    }

    @Override
    public AttachFileFieldInfoBean getAttachPanelFileFieldInfoBean(Object pkId, String attachKey, Object attachInfo) {
        Map<String, Object> attachAp = (Map<String, Object>) attachInfo;
        String name = (String) attachAp.get("name");
        // The (long) casts on attPkId, createUserId and createdate need boxed Long values in the
        // map, otherwise they throw ClassCastException. Size goes through its string form and
        // accepts any numeric type.
        long id = (long) attachAp.get("attPkId");
        // The file name is built the same way as in the field handler, e.g. attPkId 55 and
        // "b.docx" give "55_b.docx".
        String fileName = id + "_" + name;
        AttachFileFieldInfoBean fileFieldInfoBean = new AttachFileFieldInfoBean();
        fileFieldInfoBean.setEntityNumber(entityNumber);
        fileFieldInfoBean.setDataPkId(pkId);
        fileFieldInfoBean.setFileUid(id + "");
        fileFieldInfoBean.setFiledNumber(attachKey);
        fileFieldInfoBean.setAttachType(attachType);
        fileFieldInfoBean.setSupportSame(false);
        fileFieldInfoBean.setFileName(fileName);
        fileFieldInfoBean.setSourceFileName(name);
        fileFieldInfoBean.setFormat(attachAp.get("type").toString());
        fileFieldInfoBean.setSize(Long.parseLong(attachAp.get("size").toString()));
        fileFieldInfoBean.setCreateMen((long) attachAp.get("createUserId"));
        fileFieldInfoBean.setCreateTime(new Date((long) attachAp.get("createdate")));
        if (attachAp.get("creator") != null) {
            // The creator is read as a localized map, and only its "zh_CN" entry is kept as the
            // creator name.
            Object creatorName = ((Map) attachAp.get("creator")).get("zh_CN");
            if (creatorName != null) {
                fileFieldInfoBean.setCreateName(creatorName.toString());
            }
        }
        fileFieldInfoBean.setDesc(Objects.toString(attachAp.get("description"), ""));
        return fileFieldInfoBean;
    }

    /**
     * 获取附件面板文件信息列表
     *
     * @param pkIds         先前流程中的主键id
     * @param attachKeyList 附件控件列表
     */
    @Override
    public List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList(List<Object> pkIds, List<String> attachKeyList) {
        if (CollectionUtils.isEmpty(pkIds) || CollectionUtils.isEmpty(attachKeyList)) {
            return new ArrayList<>();
        }
        List<AttachFileFieldInfoBean> attachFileFieldInfoBeans = Lists.newArrayListWithExpectedSize(HRCCConstants.LIST_SIZE);
        attachKeyList.forEach(attachKey -> {
            // One lookup per panel key covers all pks. The result is keyed by the pk's string
            // form, so pk 1001 is found under "1001".
            Map<String, List<Map<String, Object>>> attachmentAps = AttachmentServiceHelper.getAttachments(entityNumber, pkIds.toArray(), attachKey, false);
            pkIds.forEach(pkId -> {
                // When the lookup returned nothing for this key, every pk is skipped.
                if (CollectionUtils.isEmpty(attachmentAps)) {
                    return;
                }
                List<Map<String, Object>> attachAps = attachmentAps.get(String.valueOf(pkId));
                if (CollectionUtils.isEmpty(attachAps)) {
                    return;
                }
                for (Map<String, Object> attachAp : attachAps) {
                    String url = (String) attachAp.get("url");
                    AttachFileFieldInfoBean fileFieldInfoBean = getAttachPanelFileFieldInfoBean(pkId, attachKey, attachAp);
                    // The result is discarded. The call only rejects a file name that escapes the
                    // attach folder before the download writes it.
                    getTemUrl(localAttachPath, fileFieldInfoBean.getFileName());
                    AttachTransHelper.downAttachFile(fileFieldInfoBean.getFileName(), url, localAttachPath);
                    attachFileFieldInfoBeans.add(fileFieldInfoBean);
                }
            });
        });
        return attachFileFieldInfoBeans;
    }
}
