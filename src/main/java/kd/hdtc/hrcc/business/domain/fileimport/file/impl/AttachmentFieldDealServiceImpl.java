/*
 * Handles attachment-type fields during file import. Uploads go through the shared base routine
 * with the image flag turned off, and uploaded files are bound to business records as attachments,
 * one binding call per record. The unbind path strips matching attachment rows from head fields or
 * entry rows, saves the records, and can then batch-remove the attachment records. It also reports
 * attachment names per record or per entry row. Result beans keyed by data primary key carry the
 * failure flag and message when a binding fails.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.common.enums.EntityFieldSourceEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.api.EnumResponseCode;

public class AttachmentFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {
    private static Log LOG = LogFactory.getLog(AttachmentFieldDealServiceImpl.class);

    /**
     * Sets the image-file-service flag to false on the caller's config object before delegating,
     * so later reads of that flag on the same object also see false.
     */
    @Override
    public Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) throws IOException {
        fileImportConfigBo.setImageFileService(Boolean.FALSE);
        return uploadToRemoteServer(fileImportConfigBo, fileImportFileFieldInfoBoList, fileImportSubTaskResultBeanList);
    }

    /**
     * First unbinds the files bound under the file ids the sub-tasks still hold from an earlier,
     * broken-off run, so a resumed run never binds a file twice; then the base builder replaces
     * those ids with this upload's. A first run's sub-tasks hold no ids, and the unbind after this
     * step does the rest, so nothing is unbound here then.
     */
    @Override
    public void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, Map<Object, FileImportFilePathBean> dataIdVsFilePathMap, FileImportConfigBo fileImportConfigBo, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        if (!getAllAttachmentFileIdSet(fileImportFileFieldInfoBoList).isEmpty()) {
            unBingingAttachment(fileImportConfigBo, fileImportFileFieldInfoBoList, bizDataList, fileImportSubTaskResultBeanList);
        }
        buildImportFileFieldInfoBoList(fileImportFileFieldInfoBoList, bizDataList, dataIdVsFilePathMap, fileImportConfigBo);
    }

    /**
     * 附件绑定
     *
     * @param entityNumber ：单据实体
     * @param idFieldValue ：单据id
     * @param attDtoList   ：创建的附件列表
     */
    private void bizDataBindingAttachment(String entityNumber, Object idFieldValue, List<AttDto> attDtoList, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        if (CollectionUtils.isEmpty(attDtoList) || StringUtils.isEmpty(entityNumber) || ObjectUtils.isEmpty(idFieldValue)) {
            return;
        }
        try {
            // The id is passed as a string, so any key type is bound through its toString form.
            Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(entityNumber, idFieldValue.toString(), attDtoList);
            AttachmentServiceHelper.bindingAttachment(bindingParam);
        } catch (Exception ex) {
            LOG.error("AttachmentFieldDealServiceImpl genBindingParam error  ", ex);
            fileImportSubTaskResultBean.setSuccess(Boolean.FALSE);
            fileImportSubTaskResultBean.setMsg(ex.getMessage());
            throw new HDTCBizException(ThrowableUtils.toString(ex));
        }
    }

    /**
     * Groups field infos by data primary key so every file of every field on one record goes into
     * a single binding call. Each FileInfo becomes one AttDto whose path is the stored file id.
     */
    @Override
    public void doBingingAttachment(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return;
        }
        Map<Object, List<FileImportFileFieldInfoBo>> dataIdFileGroupMap = fileImportFileFieldInfoBoList.stream().collect(Collectors.groupingBy(FileImportFileFieldInfoBo::getDataPkId));
        // If two result beans share a data key, the merge function keeps the first one. A record
        // with no bean at all gets null from this map.
        Map<Object, FileImportSubTaskResultBean> resultBeanMap = fileImportSubTaskResultBeanList.stream().collect(Collectors.toMap(FileImportSubTaskResultBean::getDataPkId, bo -> bo, (key1, key2) -> key1));
        for (Map.Entry<Object, List<FileImportFileFieldInfoBo>> dataIdEntry : dataIdFileGroupMap.entrySet()) {
            Object dataPkId = dataIdEntry.getKey();
            List<FileImportFileFieldInfoBo> fileFieldInfoBoList = dataIdEntry.getValue();
            // Collects attachments for the current record only; a new list is created for each
            // group.
            List<AttDto> attDtoList = new ArrayList<>(10);
            String entityNumber = null;
            for (FileImportFileFieldInfoBo fileFieldInfoBo : fileFieldInfoBoList) {
                List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileFieldInfoBo.getFileInfoList();
                // The entity number comes from the first field info of the group, so all field
                // infos of one record are taken to share an entity.
                if (entityNumber == null) {
                    entityNumber = fileFieldInfoBo.getEntityNumber();
                }
                for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                    AttDto attDto = new AttDto();
                    attDto.setPath(fileInfo.getFileId());
                    String filedNumber = fileFieldInfoBo.getFiledNumber();
                    // The attachment key drops everything up to the first dot, so "entry.attfield"
                    // becomes "attfield". A name starting with a dot has index 0, which fails the
                    // check, so ".x" is kept as ".x".
                    int index = filedNumber.indexOf(".");
                    if (index > 0) {
                        attDto.setAttKey(filedNumber.substring(index + 1));
                    } else {
                        attDto.setAttKey(fileFieldInfoBo.getFiledNumber());
                    }
                    attDto.setSize(fileInfo.getSize());
                    // The entry row key comes from the field info, not from the individual
                    // FileInfo, so all files of one field share it.
                    attDto.setEntryPkId(fileFieldInfoBo.getEntryPkId());
                    attDto.setFileName(fileInfo.getSourceFileName());
                    attDto.setDescription(new LocaleString(fileInfo.getDesc()));
                    attDtoList.add(attDto);
                }
            }
            bizDataBindingAttachment(entityNumber, dataPkId, attDtoList, resultBeanMap.get(dataPkId));

        }
    }

    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        // Runs the base delete validation against the attachment file service rather than any
        // other file store.
        return validDeleteAttachment(fileImportFileFieldInfoBoList, FileServiceFactory.getAttachmentFileService());
    }

    /**
     * Removes imported attachments from business records. The first field info supplies the field
     * number, entity, task type and single-delete flag for every record, so the list must describe
     * one field. Target ids are record ids for head fields and entry row ids for entry fields;
     * they are later paired with the attachment keys for remote removal.
     */
    @Override
    public void unBingingAttachment(FileImportConfigBo fileImportConfigBo, List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList, List<DynamicObject> bizDataList, List<FileImportSubTaskResultBean> resultBeanList) {
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList) || CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = fileImportFileFieldInfoBoList.get(0);
        Set<Object> attPkIdSet = new HashSet<>(16);
        // File ids from every field info, compared later against each attachment's url.
        Set<String> allFileIdSet = getAllAttachmentFileIdSet(fileImportFileFieldInfoBoList);
        String entityNumber = fileImportFileFieldInfoBo.getEntityNumber();
        List<Object> targetIds = new ArrayList<>(10);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // A non-empty entry name means the field lives inside an entry, which switches each record
        // to the entry branch below.
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileImportFileFieldInfoBo.getFiledNumber(), mainEntityType);
        BasedataEntityType dataEntityType = null;
        String entryFieldNumber;
        // Only entry rows whose id appears in the FileInfo entry keys are scanned in the entry
        // branch.
        Set<String> entryPkIdSet = getDataEntryPkIdSet(fileImportFileFieldInfoBoList);
        for (DynamicObject bizDyn : bizDataList) {
            DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
            // The entity type is taken from the first record and reused for every later record.
            dataEntityType = getBizEntityType(dataEntityType, bizDyn);
            if (StringUtils.isNotEmpty(fieldEntryName)) {
                entryFieldNumber = EntityFieldDealUtils.getFieldNumber(fileImportFileFieldInfoBo.getFiledNumber(), mainEntityType);
                // Entry ids are compared as strings because the key set holds strings.
                List<DynamicObject> entryList = bizDyn.getDynamicObjectCollection(fieldEntryName).stream().filter(dyn -> entryPkIdSet.contains(dyn.getString("id"))).collect(Collectors.toList());
                buildEntryBizDataAttDyn(fileImportFileFieldInfoBo, attPkIdSet, allFileIdSet, entryFieldNumber, entryList, targetIds);
                continue;
            }
            // A head field with no attachment rows contributes neither attachment keys nor a
            // target id.
            if (CollectionUtils.isEmpty(fieldDynCol)) {
                continue;
            }
            Set<Object> mulPkIdSet = new HashSet<>(16);
            buildAttSetInfo(fileImportFileFieldInfoBo, attPkIdSet, allFileIdSet, fieldDynCol, mulPkIdSet);
            removeAttachmentFromBizDyn(fieldDynCol, mulPkIdSet);
            // The record id is added whenever its collection was non-empty, even if no attachment
            // matched.
            targetIds.add(bizDyn.getLong("id"));
        }
        if (dataEntityType == null) {
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), entityNumber + " dataEntityType is null"));
        }
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // Saving first drops the references on the records even when the batch removal below is
        // skipped.
        entityService.save(bizDataList.toArray(new DynamicObject[]{}));

        // Only operation-service file configs go on to remove the attachment records themselves;
        // otherwise only the references are gone.
        if (!FileImportCommonUtils.isOpServiceFile(fileImportConfigBo)) {
            return;
        }
        // The removal source is derived from whether the field is a head or entry field, as
        // resolved by getFieldSourceType.
        AttachmentFieldServiceHelper.batchRemoveAtt(fileImportFileFieldInfoBo.getEntityNumber(), dataEntityType.getAlias(), attPkIdSet.toArray(), targetIds.toArray(),
                AttachmentRemoveSource.getAttachmentRemoveSource(getFieldSourceType(fileImportFileFieldInfoBo.getEntityNumber(), fileImportFileFieldInfoBo.getFiledNumber())), false);
    }

    /**
     * Entry-row version of buildAttSetInfo. Attachment keys accumulate across all rows, row keys
     * are gathered per row, and only rows that had at least one match are added to the target ids.
     */
    private void buildEntryBizDataAttDyn(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Object> attPkIdSet, Set<String> allFileIdSet, String entryFieldNumber, List<DynamicObject> entryList, List<Object> targetIds) {
        Set<Object> entryIdSet = new HashSet<>(16);
        for (DynamicObject entryDyn : entryList) {
            DynamicObjectCollection fieldDynCol = entryDyn.getDynamicObjectCollection(entryFieldNumber);
            if (CollectionUtils.isEmpty(fieldDynCol)) {
                continue;
            }

            Set<Object> mulPkIdSet = new HashSet<>(16);
            String taskType = fileImportFileFieldInfoBo.getTaskType();
            for (DynamicObject mulBaseDyn : fieldDynCol) {
                // Each row of the multi-valued field references its attachment object here; rows
                // without one are skipped.
                DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
                if (attachmentDyn == null) {
                    continue;
                }
                // An attachment is selected when its url is one of the file ids; for import tasks
                // with single-delete on, every attachment is selected.
                if (allFileIdSet.contains(attachmentDyn.getString("url"))
                        || StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType()) && fileImportFileFieldInfoBo.getSingleDelFile()) {
                    attPkIdSet.add(attachmentDyn.get("id"));
                    mulPkIdSet.add(mulBaseDyn.get("FPKID"));
                    entryIdSet.add(entryDyn.get("id"));
                }
            }
            // Removal happens after the scan so the collection is not changed while it is being
            // iterated.
            removeAttachmentFromBizDyn(entryDyn.getDynamicObjectCollection(entryFieldNumber), mulPkIdSet);
        }
        if (CollectionUtils.isNotEmpty(entryIdSet)) {
            targetIds.addAll(entryIdSet);
        }
    }


    /**
     * Gathers entry row keys from each FileInfo, skipping blank ones; an empty input yields an
     * empty set.
     */
    private Set<String> getDataEntryPkIdSet(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        Set<String> entryPkIdSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return entryPkIdSet;
        }
        for (FileImportFileFieldInfoBo fieldInfoBo : fileImportFileFieldInfoBoList) {
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                String entryPkId = fileInfo.getEntryPkId();
                if (StringUtils.isEmpty(entryPkId)) {
                    continue;
                }
                entryPkIdSet.add(entryPkId);
            }
        }
        return entryPkIdSet;
    }

    /**
     * Head-field selection with the same rules as the entry variant. The attachment key set is
     * shared across records, while the row key set belongs to the one collection passed in.
     */
    private void buildAttSetInfo(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Object> attPkIdSet, Set<String> allFileIdSet, DynamicObjectCollection fieldDynCol, Set<Object> mulPkIdSet) {
        String taskType = fileImportFileFieldInfoBo.getTaskType();
        for (DynamicObject mulBaseDyn : fieldDynCol) {
            DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
            if (attachmentDyn == null) {
                continue;
            }
            if (allFileIdSet.contains(attachmentDyn.getString("url"))
                    || StringUtils.equals(taskType, FileImportTaskTypeEnum.IMPORT.getType()) && fileImportFileFieldInfoBo.getSingleDelFile()) {
                attPkIdSet.add(attachmentDyn.get("id"));
                mulPkIdSet.add(mulBaseDyn.get("FPKID"));
            }
        }
    }

    /**
     * Gathers the distinct non-blank file ids of all FileInfo items; an empty input yields an
     * empty set.
     */
    private Set<String> getAllAttachmentFileIdSet(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        Set<String> allFileIdSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)) {
            return allFileIdSet;
        }
        for (FileImportFileFieldInfoBo fieldInfoBo : fileImportFileFieldInfoBoList) {
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fieldInfoBo.getFileInfoList();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                continue;
            }
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                String fileId = fileInfo.getFileId();
                if (StringUtils.isEmpty(fileId)) {
                    continue;
                }
                allFileIdSet.add(fileId);
            }
        }
        return allFileIdSet;
    }

    /**
     * Caches the first record's entity type, so later records never replace it. The cast requires
     * a base-data entity type.
     */
    private BasedataEntityType getBizEntityType(BasedataEntityType dataEntityType, DynamicObject bizDyn) {
        if (dataEntityType == null) {
            dataEntityType = (BasedataEntityType) bizDyn.getDataEntityType();
        }
        return dataEntityType;
    }

    /**
     * Removes multi-value rows whose key is in the set; an empty set is a no-op.
     */
    private void removeAttachmentFromBizDyn(DynamicObjectCollection fieldDynCol, Set<Object> mulPkIdSet) {
        if (CollectionUtils.isEmpty(mulPkIdSet)) {
            return;
        }
        // Iterating from the end means a removal only shifts rows already visited. With three rows
        // and the middle one removed, index 0 is still checked afterwards.
        for (int i = fieldDynCol.size() - 1; i >= 0; i--) {
            DynamicObject delDyn = fieldDynCol.get(i);
            if (mulPkIdSet.contains(delDyn.get("FPKID"))) {
                fieldDynCol.remove(delDyn);
            }
        }
    }


    /**
     * Scans the main entity's top-level properties. A head property with the same name returns
     * HEAD. An entry property whose item type has the resolved field number returns ENTRY;
     * otherwise the scan goes on. No match at all returns an empty
     * string.
     */
    public String getFieldSourceType(String entityNumber, String filedNumber) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (!StringUtils.equals(filedNumber, propertyName) && !(property instanceof EntryProp)) {
                continue;
            }
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntityType entryProType = (EntityType) entryProp.getItemType();
                DynamicProperty entryProTypeProperty = entryProType.getProperty(EntityFieldDealUtils.getFieldNumber(filedNumber, mainEntityType));
                if (entryProTypeProperty != null) {
                    return EntityFieldSourceEnum.ENTRY.getValue();
                }
                continue;
            }
            if (StringUtils.equals(filedNumber, propertyName)) {
                return EntityFieldSourceEnum.HEAD.getValue();
            }
        }
        return "";
    }

    /**
     * Looks inside one entry's item type. A sub-entry is searched one level down and yields
     * SUB_ENTRY on a name match, while a direct entry property with the same name yields ENTRY.
     * Names are compared as given, without stripping any prefix.
     */
    private String getEntryAndSubEntryFieldSourceType(IDataEntityProperty property, String filedNumber) {
        EntryProp entryProp = (EntryProp) property;
        IDataEntityType entryPropItemType = entryProp.getItemType();
        for (IDataEntityProperty entryPropItemTypeProperty : entryPropItemType.getProperties()) {
            if (entryPropItemTypeProperty instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp) entryPropItemTypeProperty;
                IDataEntityType subEntryPropItemType = subEntryProp.getItemType();
                DataEntityPropertyCollection subEntryProperties = subEntryPropItemType.getProperties();
                for (IDataEntityProperty subEntryProperty : subEntryProperties) {
                    if (StringUtils.equals(filedNumber, subEntryProperty.getName())) {
                        return EntityFieldSourceEnum.SUB_ENTRY.getValue();
                    }
                }
            } else if (StringUtils.equals(filedNumber, entryPropItemTypeProperty.getName())) {
                return EntityFieldSourceEnum.ENTRY.getValue();
            }
        }
        return "";
    }

    /**
     * Maps a key to the attachment names of one field. The key is the record id for a head field,
     * or the record id joined with the entry row id for an entry field. Null field info or an
     * empty array gives an empty map.
     */
    @Override
    public Map<String, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDataDynArr) {
        Map<String, List<String>> idVsFileNameListMap = new HashMap<>(16);
        if (fileImportFileFieldInfoBo == null || ObjectUtils.isEmpty(bizDataDynArr)) {
            return idVsFileNameListMap;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(fileImportFileFieldInfoBo.getEntityNumber());
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileImportFileFieldInfoBo.getFiledNumber(), mainEntityType);
        for (DynamicObject bizDyn : bizDataDynArr) {
            StringBuilder bizPkIdSb = new StringBuilder(bizDyn.getString("id"));
            String bizPkId = bizDyn.getString("id");
            if (StringUtils.isNotEmpty(fieldEntryName)) {
                DynamicObjectCollection entryDynCol = bizDyn.getDynamicObjectCollection(fieldEntryName);
                // For record 100 with rows 7 and 8 the keys become "1007" and then "1008". The
                // builder is cut back to the record id's length before each append.
                for (DynamicObject entryDyn : entryDynCol) {
                    // key is the data id followed by the current entry id only
                    bizPkIdSb.setLength(bizPkId.length());
                    bizPkIdSb.append(entryDyn.getString("id"));
                    String fieldNumber = EntityFieldDealUtils.getFieldNumber(fileImportFileFieldInfoBo.getFiledNumber(), mainEntityType);
                    buildIdVsFileNameListMap(idVsFileNameListMap, bizPkIdSb.toString(), entryDyn.getDynamicObjectCollection(fieldNumber));
                }
            } else {
                buildIdVsFileNameListMap(idVsFileNameListMap, bizPkId, bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber()));
            }
        }
        return idVsFileNameListMap;
    }

    /**
     * An empty or null collection adds no key, so records without attachment rows are absent from
     * the map. A non-empty collection always creates the key, even if every row lacks an
     * attachment object.
     */
    private void buildIdVsFileNameListMap(Map<String, List<String>> idVsFileNameListMap, String bizPkId, DynamicObjectCollection fieldDynCol) {
        if (CollectionUtils.isEmpty(fieldDynCol)) {
            return;
        }
        // putIfAbsent keeps an existing list, so names for a repeated key are appended rather than
        // replaced.
        idVsFileNameListMap.putIfAbsent(bizPkId, new ArrayList<>(10));
        for (DynamicObject mulBaseDyn : fieldDynCol) {
            DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
            if (attachmentDyn == null) {
                continue;
            }
            idVsFileNameListMap.get(bizPkId).add(attachmentDyn.getString("name"));
        }
    }
}
