/*
 * Moves attachments stored in entity attachment fields, whose rows reference attachment objects
 * through "fbasedataid". Export queries the records by pk, turns every referenced attachment into
 * a bean and downloads its file to the local folder as id_name. Import first clears the fields and
 * removes old attachments on the target records. It then groups the beans by source record and
 * field, uploads the local files and binds the results to the new record id. A binding failure
 * stops the whole import.
 */
package kd.hdtc.hrcc.business.domain.config.attach;

import com.google.common.collect.Lists;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.hdtc.hrcc.business.common.helper.AttachTransHelper;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.common.constants.HRCCConstants;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

public class AttachFieldFileHandler extends AbstractAttachFileHandler {

    public AttachFieldFileHandler(String attachType, String entityNumber, String localAttachPath) {
        super(attachType, entityNumber, localAttachPath);
    }

    /**
     * 导入附件字段文件
     */
    @Override
    public void importAttachPanelFile(List<AttachFileFieldInfoBean> attachFieldFileFieldInfoBeanList, Map<Object, Object> oldIdAndNewIdMap, List<String> attachFieldNumberList, StringBuilder errorMsg) {
        logger.info("attachField importAttachPanelFile start");
        // Old attachments are removed before the empty-list check, so an empty import still clears
        // the listed fields on every target record.
        deleteOldAttach(oldIdAndNewIdMap, attachFieldNumberList, entityNumber);
        if (CollectionUtils.isEmpty(attachFieldFileFieldInfoBeanList)) {
            return;
        }
        AttachTransHelper.printAllFile(Paths.get(localAttachPath, "attach"));
        // Beans are grouped by source record first, because binding is done once per record with
        // all of that record's fields together.
        Map<Object, List<AttachFileFieldInfoBean>> dataIdAndAttachFileFieldInfoListMap = attachFieldFileFieldInfoBeanList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getDataPkId));
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        dataIdAndAttachFileFieldInfoListMap.forEach((dataId, attachFileFieldInfoBeanList) -> {
            Object newId = oldIdAndNewIdMap.get(dataId);
            // A source id with no mapping is used as is, so records keep their own id when no new
            // one was assigned.
            newId = newId == null ? dataId : newId;
            List<AttDto> allAttDtoList = new ArrayList<>(10);
            Map<String, List<AttachFileFieldInfoBean>> attachKeyAndFileFieldInfoBeanListMap = attachFileFieldInfoBeanList.stream().collect(Collectors.groupingBy(AttachFileFieldInfoBean::getFiledNumber));
            attachKeyAndFileFieldInfoBeanListMap.forEach((attachKey, fileFieldInfoBeanList) -> {
                List<FileItem> fileItemList = Lists.newArrayListWithExpectedSize(fileFieldInfoBeanList.size());
                List<AttDto> attDtoList = Lists.newArrayListWithExpectedSize(fileFieldInfoBeanList.size());
                for (AttachFileFieldInfoBean fileFieldInfoBean : fileFieldInfoBeanList) {
                    FileItem item = getFileItem(fileFieldInfoBean, localAttachPath);
                    if (item != null) {
                        // The path is left empty here and filled in after the upload. The DTO is
                        // added only when the file item exists, which keeps attDtoList
                        // index-aligned with fileItemList.
                        AttDto attDto = getAttDto(fileFieldInfoBean, "");
                        attDtoList.add(attDto);
                        fileItemList.add(item);
                    } else {
                        logger.error("attachField build FileItem fail attachKey:{},fileName:{}", attachKey, fileFieldInfoBean.getFileName());
                    }
                }
                // Upload paths are copied by position, so the i-th returned path belongs to the
                // i-th DTO. If upload returns nothing, the DTOs are not bound.
                List<String> filePaths;
                try {
                    filePaths = fileService.upload(fileItemList.toArray(new FileItem[0]));
                } finally {
                    closeFileItems(fileItemList);
                }
                if (CollectionUtils.isNotEmpty(filePaths)) {
                    for (int i = 0; i < attDtoList.size(); i++) {
                        attDtoList.get(i).setPath(filePaths.get(i));
                    }
                } else {
                    logger.error("attachField upload fail attachKey:{}", attachKey);
                    return;
                }
                allAttDtoList.addAll(attDtoList);
            });
            // A binding failure records the entity and record id in errorMsg and rethrows as
            // HDTCBizException. The exception escapes the forEach, so records not yet processed
            // are skipped.
            try {
                Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(entityNumber, newId.toString(), allAttDtoList);
                AttachmentServiceHelper.bindingAttachment(bindingParam);
            } catch (Exception e) {
                logger.error("attachField bindingAttachment fail entityNumber:{},pkid:{},e:{}", entityNumber, newId.toString(), e.toString());
                errorMsg.append("文件绑定失败: ").append(entityNumber).append("-").append(newId).append("\n");
                throw new HDTCBizException(ThrowableUtils.toString(e));
            }
        });
        logger.info("attachField importAttachPanelFile end");
    }

    /**
     * Queries the target records (the map's values) with only the listed fields, gathers the ids
     * of the attachments referenced in those fields and empties the fields. It saves the records
     * and then removes the gathered attachments. Saving happens even when nothing was found.
     */
    private void deleteOldAttach(Map<Object, Object> oldIdAndNewIdMap, List<String> attachFieldNumberSet, String entityNumber) {
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        DynamicObject[] dys = entityService.query(String.join(",", attachFieldNumberSet), oldIdAndNewIdMap.values().toArray());
        Set<Object> attPkIdSet = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            for (String attachFieldNumber : attachFieldNumberSet) {
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(attachFieldNumber);
                if (dynamicObjectCollection != null) {
                    for (DynamicObject row : dynamicObjectCollection) {
                        DynamicObject fileDy = row.getDynamicObject("fbasedataid");
                        if (fileDy != null) {
                            Object id = fileDy.get("id");
                            if (id != null) {
                                attPkIdSet.add(id);
                            }
                        }
                    }
                    // Clearing happens after the ids are read, so each attachment id is captured
                    // before its row is dropped.
                    dynamicObjectCollection.clear();
                }
            }
        }
        entityService.save(dys);
        // A non-empty id set implies at least one record was returned, which makes the dys[0]
        // alias lookup valid.
        if (CollectionUtils.isNotEmpty(attPkIdSet)) {
            AttachmentFieldServiceHelper.batchRemoveAtt(entityNumber, dys[0].getDataEntityType().getAlias(), attPkIdSet.toArray(), oldIdAndNewIdMap.values().toArray(), AttachmentRemoveSource.getAttachmentRemoveSource("0"), false);
        }
    }

    private AttDto getAttDto(AttachFileFieldInfoBean fileFieldInfoBean, String filePath) {
        AttDto attDto = new AttDto();
        attDto.setPath(filePath);
        attDto.setAttKey(fileFieldInfoBean.getFiledNumber());
        attDto.setSize(fileFieldInfoBean.getSize());
        attDto.setEntryPkId(fileFieldInfoBean.getEntryPkId());
        attDto.setFileName(fileFieldInfoBean.getSourceFileName());
        attDto.setDescription(new LocaleString(fileFieldInfoBean.getDesc()));
        return attDto;
    }

    @Override
    public AttachFileFieldInfoBean getAttachPanelFileFieldInfoBean(Object pkId, String attachKey, Object attachInfo) {
        DynamicObject attachContent = (DynamicObject) attachInfo;
        String name = attachContent.getString("name");
        String id = attachContent.getString("id");
        // The local file name prefixes the attachment id, e.g. id 123 and name "a.pdf" give
        // "123_a.pdf". This keeps same-named files apart, and getFileItem later reads the file
        // under this name.
        String fileName = id + "_" + name;
        AttachFileFieldInfoBean fileFieldInfoBean = new AttachFileFieldInfoBean();
        fileFieldInfoBean.setEntityNumber(entityNumber);
        fileFieldInfoBean.setDataPkId(pkId);
        fileFieldInfoBean.setFileUid(id + "");
        fileFieldInfoBean.setFiledNumber(attachKey);
        fileFieldInfoBean.setAttachType(attachType);
        // False here later becomes setCreateNewFileWhenExists(false) on the upload item.
        fileFieldInfoBean.setSupportSame(false);
        fileFieldInfoBean.setFileName(fileName);
        fileFieldInfoBean.setSourceFileName(name);
        fileFieldInfoBean.setFormat(attachContent.getString("type"));
        fileFieldInfoBean.setSize(attachContent.getLong("size"));
        fileFieldInfoBean.setCreateMen(attachContent.getLong("creator.id"));
        fileFieldInfoBean.setCreateTime(attachContent.getDate("createtime"));
        fileFieldInfoBean.setCreateName(attachContent.getString("creator.name"));
        fileFieldInfoBean.setDesc(attachContent.getString("description"));
        return fileFieldInfoBean;
    }

    /**
     * 获取附件字段信息列表
     */
    @Override
    public List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList(List<Object> pkIds, List<String> attachKeyList) {
        // A missing pk list or field list returns an empty list without querying.
        if (CollectionUtils.isEmpty(pkIds) || CollectionUtils.isEmpty(attachKeyList)) {
            return new ArrayList<>();
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        DynamicObject[] dys = entityService.query(String.join(",", attachKeyList), new QFilter[]{new QFilter("id", "in", pkIds.toArray())});

        List<AttachFileFieldInfoBean> attachFileFieldInfoBeans = Lists.newArrayListWithExpectedSize(HRCCConstants.LIST_SIZE);
        Arrays.stream(dys).forEach(dy -> {
            if (dy == null) {
                return;
            }
            attachKeyList.forEach(attachKey -> {
                DynamicObjectCollection attachFieldCollection = dy.getDynamicObjectCollection(attachKey);
                // Records with no value in a field, and rows without an attachment object, are
                // skipped without producing a bean.
                if (CollectionUtils.isEmpty(attachFieldCollection)) {
                    return;
                }
                for (DynamicObject attachRow : attachFieldCollection) {
                    DynamicObject attachContent = attachRow.getDynamicObject("fbasedataid");
                    if (attachContent == null) {
                        continue;
                    }
                    String url = attachContent.getString("url");
                    AttachFileFieldInfoBean fileFieldInfoBean = getAttachPanelFileFieldInfoBean(dy.get("id"), attachKey, attachContent);
                    // The returned path is discarded. The call only rejects a file name that would
                    // land outside the attach folder, before anything is downloaded.
                    getTemUrl(localAttachPath, fileFieldInfoBean.getFileName());
                    AttachTransHelper.downAttachFile(fileFieldInfoBean.getFileName(), url, localAttachPath);
                    attachFileFieldInfoBeans.add(fileFieldInfoBean);
                }
            });
        });
        return attachFileFieldInfoBeans;
    }
}
