/*
 * Loads business records and attachment rows for the file import flow. getBizDataDynArr queries an
 * entity by primary ids, optionally narrowed by entry ids, and returns only the requested
 * properties. getFileFieldTypeEnum maps a sub-task's "fieldtype" string to a FileFieldTypeEnum.
 * queryAttachmentByEntityId reads bos_attachment rows for a bill type, attachment panel, data ids
 * and file ids, and returns one row per data id. The methods share no state, so they can be called
 * in any order.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class FileImportServiceImpl implements IFileImportService {

    @Override
    public DynamicObject[] getBizDataDynArr(String entityNumber, Set<String> selectPropertiesSet, Set<Long> dataPkIdSet,
        Map<String, Set<String>> entryIdKeyVsValueSetMap) {

        // Without an entity, a select list or primary ids there is nothing to query, so an empty
        // array is returned. The entry-id map is optional.
        if (StringUtils.isEmpty(entityNumber)
            || CollectionUtils.isEmpty(selectPropertiesSet)
            || CollectionUtils.isEmpty(dataPkIdSet)) {
            return new DynamicObject[0];
        }

        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // Every record must match one of the primary ids. Each entry key below adds an AND-ed "in"
        // condition on its own ids.
        QFilter qFilter = new QFilter("id", "in", dataPkIdSet);

        if (CollectionUtils.isNotEmpty(entryIdKeyVsValueSetMap)) {
            for (Map.Entry<String, Set<String>> entry : entryIdKeyVsValueSetMap.entrySet()) {
                Set<String> valueStrSet = entry.getValue();
                Set<Long> entryIdSet = new HashSet<>(16);

                // Empty strings are dropped and the rest go through Long.parseLong. For example
                // {"12", ""} becomes {12}, while a non-numeric value throws NumberFormatException
                // and the query never runs.
                valueStrSet.stream().filter(HRStringUtils::isNotEmpty)
                    .forEach(valueStr -> entryIdSet.add(Long.parseLong(valueStr)));

                qFilter.and(new QFilter(entry.getKey(), "in", entryIdSet));

                // The entry key is added to the caller's own set so the returned objects carry
                // that entry field. The set passed in must therefore be modifiable.
                selectPropertiesSet.add(entry.getKey());
            }
        }

        // The properties are joined into one comma list, for example {"id", "name"} gives
        // "id,name", with the order taken from the set's iteration.
        return entityService.query(Joiner.on(",").join(selectPropertiesSet), qFilter.toArray());
    }

    @Override
    public FileFieldTypeEnum getFileFieldTypeEnum(DynamicObject subTask) {
        String fieldType = subTask.getString("fieldtype");
        return FileFieldTypeEnum.getBizModelTypeByLevel(fieldType);
    }

    @Override
    public Map<String, DynamicObject> queryAttachmentByEntityId(String entityNumber, String attachmentPanel,
        Set<String> dataPkIdSet, Set<String> fileIdSet) {

        Map<String, DynamicObject> dataIdAttachmentDynGroupMap = new HashMap<>(16);

        // If any of the four inputs is empty, the map comes back empty rather than running an
        // unbounded attachment query.
        if (StringUtils.isEmpty(entityNumber)
            || StringUtils.isEmpty(attachmentPanel)
            || CollectionUtils.isEmpty(dataPkIdSet)
            || CollectionUtils.isEmpty(fileIdSet)) {
            return dataIdAttachmentDynGroupMap;
        }

        Set<String> delFileIdSet = new HashSet<>(16);
        fileIdSet.forEach(fileId -> delFileIdSet.add(FileUtils.dealPath(fileId, null)));

        IBaseEntityService bosAttachmentService = CommonEntityServiceFactory.getEntityService("bos_attachment");

        // All four filters must hold, so a row matches only when its owner id, bill type, panel
        // and file id are each in range.
        QFilter[] qFilters = new QFilter[]{
            new QFilter("finterid", "in", dataPkIdSet),
            new QFilter("fbilltype", "=", entityNumber),
            new QFilter("fattachmentpanel", "=", attachmentPanel),
            new QFilter("ffileid", "in", fileIdSet)
        };

        // 根据文件id，找到对应附件数据
        List<DynamicObject> attachmentDynList =
            bosAttachmentService.queryOriginalList("fnumber,ffileid,finterid,fbilltype,fattachmentpanel", qFilters);
        if (CollectionUtils.isEmpty(attachmentDynList)) {
            return dataIdAttachmentDynGroupMap;
        }

        // Rows are keyed by finterid. When one data id has several matching attachments, the merge
        // function keeps the later row in list order, so each data id keeps exactly one
        // attachment.
        return attachmentDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("finterid"),
            dyn -> dyn, (key1, key2) -> key2));
    }
}
