/*
 * Turns a stored file-import configuration into a FileImportConfigBo and checks batches of
 * incoming files against it, from an uploaded archive preview or from migration rows.
 * getConfigBoById assembles the key fields, show fields, sub-scenes with their entity relation
 * chains, and the import-source settings. validateFileNameByConfig then parses key values out of
 * each file name and checks format, size and same-name counts. It queries business data per
 * sub-scene from the top of the relation chain downward, requires exactly one matching record per
 * file, and compares attachment counts with the files already stored. All steps share and change
 * the FileImportPreviewResultBo passed in, whose per-file result entries gather failure messages
 * that later steps read through their preview status.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigEntityRelTreeBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSingleFilePreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateFailDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateSuccessDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.SerializationUtils;

/**
 * @description : 导入配置处理领域服务
 */
public class FileImportConfigDomainServiceImpl implements IFileImportConfigDomainService {


    /**
     * Shared static logger; timings are logged around every stage of validation.
     */
    private static Log LOG = LogFactory.getLog(FileImportConfigDomainServiceImpl.class);
    /**
     * Services are fetched once per instance from ServiceFactory; this one supplies the
     * configuration record read by getConfigBoById.
     */
    private IFileImportConfigEntityService fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);

    /**
     * Used only when loading business records in batches to read the files already attached to
     * them.
     */
    private IFileImportService fileImportService = ServiceFactory.getService(IFileImportService.class);
    /**
     * Maps an import source to a handle class and an op-file flag, read in
     * buildFileImportGConfigInfo.
     */
    private IFileImportGConfEntityService fileImportGConfEntityService = ServiceFactory.getService(IFileImportGConfEntityService.class);


    /**
     * Returns null when no record exists for the id or when the record has no main entity, so
     * callers must skip null. Otherwise the BO is filled in a fixed order: header and prompt, key
     * fields with names and data types, show fields with data types, then sub-scenes, then the
     * import source. Sub-scenes need the main entity number already set, because they build their
     * relation chains from it.
     */
    @Override
    public FileImportConfigBo getConfigBoById(Long configId) {
        LOG.info("getConfigBoById start configId:{}", configId);
        DynamicObject configDyn = this.fileImportConfigEntityService.queryConfigById(configId);
        if (configDyn == null){
            return null;
        }
        // The main entity is read through the reference path mainentity.number; an empty value
        // means nothing can be resolved, so the whole configuration is ignored.
        String mainEntity = configDyn.getString("mainentity.number");

        //如果根实体为空 则直接不做处理
        if (StringUtils.isEmpty(mainEntity)){
            return null;
        }
        LOG.info("getConfigBoById have data configId:{},configName:{}", configId,configDyn.get("name"));
        FileImportConfigBo fileImportConfigBo = new FileImportConfigBo();
        fileImportConfigBo.setConfigId(configDyn.getLong("id"));
        fileImportConfigBo.setConfigNumber(configDyn.getString("number"));
        fileImportConfigBo.setConfigName(configDyn.getString("name"));
        fileImportConfigBo.setPrompt(configDyn.getString("prompt"));
        FileImportConfigBo.dealPromptInfo(fileImportConfigBo);
        fileImportConfigBo.setMainEntityNumber(configDyn.getString("mainentity.number"));

        // Metadata of the main entity, used to resolve key field names only when the configuration
        // has no relation rows.
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(configDyn.getString("mainentity.number"));
        DynamicObjectCollection treeEntryEntityCol = configDyn.getDynamicObjectCollection("treeentryentity");
        //组装key字段信息
        String keyFieldStr = configDyn.getString("keyfields");
        // keyfields holds a comma-separated list of full field numbers. Empty segments are
        // dropped, so "a.x,,b.y" yields two fields. The LinkedHashSet keeps the configured order,
        // which is handed on to file-name parsing in validateAndBuildValueInfoByFileNameList.
        if (StringUtils.isNotEmpty(keyFieldStr)) {
            LinkedHashSet<FileImportFieldBo> newValueSet = Arrays.stream(keyFieldStr.split(","))
                    .filter(HRStringUtils::isNotEmpty)
                    .map(FileImportFieldBo::new)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            newValueSet.forEach(fileImportFieldBo->{
                // Without relation rows the main entity's metadata is used. With them each key
                // field's own entity metadata is loaded, since key fields may then sit on related
                // entities.
                fileImportFieldBo.setFullFiledName(EntityFieldDealUtils.getFullFieldName(
                        CollectionUtils.isEmpty(treeEntryEntityCol) ? dataEntityType :
                                MetadataUtils.getMainEntityType(fileImportFieldBo.getEntityNumber()),fileImportFieldBo.getFullFiledNumber()));
            });
            fileImportConfigBo.setKeyFieldSet(newValueSet);

            //获取属性类型
            renderFieldType(newValueSet);

        }

        //组装展示字段信息
        DynamicObjectCollection showFieldEntityCollection = configDyn.getDynamicObjectCollection("showfieldentryentity");

        if (CollectionUtils.isNotEmpty(showFieldEntityCollection)){
            // Each show row contributes its showcolnumber; the set keeps row order.
            LinkedHashSet<FileImportFieldBo> showFieldSet = showFieldEntityCollection.stream().map(data -> data.getString("showcolnumber"))
                    .map(FileImportFieldBo::new).collect(Collectors.toCollection(LinkedHashSet::new));
            fileImportConfigBo.setShowFieldSet(showFieldSet);

            //获取属性类型
            renderFieldType(showFieldSet);
        }


        //子配置信息
        DynamicObjectCollection configEntityCollection = configDyn.getDynamicObjectCollection("cfgentryentity");
        // Sub-scenes are built only when cfgentryentity has rows.
        if (CollectionUtils.isNotEmpty(configEntityCollection)){
            buildFileImportConfigBo(configDyn, fileImportConfigBo, configEntityCollection);
        }

        //组装g配置
        buildFileImportGConfigInfo(configDyn, fileImportConfigBo);


        LOG.info("getConfigBoById end configId:{}", configId);
        return fileImportConfigBo;
    }

    /**
     * Builds each id on its own through getConfigBoById and drops ids whose configuration cannot
     * be built. The result follows the iteration order of the given set and may be shorter than
     * it.
     */
    @Override
    public List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIdSet) {
        LOG.info("getConfigInfoBoByIdList,start,configIdList:{}",configIdSet);
        long startTime = System.currentTimeMillis();
        List<FileImportConfigBo> fileImportConfigBoList = new ArrayList<>(10);
        //写入常规配置信息
        for (Long confId : configIdSet) {
            FileImportConfigBo fileImportConfigBo = getConfigBoById(confId);
            if (fileImportConfigBo == null){
                continue;
            }
            fileImportConfigBoList.add(getConfigBoById(confId));
        }
        LOG.info("getConfigInfoBoByIdList,end.configIdSet:{},cost={}ms",configIdSet, System.currentTimeMillis() - startTime);
        return fileImportConfigBoList;
    }

    /**
     * Falls back to the FILE_IMPORT source when the record names no source or no global
     * configuration exists for it. Otherwise the handle class and op-file flag are copied from the
     * map entry keyed by that same source, which must be present whenever the map is non-empty.
     */
    private void buildFileImportGConfigInfo(DynamicObject configDyn, FileImportConfigBo fileImportConfigBo) {
        String importSource = configDyn.getString("importsource");
        if (StringUtils.isEmpty(importSource)){
            fileImportConfigBo.setImportSource(FileImportSourceEnum.FILE_IMPORT.getValue());
            return;
        }
        Map<String, Map<String, Object>> fileImportGConfBySourceMap = fileImportGConfEntityService.getFileImportGConfBySource(importSource);
        if (ObjectUtils.isEmpty(fileImportGConfBySourceMap)){
            fileImportConfigBo.setImportSource(FileImportSourceEnum.FILE_IMPORT.getValue());
            return;
        }

        fileImportConfigBo.setImportSource(importSource);
        // Both values are cast directly, so the global configuration must store handleclass as a
        // String and isopfile as a Boolean.
        fileImportConfigBo.setHandleClass((String) fileImportGConfBySourceMap.get(importSource).get("handleclass"));
        fileImportConfigBo.setOpFile((Boolean) fileImportGConfBySourceMap.get(importSource).get("isopfile"));
    }

    //子场景信息
    private void buildFileImportConfigBo(DynamicObject configDyn, FileImportConfigBo fileImportConfigBo, DynamicObjectCollection configEntityCollection) {
        // Relation rows are indexed by target entity number, so each sub-scene can walk from its
        // own entity up to the main entity. When two rows share a target, the later row wins.
        List<FileImportSubSceneBo> fileImportSubSceneList = Lists.newArrayListWithExpectedSize(configEntityCollection.size());
        Map<String, DynamicObject> conditionMap = null;
        DynamicObjectCollection conditionEntityCollection = configDyn.getDynamicObjectCollection("treeentryentity");
        if (CollectionUtils.isNotEmpty(conditionEntityCollection)){
            conditionMap = conditionEntityCollection.stream().collect(Collectors.toMap(data -> data.getString("targetentity.number"),
                    dy -> dy, (v1, v2) -> v2));
        }
        //子场景配置信息
        Map<String, DynamicObject> finalConditionMap = conditionMap;
        // Each sub-scene row becomes a BO with its relation chain; the list keeps row order.
        configEntityCollection.forEach(data -> {
            FileImportSubSceneBo fileImportSubSceneBo = getFileImportSubSceneBo(fileImportConfigBo, finalConditionMap, data);
            if (fileImportSubSceneBo == null){
                return;
            }
            fileImportSubSceneList.add(fileImportSubSceneBo);
        });
        fileImportConfigBo.setFileImportSubSceneList(fileImportSubSceneList);
    }

    /**
     * Returns null only when the configuration BO is null. The file field number is wrapped in a
     * FileImportFieldBo, and its entity number becomes the sub-scene's entity, which then keys the
     * attachment lookup and the relation chain.
     */
    private FileImportSubSceneBo getFileImportSubSceneBo(FileImportConfigBo fileImportConfigBo, Map<String, DynamicObject> finalConditionMap, DynamicObject data) {
        if (fileImportConfigBo == null){
            return null;
        }
        FileImportSubSceneBo fileImportSubSceneBo = new FileImportSubSceneBo();
        fileImportSubSceneBo.setSubSceneId(data.getLong("id"));
        fileImportSubSceneBo.setSubSceneNumber(data.getString("scenenumber"));
        fileImportSubSceneBo.setSpecialIde(data.getString("specialide"));
        fileImportSubSceneBo.setSubSceneName(data.getString("scenename"));
        fileImportSubSceneBo.setFieldType(data.getString("fieldtype"));
        fileImportSubSceneBo.setSpecialIde(data.getString("specialide"));
        fileImportSubSceneBo.setSingleUpdate(data.getBoolean("issingleupdate"));
        FileImportFieldBo fieldInfo = new FileImportFieldBo(data.getString("fieldnumber"));
        fieldInfo.setFullFiledName(data.getString("fieldname"));
        fileImportSubSceneBo.setFieldInfo(fieldInfo);
        String fieldType = data.getString("fieldtype");
        fileImportSubSceneBo.setFieldType(fieldType);
        fileImportSubSceneBo.setNum(data.getInt("num"));
        fileImportSubSceneBo.setSize(data.getInt("size"));
        fileImportSubSceneBo.setFormat(data.getString("format"));
        fileImportSubSceneBo.setSinglePlugin(data.getString("singleplugin"));

        fileImportSubSceneBo.setEntityNumber(fieldInfo.getEntityNumber());

        // Only attachment fields and attachment panels set supportSame; other field types keep the
        // BO default.
        buildFileFieldInfoByType(fieldType, fieldInfo.getEntityNumber(), fieldInfo.getFiledNumber(),fileImportSubSceneBo);

        // The chain starts at the sub-scene entity and ends at the main entity; a null chain means
        // the entity could not be linked through the relation rows.
        FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = buildConfigEntityRelTree(finalConditionMap, fieldInfo.getEntityNumber(), fileImportConfigBo.getMainEntityNumber());
        fileImportSubSceneBo.setRelTreeBo(fileImportConfigEntityRelTreeBo);
        return fileImportSubSceneBo;
    }

    /**
     * Recursively links an entity to the main entity, which itself becomes the root node. Any
     * other entity needs a relation row that targets it. The node stores that row's logical
     * relation, its target field as its own join field and its source field as the field on the
     * parent, then recurses on the source entity. Example: main A with rows (target B, source A)
     * and (target C, source B) gives C → B → A(root). A step that finds no row returns null, so a
     * node's parent may be null.
     */
    private FileImportConfigEntityRelTreeBo buildConfigEntityRelTree(Map<String, DynamicObject> conditionMap, String entityNumber, String mainEntityNumber) {
        FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = null;
        if (StringUtils.equals(entityNumber,mainEntityNumber)){
            fileImportConfigEntityRelTreeBo = new FileImportConfigEntityRelTreeBo();
            fileImportConfigEntityRelTreeBo.setEntityNumber(entityNumber);
            fileImportConfigEntityRelTreeBo.setRoot(true);
            return fileImportConfigEntityRelTreeBo;
        }
        if (conditionMap == null){
            return null;
        }
        DynamicObject relInfo = conditionMap.get(entityNumber);
        if (relInfo == null){
            return null;
        }

        fileImportConfigEntityRelTreeBo = new FileImportConfigEntityRelTreeBo();
        fileImportConfigEntityRelTreeBo.setEntityNumber(entityNumber);
        fileImportConfigEntityRelTreeBo.setLogicalRel(relInfo.getString("logicalrel"));
        fileImportConfigEntityRelTreeBo.setFieldNumber(relInfo.getString("targetrelfield"));
        fileImportConfigEntityRelTreeBo.setRelFieldNumber(relInfo.getString("sourcerelfield"));
        String sourceNumber = relInfo.getString("sourceentity.number");
        FileImportConfigEntityRelTreeBo parent = buildConfigEntityRelTree(conditionMap, sourceNumber, mainEntityNumber);
        fileImportConfigEntityRelTreeBo.setParent(parent);
        fileImportConfigEntityRelTreeBo.setRoot(false);
        return fileImportConfigEntityRelTreeBo;
    }

    /**
     * supportSame is the inverse of the property's duplicate-file-name check; the callback ignores
     * a null property and leaves the flag unchanged.
     */
    private void buildFileFieldInfoByType(String fieldType, String entityNumber, String fieldNumber, FileImportSubSceneBo fileImportSubSceneBo) {
        if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_FIELD.getType(), fieldType)){
            EntityFieldDealUtils.getAttachmentFieldInfo(entityNumber,fieldNumber,prop -> {
                if (prop != null){
                    fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
                }
            });
        }
        if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), fieldType)){
            EntityFieldDealUtils.getAttachmentApInfo(entityNumber,fieldNumber,prop -> {
                if (prop != null){
                    fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
                }
            });
        }
    }

    /***
     * 渲染字段类型信息
     * @param boSet
     */
    private void renderFieldType(LinkedHashSet<FileImportFieldBo> boSet) {
        // Resolves each field's property through getFieldProp and stores its property type, so
        // every configured field must resolve to a property.
        boSet.stream().forEach(bo -> {
            DynamicProperty prop = getFieldProp(bo.getEntityNumber(), bo.getFiledNumber());
            bo.setDataType(prop.getPropertyType());
        });
    }


    /**
     * Resolves a field number that may pass through basedata or an entry. Without a dot, or with a
     * leading dot, the property is read directly. For "x.rest", a basedata x recurses into its
     * base entity with "rest". An entry x looks "rest" up in the entry's item type, and if "rest"
     * is dotted again only a basedata inside the entry is followed. Example: "entry.org.name"
     * reads name on org's base entity. Any other shape returns null.
     */
    private DynamicProperty getFieldProp(String entityNumber,String fieldNumber){
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DynamicProperty pp = null;
        int index = fieldNumber.indexOf(".");
        if (index <= 0){
            pp = mainEntityType.getProperty(fieldNumber);
            return pp;
        }else{
            String caEntityNumber = fieldNumber.substring(0, index);
            DynamicProperty prop = mainEntityType.getProperty(caEntityNumber);
             if (prop instanceof BasedataProp){
                 pp = getFieldProp(((BasedataProp)prop).getBaseEntityId(),fieldNumber.substring(index+1));
             }else if (prop instanceof EntryProp){
                 EntryProp entryProp = (EntryProp) prop;
                 String entryFieldNum = fieldNumber.substring(caEntityNumber.length() + 1);
                 EntityType entryProType = (EntityType)entryProp.getItemType();
                 int entryIndex = entryFieldNum.indexOf(".");
                 if (entryIndex <= 0){
                     pp =entryProType.getProperty(entryFieldNum);
                 }else{
                     String entryCaEntityNumber = entryFieldNum.substring(0, entryIndex);
                     DynamicProperty entryDynPro = entryProType.getProperty(entryCaEntityNumber);
                     if (entryDynPro instanceof BasedataProp){
                         pp = getFieldProp(((BasedataProp)entryDynPro).getBaseEntityId(),entryFieldNum.substring(entryIndex+1));
                     }
                 }
             }
        }

        return pp;
    }


    /**
     * Returns null when the preview BO, its configuration or its file list is missing; otherwise
     * the same BO comes back with every file's result entry updated. The stages must run in this
     * order: file-name parsing and basic checks, condition building from the parsed values, query
     * field collection, then querying and record matching per sub-scene.
     */
    @Override
    public FileImportPreviewResultBo validateFileNameByConfig(FileImportPreviewResultBo fileImportPreviewResultBo) {
        long startT = System.currentTimeMillis();
        if (fileImportPreviewResultBo == null){
            LOG.info("validateFileNameByConfig fileImportPreviewResultBo is null");
            return null;
        }
        FileImportConfigBo fileImportConfigBo = fileImportPreviewResultBo.getFileImportConfigBo();
        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        if (fileImportConfigBo == null){
            LOG.info("validateFileNameByConfig fileImportPreviewResultBo is null");
            return null;
        }

        if (CollectionUtils.isEmpty(fileNameList)){
            LOG.info("validateFileNameByConfig fileNameList is null");
            return null;
        }
        LOG.info("validateFileNameByConfig start size:",fileImportPreviewResultBo.getFileNameList().size());
        // Lookup from the parsed "spacialIde" value to the sub-scene it selects.
        Map<String, FileImportSubSceneBo> subSceneMap = FileImportSubSceneBo.buildSubMapBySpecialIde(fileImportConfigBo.getFileImportSubSceneList());
        //子场景key字段信息
        Map<FileImportSubSceneBo, Map<String,List<String>>> subSceneConditionListMap = new HashMap<>();

        //根据文件名校验文件
        LOG.info("validateFileNameByConfig validateAndBuildValueInfoByFileNameList start ");
        long startTime = System.currentTimeMillis();


        // Fills the result entries, the file-name-to-scene map and the parsed key values that the
        // loop below reads.
        validateAndBuildValueInfoByFileNameList(fileNameList,fileImportPreviewResultBo);
        LOG.info("validateFileNameByConfig validateAndBuildValueInfoByFileNameList end cost:{}ms.",System.currentTimeMillis() - startTime);

        Map<String, FileImportSingleFilePreviewResultBo> validateResult = fileImportPreviewResultBo.getValidateResultMap();

        // If every file has already failed there is nothing to query, so the BO is returned as it
        // stands.
        Optional<FileImportSingleFilePreviewResultBo> validateResultInfo = validateResult.values().stream().filter(
                data->!StringUtils.equals(data.getPreviewStatus(), FileImportPreviewStatusEnum.FAIL.getStatus())
        ).findAny();

        if (!validateResultInfo.isPresent()){
            LOG.info("validateFileNameByConfig all base validate data is null");
            return fileImportPreviewResultBo;
        }
        LOG.info("validateFileNameByConfig build query condition start");
        long startTimeBuildConditionTime = System.currentTimeMillis();



        //按照场景构建不同条件值(条件值之间以or的关系组装)
        validateResult.forEach((fileName,fileImportSingleFilePreviewResultBo)->{
            //文件不存在 直接跳过处理
            if (StringUtils.equals(fileImportSingleFilePreviewResultBo.getFileExistStatus(), FileImportPreviewStatusEnum.FAIL.getStatus())){
                // Files missing from the archive have no parsed values. Files that failed only the
                // format, size or count checks are not skipped here and still add their values to
                // the query.
                return;
            }
            Map<String, String> valueMap = fileImportSingleFilePreviewResultBo.getKeyFiledValue();
            if (ObjectUtils.isEmpty(valueMap)){
                return;
            }

            // A value map is stored only after its sub-scene was found, so this lookup finds a
            // scene for every file that reaches it.
            String spacialIde = valueMap.get("spacialIde");
            FileImportSubSceneBo fileImportSubSceneBo = subSceneMap.get(spacialIde);

            // The per-scene map is created on the scene's first file and written back after the
            // key fields are processed, so later files append to the same lists.
            Map<String, List<String>> conditionListMap = subSceneConditionListMap.getOrDefault(fileImportSubSceneBo, new HashMap<>(16));

            // Every configured key field is processed, including those of other entities; the
            // query step later keeps only the fields of the entity it queries.
            fileImportConfigBo.getKeyFieldSet().stream().forEach(keyField->{
                String fullFieldNumber = keyField.getFullFiledNumber();
                List conditionList = conditionListMap.getOrDefault(fullFieldNumber, new ArrayList<>(10));


                //日期格式需要特殊处理
                String fieldValue = valueMap.get(fullFieldNumber);
                Class<?> classType = keyField.getDataType();
                try {


                    // Dates are parsed and long ids converted so the IN condition compares typed
                    // values. Text values are added unless empty or the literal NULL or null, so a
                    // scene whose files all give NULL for a field adds no condition for it.
                    // Example: values "A1" and "NULL" from two files yield the list ["A1"].
                    if (StringUtils.equals(classType.getName(),"java.util.Date")){
                        conditionList.add(HRDateTimeUtils.parseDate(fieldValue));
                    }else if (StringUtils.equals(classType.getName(),"long")){
                        conditionList.add(Long.parseLong(fieldValue));
                    }else{
                        if (StringUtils.isNotEmpty(fieldValue)){
                            if (!StringUtils.equals("NULL",fieldValue) && !StringUtils.equals("null",fieldValue)){
                                conditionList.add(fieldValue);
                            }
                        }

                    }
                }catch (Exception ex){
                    // Any exception, including a value that fails date or long parsing or a key
                    // field without a data type, marks the file with a data-format message. The
                    // return only leaves this key field, so the other fields of the same file are
                    // still collected.
                    fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.DATA_FORMAT_ERROR.getInfo());
                    return;
                }
                conditionListMap.put(fullFieldNumber,conditionList);
            });

          subSceneConditionListMap.put(fileImportSubSceneBo,conditionListMap);

        });

        //查询所有实体 查询字段信息 抽离
        Map<String, List<String>> queryFieldListMap = buildAllQueryFieldMap(fileImportConfigBo, subSceneConditionListMap.keySet());

        LOG.info("validateFileNameByConfig build query condition end {}ms.",System.currentTimeMillis() - startTimeBuildConditionTime);



        LOG.info("validateFileNameByConfig query data total start");
        long startTimeQueryDataTime = System.currentTimeMillis();
        // Each sub-scene is queried and matched on its own, with the query result passed straight
        // to the matching step.
        if(CollectionUtils.isNotEmpty(subSceneConditionListMap)){

            subSceneConditionListMap.forEach((subScene,conditionMap)->{
                long sceneQueryDataTime = System.currentTimeMillis();

                Map<String, DynamicObject[]> dataMap = queryDataBySubSceneInfo(subScene, conditionMap, queryFieldListMap);

                LOG.info("validateFileNameByConfig query scene data end scene:{} cost:{}ms.",subScene.getSubSceneNumber(),System.currentTimeMillis() - sceneQueryDataTime);
                long sceneBuildAndValidQueryDataTime = System.currentTimeMillis();

                buildAndValidateFileInfo(fileImportConfigBo,subScene,fileImportPreviewResultBo,dataMap);

                LOG.info("validateFileNameByConfig buildAndValidateFileInfo  scene:{} cost:{}ms.",subScene.getSubSceneNumber(),System.currentTimeMillis() - sceneBuildAndValidQueryDataTime);
            });
        }

        LOG.info("validateFileNameByConfig,query,data,total,end,total,cost:{}ms.",System.currentTimeMillis() - startTimeQueryDataTime);
        LOG.info("validateFileNameByConfig,end,size={},cost={}",fileImportPreviewResultBo.getFileNameList().size(),System.currentTimeMillis() - startT);


        return  fileImportPreviewResultBo;
    }

    /**
     * Runs the checks that need only the file name and metadata, giving each file its result
     * entry. A file missing from the archive is failed and marked not existing. A name that cannot
     * be split into key values fails, and so does a file whose special identifier names no
     * sub-scene. Format and size failures do not stop processing, so a file can collect several
     * messages and still get its values and scene recorded. A second pass counts files sharing a
     * validate name within each scene.
     */
    private void validateAndBuildValueInfoByFileNameList(List<FileImportFileFieldInfoBo.FileInfo> fileInfoList,
                                                         FileImportPreviewResultBo fileImportPreviewResultBo) {
        FileImportConfigBo fileImportConfigBo = fileImportPreviewResultBo.getFileImportConfigBo();
        //key字段Set
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        LinkedHashSet<String> keyFieldFullSet = keyFieldSet.stream().map(FileImportFieldBo::getFullFiledNumber).collect(Collectors.toCollection(LinkedHashSet::new));
        //获取各个场景使用汇总 后续批量处理
        Map<String, FileImportSubSceneBo> subSceneMap = FileImportSubSceneBo.buildSubMapBySpecialIde(fileImportConfigBo.getFileImportSubSceneList());
        Map<String, FileImportSubSceneBo> fileNameSceneMap = fileImportPreviewResultBo.getFileNameAndSceneMap();

        // Files grouped by their sub-scene for the same-name count below.
        Map<FileImportSubSceneBo, List<FileImportFileFieldInfoBo.FileInfo>> fileNameFieldMap = new HashMap<>(subSceneMap.size());

        //处理分割符
        String fileImportFileComma = FileImportCommonService.getInstance().getFileImportFileComma();
        //遍历文件名 处理key字段 同时校验文件格式大小
        fileInfoList.forEach(fileInfo->{

            FileImportSingleFilePreviewResultBo resultInfo =
                    fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            //文件如果都不存在 直接不处理
            if (!fileInfo.getExistInZip()){
                resultInfo.buildFailMsg(FileImportTipsEnum.FILE_NOT_EXIST_ERROR.getInfo());
                resultInfo.setFileExistStatus(FileImportPreviewStatusEnum.FAIL.getStatus());
                return;
            }

            // The configured separator splits the name into a value per key field; the map is also
            // read for "spacialIde" and "validate_name" further on. Null means the name does not
            // fit the key layout.
            Map<String, String> valueMap = FileImportFileNameUtils.buildMapByKey(fileInfo.getFileName(), keyFieldFullSet, fileImportFileComma);
            if (valueMap == null){
                resultInfo.buildFailMsg(FileImportTipsEnum.FILE_NAME_ERROR.getInfo());
                return;
            }

            String spacialIde = valueMap.get("spacialIde");
            FileImportSubSceneBo fileImportSubSceneBo = subSceneMap.get(spacialIde);
            if (fileImportSubSceneBo == null){
                resultInfo.buildFailMsg(FileImportTipsEnum.HAS_NO_SUB_SCENE.getInfo());
                return;
            }

            //校验文件格式
            Set<String> supportFormatSet = fileImportSubSceneBo.getFormatSet();
            //所有文件格式都取小写进行判断
            String format = fileInfo.getFormat().toLowerCase();
            // An empty supported-format set allows any format. The file's format is lower-cased
            // before the lookup, so configured formats must be lower case to match.
            if (CollectionUtils.isNotEmpty(supportFormatSet) && !supportFormatSet.contains(format)){
                resultInfo.buildFailMsg(MessageFormat.format(FileImportTipsEnum.UN_SUPPORT_FORMAT.getInfo(), Joiner.on(",").join(supportFormatSet)));
            }

            //校验文件大小
            int supportSize = fileImportSubSceneBo.getSize();
            long size = fileInfo.getSize();

            // The size limit is configured in megabytes and compared in bytes; a zero on either
            // side turns the check off. Example: a limit of 5 allows 5 × 1024 × 1024 = 5,242,880
            // bytes, so a 6,000,000-byte file fails.
            if (size != 0 && supportSize != 0 && size > supportSize * 1024 * 1024){
                resultInfo.buildFailMsg(MessageFormat.format(FileImportTipsEnum.TOO_LARGE.getInfo(), supportSize));
            }


            //验证同名冗余数量

            String buildLongKey = fileImportPreviewResultBo.buildKey(fileInfo.getZipName(), fileInfo.getFileName());
            // Each file gets its own copy of the scene in the shared map. buildAndValidateFileInfo
            // later matches files to scenes by sub-scene id, not by identity, so the copies still
            // match.
            fileNameSceneMap.put(buildLongKey, SerializationUtils.clone(fileImportSubSceneBo));
            resultInfo.setKeyFiledValue(valueMap);

            //收集同场景下同名文件数量 方便后续校验
            List<FileImportFileFieldInfoBo.FileInfo> sceneFieldList = fileNameFieldMap.getOrDefault(fileImportSubSceneBo, new ArrayList<>(10));
            sceneFieldList.add(fileInfo);
            fileNameFieldMap.put(fileImportSubSceneBo,sceneFieldList);
        });


        //处理检查同名文件 冗余数量问题
        fileNameFieldMap.forEach((scene,sceneFieldList)->{
            if (CollectionUtils.isEmpty(sceneFieldList)){
                return;
            }

            //同一场景冗余数量
            Map<String, List<FileImportFileFieldInfoBo.FileInfo>> validateNameFieldMap = sceneFieldList.stream().collect(Collectors.groupingBy(sceneField -> {
                FileImportSingleFilePreviewResultBo resultInfo = fileImportPreviewResultBo.getValidateResultByKey(sceneField.getZipName(), sceneField.getFileName());
                Map<String, String> keyFieldValueMap = resultInfo.getKeyFiledValue();

                return keyFieldValueMap.get("validate_name");
            }));


            // Every file in a group records the group size, and if the group is larger than the
            // scene's allowed number all its files fail. Example: a limit of 2 and three files
            // with the same validate name fail all three.
            int supportNum = scene.getNum();

            validateNameFieldMap.forEach((validateName,fieldList)->{

                fieldList.forEach(field->{
                    FileImportSingleFilePreviewResultBo resultInfo = fileImportPreviewResultBo.getValidateResultByKey(field.getZipName(), field.getFileName());
                    resultInfo.setSameSize(fieldList.size());
                    if (supportNum < fieldList.size()){
                        resultInfo.buildFailMsg(FileImportTipsEnum.TOO_MANY.getInfo());
                    }
                });
            });

        });

    }


    /**
     * Migration path. For each configuration it builds file infos from the migration rows of its
     * main entity, runs the same validation as an upload preview and writes the outcome onto those
     * rows. A configuration with no usable rows is left out of the returned map, which is keyed by
     * main entity number. Failure messages are added to validFailSbMap by row id. The group map
     * must hold a row list for every configuration's main entity.
     */
    @Override
    public Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(Map<String, List<DynamicObject>> entityMigrationGroupMap, Map<Long, DynamicObject> subConfVsMigrationDynMap, List<FileImportConfigBo> fileImportConfigBoList, Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {

        Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap = new HashMap<>(16);
        for(FileImportConfigBo fileImportConfigBo: fileImportConfigBoList) {
            String mainEntityNumber = fileImportConfigBo.getMainEntityNumber();
            List<DynamicObject> migrationEntityDataDynList = entityMigrationGroupMap.get(mainEntityNumber);

            List<FileImportFileFieldInfoBo.FileInfo> allChildFileInfoList = new ArrayList<>(10);
            // Maps sub-scene id to BO; the first entry wins on duplicate ids.
            Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
            //构建文件信息 收集一个总的key字段
            for (DynamicObject migrationDataDyn : migrationEntityDataDynList) {
                // A row is used only when its sub-scene configuration id appears in
                // subConfVsMigrationDynMap; the value found is only tested for presence.
                DynamicObject migrationFileDyn = subConfVsMigrationDynMap.get(migrationDataDyn.getLong("subsceneconf.id"));
                if (migrationFileDyn == null){
                    continue;
                }
                //构建文件信息
                FileImportFileFieldInfoBo.FileInfo fileInfo = FileImportCommonUtils.buildFileInfo(fileImportConfigBo, migrationDataDyn, subSceneBoMap.get(migrationDataDyn.getLong("subsceneconf.id")));
                if (fileInfo == null){
                    continue;
                }
                allChildFileInfoList.add(fileInfo);
            }

            //校验校验文件 构造 FileImportPreviewResultBo 为后续公共处理提起预埋好数据
            FileImportPreviewResultBo fileImportPreviewResultBo = validMigrationFileDyn(fileImportConfigBo, allChildFileInfoList);
            if (fileImportPreviewResultBo == null){
                LOG.info("migrationFileImportTaskProcessing,fileImportPreviewResultBo,is,null,allChildFileInfoList,size={}",allChildFileInfoList.size());
                continue;
            }

            //将校验结果转化为迁移表数据
            buildMigrationDynInfo(migrationEntityDataDynList,fileImportPreviewResultBo,validFailSbMap);
            fileImportPreviewResultBoMap.put(mainEntityNumber,fileImportPreviewResultBo);
        }

        return fileImportPreviewResultBoMap;
    }


    //查询所有实体业务数据
    private Map<String, DynamicObject[]> queryDataBySubSceneInfo(FileImportSubSceneBo subScene, Map<String, List<String>> conditionMap, Map<String, List<String>> queryFieldListMap) {
        // Returns null when there is no scene or no condition values.
        if (subScene == null || conditionMap.isEmpty()){
            return null;
        }

        //将树形关系转化为列表信息 方便数据查询
        List<FileImportConfigEntityRelTreeBo> relBoList = FileImportConfigEntityRelTreeBo.buildEntityRelList(subScene.getRelTreeBo());
        // Null when the relation chain yields no entities to query.
        if (CollectionUtils.isEmpty(relBoList) || conditionMap.isEmpty()){
            return null;
        }

        //实体对应查询数据Map
        Map<String, DynamicObject[]> dataMap = new HashMap<>(16);
        LOG.info("validateFileNameByConfig,queryDataBySubSceneInfo,start,subSceneName:{},subSceneNumber{}",
                subScene.getSubSceneName(),subScene.getSpecialIde());
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(subScene.getEntityNumber());
        // A non-empty entry name means the scene's file field sits inside an entry. Entity data is
        // then queried flattened, and parent conditions read entry values directly from each
        // flattened row.
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(subScene.getFieldInfo().getFiledNumber(), mainEntityType);

        // Held in an AtomicBoolean because it is passed on to helper methods; it is set once and
        // not changed afterwards.
        AtomicBoolean isFlattenEntryData = new AtomicBoolean(false);
        if (StringUtils.isNotEmpty(fieldEntryName)){
            isFlattenEntryData.set(true);
        }
        //按照树结构顺序 从上到下扒开枝叶
        relBoList.forEach(relTreeBo->{
            //获取实体
            String entityNumber = relTreeBo.getEntityNumber();
            // Entities with no collected query fields are skipped and get no entry in dataMap, so
            // a child of such an entity later gets a condition that matches nothing.
            List<String> queryFieldList = queryFieldListMap.get(entityNumber);
            LOG.info("validateFileNameByConfig queryDataBySubSceneInfo queryData start entityNumber:{}",entityNumber);
            if (CollectionUtils.isEmpty(queryFieldList)){
                return;
            }


            //条件过滤
            QFilter qfilter = new QFilter("1","=",1);
            // The filter starts as 1 = 1 so conditions can be chained with and. Each condition key
            // is a full field number, applied as field IN the collected values only when its
            // entity is the one queried now and it has values.
            conditionMap.forEach((fieldKey,valueList)->{
                FileImportFieldBo fileImportFieldBo = new FileImportFieldBo(fieldKey);
                //只和本实体绑定的字段进行条件过滤
                if (StringUtils.equals(entityNumber, fileImportFieldBo.getEntityNumber()) && CollectionUtils.isNotEmpty(valueList)){
                    qfilter.and(fileImportFieldBo.getFiledNumber(),"in", valueList);
                }
            });

            //如果当前数据是多版本数据 则取当前有效版本
            if (MetadataUtils.hisEntity(entityNumber)){
                // Versioned entities are limited to rows with iscurrentversion 1 and datastatus 1.
                QFilter currentQf = new QFilter("iscurrentversion","=","1");
                qfilter.and(currentQf).and(new QFilter("datastatus","=","1"));
            }

            FileImportConfigEntityRelTreeBo parent = relTreeBo.getParent();
            // Parent rows are read from dataMap, so this relies on the flattened list putting each
            // parent before its children.
            if (parent != null){
                buildParentConditionFilter(dataMap, relTreeBo, qfilter, parent,isFlattenEntryData);


            }




            // The list is the shared one from queryFieldListMap, so id may be added again for each
            // scene; the select list is built from a set, which drops the repeats.
            queryFieldList.add("id");
            DynamicObject[] dataDynArr = queryEntityBizData(entityNumber, fieldEntryName, queryFieldList, qfilter, isFlattenEntryData);

            // Empty results are not stored, so children of this entity get a condition that
            // matches nothing.
            if (!ObjectUtils.isEmpty(dataDynArr)){
                LOG.info("validateFileNameByConfig,queryDataBySubSceneInfo,queryData,end.entityNumber:{} size:{}",entityNumber,dataDynArr.length);
                dataMap.put(entityNumber,dataDynArr);
            }
        });

        LOG.info("validateFileNameByConfig,queryDataBySubSceneInfo,queryData,end,subSceneName:{} subSceneNumber{}",
                subScene.getSubSceneName(),subScene.getSpecialIde());

        return dataMap;

    }

    /**
     * In flatten mode, keeps fields without a dot and dotted fields that begin with the entry
     * name; other dotted fields are dropped. Example: entry "e" with ["id", "e.f", "org.name"]
     * gives {id, e.f}. Outside flatten mode the set is empty.
     */
    private Set<String> getEntryRelFieldKeySet(String fieldEntryName,AtomicBoolean isFlattenEntryData,List<String> queryFieldList){
        Set<String> queryFieldSet = Sets.newHashSetWithExpectedSize(queryFieldList.size());
        if (isFlattenEntryData.get()){
            for (String queryField : queryFieldList) {
                int idx = queryField.indexOf(".");
                if (idx >0 && queryField.startsWith(fieldEntryName)){
                    queryFieldSet.add(queryField);
                }
                if (idx < 0){
                    queryFieldSet.add(queryField);
                }
            }
        }

        return queryFieldSet;
    }
    /**
     * Without flattening, all collected fields are selected through query. With flattening, only
     * the fields kept by getEntryRelFieldKeySet go to queryOriginalArray. Either way the select
     * list is built from a set, so duplicates are removed.
     */
    private DynamicObject[] queryEntityBizData(String entityNumber, String fieldEntryName,List<String> queryFieldList,QFilter qfilter,AtomicBoolean isFlattenEntryData){
        Set<String> selectPropertiesSet = new HashSet<>(queryFieldList);

        LOG.info("validateFileNameByConfig.queryEntityBizData,entityNumber:{},queryFieldList{},qFilter{}", entityNumber, selectPropertiesSet,
                qfilter);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);

        DynamicObject[] dataDynArr;
        if (!isFlattenEntryData.get()){

            dataDynArr =entityService.query(Joiner.on(",").join(selectPropertiesSet),new QFilter[]{qfilter});
        }else{
            //如果是查询平铺单据体字段的值 需要将只针对字段级别的字段数据传入
            Set<String> entryRelFieldKeySet = getEntryRelFieldKeySet(fieldEntryName, isFlattenEntryData, queryFieldList);
            //如果是平铺源数据的情况下使用 queryOriginalArray 去查询
            dataDynArr =entityService.queryOriginalArray(Joiner.on(",").join(entryRelFieldKeySet),new QFilter[]{qfilter});
        }


        return dataDynArr;
    }
    /**
     * Restricts a child query to rows linked to already-loaded parent rows: the child's join field
     * must be IN the parent's relation values. When the parent's relation field is not in an
     * entry, the value is read from each parent row. Inside an entry, flattened rows give the
     * value directly; otherwise every entry row of every parent contributes, with duplicates
     * removed. Example: parent values 10, 11 and 10 give child field IN {10, 11}. With no parent
     * rows, 1 != 1 is added so the child query returns nothing.
     */
    private void buildParentConditionFilter(Map<String, DynamicObject[]> dataMap, FileImportConfigEntityRelTreeBo relTreeBo, QFilter qfilter, FileImportConfigEntityRelTreeBo parent,AtomicBoolean isFlattenEntryData) {
        DynamicObject[] parentDataArr = dataMap.get(parent.getEntityNumber());
        if (HDTCArrayUtils.isNotEmpty(parentDataArr)){
            //条件过滤
            String relFieldNumber =relTreeBo.getRelFieldNumber();

            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(parent.getEntityNumber());
            // The entry name is resolved against the parent entity, since the relation field
            // belongs to the parent.
            String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(relTreeBo.getRelFieldNumber(), mainEntityType);
            if (StringUtils.isEmpty(fieldEntryName)){
                List<Object> parentConditionList = Arrays.stream(parentDataArr).map(data -> data.get(relTreeBo.getRelFieldNumber())).collect(Collectors.toList());
                qfilter.and(relTreeBo.getFieldNumber(),"in",parentConditionList);
            }else{
                List<Object> parentConditionList = new ArrayList<>(10);

                //场景字段是单据体的情况 同时上级实体 与关系map key为单据体的情况 相关处理特殊
                String fieldNumber = EntityFieldDealUtils.getFieldNumber(relFieldNumber, mainEntityType);

                for (DynamicObject dyn : parentDataArr) {
                    if (isFlattenEntryData.get()){
                        parentConditionList.add(dyn.get(relFieldNumber));
                    }else{
                        DynamicObjectCollection entryDynCol = dyn.getDynamicObjectCollection(fieldEntryName);
                        entryDynCol.stream().forEach(entry->{
                            parentConditionList.add(entry.get(fieldNumber));
                        });
                    }
                }

                qfilter.and(relTreeBo.getFieldNumber(),"in",new HashSet<>(parentConditionList));
            }

        }else{
            qfilter.and(new QFilter("1", "!=", 1));
        }
    }
    // 构建查询实体查询字段Map
    private Map<String, List<String>> buildAllQueryFieldMap(FileImportConfigBo fileImportConfigBo, Set<FileImportSubSceneBo> needDealSubSceneSet) {
        Map<String, List<String>> queryFieldListMap = new HashMap<>(16);
        String mainEntityNumber = fileImportConfigBo.getMainEntityNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(mainEntityNumber);

        //子场景字段组装查询
        needDealSubSceneSet.forEach(fileImportSubSceneBo->{
            FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = fileImportSubSceneBo.getRelTreeBo();
            String entityNumber = fileImportConfigEntityRelTreeBo.getEntityNumber();
            List<String> entityQueryFieldList = queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            //如果有上级表信息 则添加关联信息
            FileImportConfigEntityRelTreeBo parentRelTreeBo = fileImportConfigEntityRelTreeBo.getParent();
            if (parentRelTreeBo != null){
                entityQueryFieldList.add(fileImportConfigEntityRelTreeBo.getFieldNumber());

                //判断是否存在主表与单据体之间关联问题
                //根据全类型字段获取其中单据体字段名称 然后将单据体ID字段游入查询 辅助关联
                String entryIdField = getEntryIdFieldByFullFieldNum(MetadataUtils.getMainEntityType(entityNumber), fileImportConfigEntityRelTreeBo.getFieldNumber());
                if (!entityQueryFieldList.contains(entryIdField) && StringUtils.isNotEmpty(entryIdField)){
                    entityQueryFieldList.add(entryIdField);
                }

                List<String> parentEntityQueryFieldList = queryFieldListMap.getOrDefault(parentRelTreeBo.getEntityNumber(), new ArrayList<>(10));
                parentEntityQueryFieldList.add(fileImportConfigEntityRelTreeBo.getRelFieldNumber());

                //判断基础资料里面是否存在单据体字段
                String baseProFieldNumber = getBaseProFieldNumber(mainEntityType, fileImportConfigEntityRelTreeBo.getFieldNumber());
                if (StringUtils.isNotEmpty(baseProFieldNumber) && !entityQueryFieldList.contains(baseProFieldNumber)){
                    entityQueryFieldList.add(baseProFieldNumber);
                }

            }
            queryFieldListMap.put(entityNumber,entityQueryFieldList);
        });

        //key字段组装查询
        fileImportConfigBo.getKeyFieldSet().forEach(keyField->{
            String entityNumber = keyField.getEntityNumber();
            List<String> entityQueryFieldList = queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            entityQueryFieldList.add(keyField.getFiledNumber());
            //判断是否存在主表与单据体之间关联
            String entryIdField = getEntryIdFieldByFullFieldNum(mainEntityType, keyField.getFiledNumber());
            if (!entityQueryFieldList.contains(entryIdField) && StringUtils.isNotEmpty(entryIdField)){
                entityQueryFieldList.add(entryIdField);
            }

            String baseProFieldNumber = getBaseProFieldNumber(mainEntityType, keyField.getFiledNumber());
            if (StringUtils.isNotEmpty(baseProFieldNumber) && !entityQueryFieldList.contains(baseProFieldNumber)){
                entityQueryFieldList.add(baseProFieldNumber);
            }

            queryFieldListMap.put(entityNumber,entityQueryFieldList);
        });

        //展示字段组装查询
        fileImportConfigBo.getShowFieldSet().forEach(fileImportFieldBo -> {
            String entityNumber = fileImportFieldBo.getEntityNumber();
            List<String> entityQueryFieldList = queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            entityQueryFieldList.add(fileImportFieldBo.getFiledNumber());
            String entryIdField = getEntryIdFieldByFullFieldNum(mainEntityType, fileImportFieldBo.getFiledNumber());
            if (!entityQueryFieldList.contains(entryIdField) && StringUtils.isNotEmpty(entryIdField)){
                entityQueryFieldList.add(entryIdField);
            }

            entityQueryFieldList.add(fileImportFieldBo.getFiledNumber());

            String baseProFieldNumber = getBaseProFieldNumber(mainEntityType, fileImportFieldBo.getFiledNumber());
            if (StringUtils.isNotEmpty(baseProFieldNumber) && !entityQueryFieldList.contains(baseProFieldNumber)){
                entityQueryFieldList.add(baseProFieldNumber);
            }

            queryFieldListMap.put(entityNumber,entityQueryFieldList);
        });

        return queryFieldListMap;
    }

    /**
     * Finds the field that must be selected so a nested value can be read. For "x.rest" with a
     * basedata x it returns "x". With an entry x it recurses into the entry type using the
     * entry-relative number from EntityFieldDealUtils.getFieldNumber and prefixes the entry name,
     * or returns null if no basedata is found there. Plain fields and other shapes give null.
     * Example: "org.name" with a basedata org gives "org".
     */
    private String getBaseProFieldNumber(EntityType mainEntityType, String fieldNumber) {
        int index = fieldNumber.indexOf(".");
        if (index > 0){
            String caEntityNumber = fieldNumber.substring(0, index);
            DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
            if (property instanceof EntryProp){
                //获取同名字段
                String entryFieldNumber = EntityFieldDealUtils.getFieldNumber(fieldNumber, (MainEntityType) mainEntityType);
                EntryProp entryProp = (EntryProp) property;
                EntityType entryProType = (EntityType)entryProp.getItemType();
                String entryBaseProFieldNum = getBaseProFieldNumber(entryProType, entryFieldNumber);
                if (StringUtils.isEmpty(entryBaseProFieldNum)){
                    return null;
                }
                return entryProp.getName() + "." + entryBaseProFieldNum;
            }
            if (property instanceof BasedataProp){
                return caEntityNumber;
            }
        }
        return null;
    }
    /**
     * Gives the id field of the entry a field sits in, e.g. "entry.f" gives "entry.id" when entry
     * is an entry property; anything else gives null.
     */
    private String getEntryIdFieldByFullFieldNum(MainEntityType mainEntityType, String fullFieldNum){
        int index = fullFieldNum.indexOf(".");
        if (index > 0){
            String caEntityNumber = fullFieldNum.substring(0, index);
            DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
             if (property instanceof EntryProp){
                 return property.getName() + "." + "id";
             }
        }
        return null;
    }

    //根据查询数据信息后获取的数据 平铺处理数据后 逐个校验文件信息
    private void buildAndValidateFileInfo(FileImportConfigBo fileImportConfigBo, FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo, Map<String, DynamicObject[]> dataMap) {
        // Matches the files of one sub-scene against the queried data. Files are picked by
        // sub-scene id from the file-name-to-scene map, and with no data all of them fail as
        // having no data. Each file must match exactly one candidate record on its key values. The
        // match's fields are then copied into the file's result, and last the attachment counts
        // are checked.
        Map<String, FileImportSubSceneBo> fileNameAndSceneMap = fileImportPreviewResultBo.getFileNameAndSceneMap();

        if (CollectionUtils.isEmpty(fileNameAndSceneMap)){
            return;
        }
        List<String> fileFullNameList = new ArrayList<>(fileNameAndSceneMap.size());
        //过滤出当前场景的文件File_name_set
        fileNameAndSceneMap.forEach((fileName,subScene)->{
            if (subScene.getSubSceneId() == null || fileImportSubSceneBo.getSubSceneId() == null){
                return;
            }

            // Ids are compared as primitive longs because == on two Long objects compares
            // references.
            if (!(subScene.getSubSceneId().longValue() == fileImportSubSceneBo.getSubSceneId().longValue())){
                return;
            }


            fileFullNameList.add(fileName);
        });
        if (CollectionUtils.isEmpty(fileFullNameList)){
            return;
        }

        if (CollectionUtils.isEmpty(dataMap)){
            fileFullNameList.forEach(data->{
                    fileImportPreviewResultBo.getValidateResultByFullName(data).buildFailMsg(FileImportTipsEnum.HAS_NO_DATA.getInfo());}
                    );
            return;
        }

        // Each candidate is a map from full field number to field BO and always contains the
        // record id; null when the scene entity returned no rows.
        List<Map<String, FileImportFieldBo>> allValidDataList = buildDataInfoBySubSceneRelTree(dataMap, fileImportSubSceneBo,
                fileImportConfigBo.getShowFieldSet());

        fileFullNameList.forEach(fileName->{

            FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = fileImportPreviewResultBo.getValidateResultByFullName(fileName);
            Map<String, String> mapValue = fileImportSingleFilePreviewResultBo.getKeyFiledValue();

            AtomicInteger validNum = new AtomicInteger();
            AtomicReference<Map<String, FileImportFieldBo>> finalValidData = new AtomicReference<>();

            //等于0 表示没有数据 需要告知用户是否字段名称错误 大于1表示 有多个
            if (CollectionUtils.isNotEmpty(allValidDataList)){
                allValidDataList.stream().forEach(validData->{

                    boolean validResult = validFieldDataByKeyList(validData, mapValue, fileImportConfigBo, fileImportSubSceneBo);
                    if (validResult){
                        validNum.getAndIncrement();
                        finalValidData.set(validData);
                    }

                });
            }

            //将文件名中的key字段值写入无类型的结果字段
            setImportFieldBoInKeyFieldVal(fileImportSingleFilePreviewResultBo,mapValue);

            //等于0 表示没有数据 需要告知用户是否字段名称错误 大于1表示 有多个
            if (validNum.get() == 0){
                fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.HAS_NO_DATA.getInfo());
                return;
            }
            if (validNum.get() > 1){
                fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.HAS_TOO_MANY_DATA.getInfo());
                return;
            }

            //根据字段信息 将字段值放到文件校验结果里 方面后续高效的校验进行呢
            fileImportSingleFilePreviewResultBo.getFileImportFieldBoList().addAll(new ArrayList<>(finalValidData.get().values()));
        });
        long validEntityDataTime = System.currentTimeMillis();
        LOG.info("validateFileNameByConfig,buildAndValidateFileInfo,cost={}ms.",System.currentTimeMillis() - validEntityDataTime);

        //校验数据附件个数逻辑
        validEntityDataIdFileNum(fileImportSubSceneBo,fileImportPreviewResultBo,fileFullNameList);
        LOG.info("validateFileNameByConfig,validEntityDataIdFileNum,cost=:{}ms.",System.currentTimeMillis() - validEntityDataTime);

    }

    /**
     * Only BOs without a data type are filled, and only with a non-empty value from the file name,
     * so typed fields keep the record values.
     */
    private void setImportFieldBoInKeyFieldVal(FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo,Map<String, String> mapValue) {
        for (FileImportFieldBo importFieldBo : fileImportSingleFilePreviewResultBo.getFileImportFieldBoList()) {
            //类型不为null 说明为基础属性 不是单据
            if (importFieldBo.getDataType() != null ){
                continue;
            }

            String fieldValue = mapValue.get(importFieldBo.getFullFiledNumber());
            //将文件名中key数据筛出 保存结果里 在文件名为空的情况可能在文件名的key字段值中不存在
            if(StringUtils.isEmpty(fieldValue)){
                continue;
            }
            importFieldBo.setValue(fieldValue);
        }
    }

    //根据文件名非单据体字段 校验ID不同 文件数量大于数据配置的文件数量
    private void validEntityDataIdFileNum(FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo, List<String> fileFullNameList) {
        // A scene number of zero or an empty file list skips the count check.
        if (CollectionUtils.isEmpty(fileFullNameList) || fileImportSubSceneBo.getNum() == 0){
            return;
        }
        FileImportFieldBo fieldInfo = fileImportSubSceneBo.getFieldInfo();

        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo();
        fileImportFileFieldInfoBo.setEntityNumber(fieldInfo.getEntityNumber());
        fileImportFileFieldInfoBo.setFiledNumber(fieldInfo.getFiledNumber());

        // Ids of matched records, used to load the files they already hold.
        Set<Long> dataPkIdSet = new HashSet<>(16);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(fieldInfo.getEntityNumber());
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileImportFileFieldInfoBo.getFiledNumber(), mainEntityType);
        Map<String,Set<String>> entryIdKeyVsValueSetMap = new HashMap<>(16);
        // Number of the entry id field BO that matching stores when the scene field is in an
        // entry.
        String entryIdFieldNumber = fieldEntryName + "." + "id";


        Map<String,List<String>> dataIdVsFileNameMap = new HashMap<>(16);
        // the files' own names, the names the records' stored files carry, by result key
        Map<String, String> sourceFileNameMap = new HashMap<>(16);
        fileImportPreviewResultBo.getFileNameList().forEach(fileInfo -> sourceFileNameMap.put(
                fileImportPreviewResultBo.buildKey(fileInfo.getZipName(), fileInfo.getFileName()), fileInfo.getSourceFileName()));

        for (String fullFileName : fileFullNameList) {
            Map<String, FileImportSingleFilePreviewResultBo> validateResultMap = fileImportPreviewResultBo.getValidateResultMap();
            FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.get(fullFileName);

            // Files that already failed are left out, so only matched files, which carry an id
            // field, reach getFileImportFieldPkIdBo.
            if (StringUtils.equals(fileImportSingleFilePreviewResultBo.getPreviewStatus(),FileImportPreviewStatusEnum.FAIL.getStatus())){
                continue;
            }
            FileImportFieldBo idFileImportFieldBo = getFileImportFieldPkIdBo(fileImportSingleFilePreviewResultBo);
            String dataPkId = idFileImportFieldBo.getValue();
            dataPkIdSet.add(Long.parseLong(dataPkId));


            // Entry ids are passed to the business query together with the record ids.
            FileImportFieldBo fileImportFieldEntryIdBo = getFileImportFieldEntryIdBo(fileImportSingleFilePreviewResultBo, entryIdFieldNumber);
            if (fileImportFieldEntryIdBo != null){
                //组装查询后续数据的查询参数
                entryIdKeyVsValueSetMap.putIfAbsent(entryIdFieldNumber, new HashSet<>(16));
                entryIdKeyVsValueSetMap.get(entryIdFieldNumber).add(fileImportFieldEntryIdBo.getValue());
            }

            //需要收集数据ID对应的文件名 方便比对文件数量
            String dataIdKey = fileImportFieldEntryIdBo != null && StringUtils.isNotEmpty(fieldEntryName) ? dataPkId + fileImportFieldEntryIdBo.getValue() : dataPkId;
            dataIdVsFileNameMap.putIfAbsent(dataIdKey,new ArrayList<>(10));
            dataIdVsFileNameMap.get(dataIdKey).add(sourceFileNameMap.get(fullFileName));

        }
        //查询实体数据文件信息
        Map<String, List<String>> bizIdVsFileNameMap = queryBizDataFileInfo(fileImportSubSceneBo, fileImportFileFieldInfoBo, dataPkIdSet,entryIdKeyVsValueSetMap);
        //验证文件个数
        compareFileCount(fileImportSubSceneBo,fileImportPreviewResultBo,fileFullNameList,mergeMaps(dataIdVsFileNameMap,bizIdVsFileNameMap));

    }

    /***
     * 合并两个Map 相同key的List合并
     * @param map1
     * @param map2
     * @return
     */
    private  Map<String, List<String>> mergeMaps(Map<String, List<String>> map1,
                                                     Map<String, List<String>> map2) {
        if (ObjectUtils.isEmpty(map2)){
            return map1;
        }

        // 创建结果Map的副本
        Map<String, List<String>> result = new HashMap<>(map1);

        // 使用forEach遍历Map2
        map2.forEach((key, value) -> {
            // 如果结果中存在相同的K，合并List
            result.merge(key,
                    new ArrayList<>(value), // 创建Map2 List的拷贝
                    (list1, list2) -> {
                        list1.addAll(list2);
                        return list1;
                    });
        });

        return result;
    }

    private Map<String, List<String>> queryBizDataFileInfo(FileImportSubSceneBo fileImportSubSceneBo,
                                                           FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
                                                           Set<Long> dataPkIdSet,
                                                           Map<String,Set<String>> entryIdKeyVsValueSetMap) {
        Map<String, List<String>> dataPkIdVsFileNameList = new HashMap<>(16);
        // No record ids means nothing to look up, so an empty map is returned.
        if (ObjectUtils.isEmpty(dataPkIdSet) || fileImportFileFieldInfoBo == null){
            return dataPkIdVsFileNameList;
        }

        String fieldType = fileImportSubSceneBo.getFieldType();
        // The service that reads file names is chosen by the scene's field type.
        IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory.getServiceByType(FileFieldTypeEnum.getBizModelTypeByLevel(fieldType));


        LOG.info("FileImportConfigDomainServiceImpl.queryBizDataFileInfo,is,start,getSubSceneName={},getFiledNumber={},dataPkIdSet.size={}",
                fileImportSubSceneBo.getSubSceneName(), fileImportFileFieldInfoBo.getFiledNumber(), dataPkIdSet.size());
        long startTime = System.currentTimeMillis();

        //走过service查询出去的实体 要根据单据上某些值做处理 所以查询的字段数量等参数需要放出来
        dataPkIdSet.iterator();
        // id is always selected so results can be tied back to records.
        Set<String> selectPropertiesSet = new HashSet<>(16);
        selectPropertiesSet.add("id");

        // For attachment panels only id is selected; other types also select the file field
        // itself.
        if(!StringUtils.equals(fileImportSubSceneBo.getFieldType(), FileFieldTypeEnum.ATTACHMENT_PANEL.getType())) {
            selectPropertiesSet.add(fileImportFileFieldInfoBo.getFiledNumber());
        }

        //分批次查询数据 (可能一次性查询有上万数据)
        int batchSize = FileImportCommonService.getInstance().getFileImportBatchSize();

        //查询数据分页处理 防止一次性查询数据过多报错
        List<Long> bizDataBoIdList = new ArrayList<>(dataPkIdSet);
        // The page count is the ceiling of ids over batch size. Example: 2,500 ids with a batch
        // size of 1,000 give three pages: [0, 1000), [1000, 2000) and [2000, 2500).
        for(int i = 0, totalPages = (dataPkIdSet.size() + batchSize - 1) / batchSize;i<totalPages;i++){
            long batchSizeStartTime = System.currentTimeMillis();
            int fromIndex = i * batchSize;
            // The last page ends at the list size, so it may be shorter than a full batch.
            int toIndex = Math.min(fromIndex + batchSize, bizDataBoIdList.size());
            Set<Long> bizBoIdSet = new HashSet<>(bizDataBoIdList.subList(fromIndex, toIndex));

            DynamicObject[] bizDataDynArr = fileImportService.getBizDataDynArr(fileImportFileFieldInfoBo.getEntityNumber(), selectPropertiesSet,
                    bizBoIdSet,entryIdKeyVsValueSetMap);
            // The results of all batches go into one map; putAll replaces a key that an earlier
            // batch already returned.
            dataPkIdVsFileNameList.putAll(fileFieldDealService.queryFileList(fileImportFileFieldInfoBo, bizDataDynArr));
            LOG.info("queryBizDataFileInfo,bizBoIdSet.size={},cost={}ms", bizBoIdSet.size(), System.currentTimeMillis() - batchSizeStartTime);
        }
        LOG.info("FileImportConfigDomainServiceImpl.queryBizDataFileInfo,is,end,dataPkIdSet.size={},cost={}ms", dataPkIdSet.size(),System.currentTimeMillis() - startTime);
        return dataPkIdVsFileNameList;
    }

    /**
     * First BO numbered id. Optional.get throws when there is none, so this may only be called for
     * results that matched a record.
     */
    private FileImportFieldBo getFileImportFieldPkIdBo(FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo){
        Optional<FileImportFieldBo> optionalFileImportFieldBo = fileImportSingleFilePreviewResultBo.getFileImportFieldBoList().stream().filter(fileImportFieldBo ->
                StringUtils.equals(fileImportFieldBo.getFiledNumber(), "id")).findFirst();
        return optionalFileImportFieldBo.get();
    }
    private FileImportFieldBo getFileImportFieldEntryIdBo(FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo,
                                                          String entryFieldNumber){
        // Null when no entry id number is given or no BO carries it.
        if (StringUtils.isEmpty(entryFieldNumber)){
            return null;
        }
        Optional<FileImportFieldBo> optionalFileImportFieldBo = fileImportSingleFilePreviewResultBo.getFileImportFieldBoList().stream().filter(fileImportFieldBo ->
                StringUtils.equals(fileImportFieldBo.getFiledNumber(), entryFieldNumber)).findFirst();
        return optionalFileImportFieldBo.orElse(null);
    }

    /***
     * 比较附件数量
     * @param fileImportSubSceneBo
     * @param fileImportPreviewResultBo
     * @param fileFullNameList
     * @param bizIdVsFileNameList
     */
    private void compareFileCount(FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo, List<String> fileFullNameList, Map<String, List<String>> bizIdVsFileNameList) {

        // Applies the count rules to each file that has not failed; the lookup key is the record
        // id, followed directly by the entry id when the scene field is in an entry. The first
        // rule that applies sets the message. A single-file scene without single update fails on
        // more than one file. A scene without single update or same-name support fails on a
        // repeated name. A scene without single update fails when the total exceeds the allowed
        // number. Scenes with single update never fail here.
        int fileNum = fileImportSubSceneBo.getNum();
        if (ObjectUtils.isEmpty(bizIdVsFileNameList)){
            return;
        }

        String filedNumber = fileImportSubSceneBo.getFieldInfo().getFiledNumber();
        String entityNumber = fileImportSubSceneBo.getEntityNumber();
        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(filedNumber, MetadataUtils.getMainEntityType(entityNumber));
        for (String fullFileName : fileFullNameList) {

            FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo =
                    fileImportPreviewResultBo.getValidateResultMap().get(fullFileName);

            //有前置错误 不在验证
            if (StringUtils.equals(fileImportSingleFilePreviewResultBo.getFileExistStatus(),FileImportPreviewStatusEnum.FAIL.getStatus()) ||
            StringUtils.equals(fileImportSingleFilePreviewResultBo.getPreviewStatus(),FileImportPreviewStatusEnum.FAIL.getStatus())
            ){
                continue;
            }
            //找到BizDataId
            FileImportFieldBo fileImportFieldBo = getFileImportFieldPkIdBo(fileImportSingleFilePreviewResultBo);
            String bizPkId = fileImportFieldBo.getValue();

            //如果字段为单据体字段 将单据体ID同样值拼接入bizPkId key
            if (StringUtils.isNotEmpty(fieldEntryName)){
                FileImportFieldBo fileImportFieldEntryIdBo = getFileImportFieldEntryIdBo(fileImportSingleFilePreviewResultBo, fieldEntryName + "." + "id");
                if (fileImportFieldEntryIdBo != null){
                    // The two ids are joined without a separator, e.g. record 100 and entry row
                    // 200 give "100200", so the file lists must be keyed the same way to be found.
                    bizPkId += fileImportFieldEntryIdBo.getValue();
                }
            }
            // Records without stored or incoming names under this key are skipped.
            List<String> fileNameList = bizIdVsFileNameList.get(bizPkId);
            if (CollectionUtils.isEmpty(fileNameList)){
                continue;
            }
            // Computed before the rules, although only the second rule reads it.
            boolean hadRepeatFileName = isHadRepeatFileName(fileNameList);

            //1、如果当前场景为单实体非允许更新 如果同名数量大于1个直接 返回错误文件数量超过上限
            if (fileImportSubSceneBo.getNum() == 1 && !fileImportSubSceneBo.isSingleUpdate() && fileNameList.size() > 1){
                fileImportPreviewResultBo.getValidateResultByFullName(fullFileName).buildFailMsg(FileImportTipsEnum.REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE.getInfo());
                //非允许更新 不允许重名且存在同名文件
                continue;
            }else if (!fileImportSubSceneBo.isSingleUpdate() && !fileImportSubSceneBo.isSupportSame() && hadRepeatFileName){
                fileImportPreviewResultBo.getValidateResultByFullName(fullFileName).buildFailMsg(FileImportTipsEnum.FILE_NOT_ALLOW_REPEAT_NAME.getInfo());
                continue;
            }
            else if (!fileImportSubSceneBo.isSingleUpdate() && fileNameList.size() > fileNum){
                fileImportPreviewResultBo.getValidateResultByFullName(fullFileName).buildFailMsg(MessageFormat.format(
                        FileImportTipsEnum.REPEAT_FILE_SIZE_UPPER_LIMIT.getInfo(),fileNum));
                continue;
            }
        }

    }

    /**
     * Groups names by exact, case-sensitive text and returns true as soon as one name occurs
     * twice. Example: [a.pdf, b.pdf, a.pdf] gives true.
     */
    private boolean isHadRepeatFileName(List<String> fileNameList) {

        Map<String, List<String>> fileNameGroupMap = fileNameList.stream().collect(Collectors.groupingBy(fileName-> fileName));

        boolean isHadRepeatFileName = false;
        for (Map.Entry<String, List<String>> fileEntry : fileNameGroupMap.entrySet()) {
            List<String> fileNameGroupList = fileEntry.getValue();
            if (CollectionUtils.isEmpty(fileNameGroupList)){
                continue;
            }
            if (fileNameGroupList.size() > 1){
                return true;
            }
        }
        return isHadRepeatFileName;
    }

    //根据场景上树形关系将数据完善 然后每条数据根据Showfield表单字段信息组装 取到第一条数据
    private List<Map<String, FileImportFieldBo>> buildDataInfoBySubSceneRelTree(Map<String, DynamicObject[]> dataMap,
                                                                                FileImportSubSceneBo fileImportSubSceneBo,
                                                                                LinkedHashSet<FileImportFieldBo> showFieldList) {
        // Builds one candidate map per row of the scene entity, each starting with the row id. A
        // show field on the scene entity takes its value from the same row. When the scene entity
        // is the root, other entities' show fields take values from their loaded rows. Otherwise
        // the value is found by walking the relation chain through the dataInfo index. Returns
        // null when the scene entity has no rows.
        List<Map<String,FileImportFieldBo>> allShowFiledDataList = new ArrayList<>(10);
        FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = fileImportSubSceneBo.getRelTreeBo();
        String entityNumber = fileImportConfigEntityRelTreeBo.getEntityNumber();
        DynamicObject[] dataArr = dataMap.get(entityNumber);
        if (HDTCArrayUtils.isEmpty(dataArr)){
            return null;
        }

        //递归遍历所有层级的关系 组装后续遍历取值的关系属性
        Map<String,List<DynamicObject>> dataInfo = new HashMap<>(16);
        // Index of rows by entity and join value, built once before the rows are walked.
        buildDataInfoByDataKey(dataMap, fileImportConfigEntityRelTreeBo, dataInfo,null);

        String filedNumber = fileImportSubSceneBo.getFieldInfo().getFiledNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Non-empty when the scene's file field is in an entry; show fields in a different entry
        // are then left out.
        String subSceneFieldEntryName = EntityFieldDealUtils.getFieldEntryName(filedNumber, mainEntityType);



        Arrays.stream(dataArr).forEach(data->{
            Map<String, FileImportFieldBo> fieldBoDataMap = new HashMap<>(showFieldList.size());
            //作为条件值进行匹配；先将主键ID放入map中 保持唯一性
            FileImportFieldBo fileImportFieldBo = new FileImportFieldBo(entityNumber,"id");
            fileImportFieldBo.setValue(data.getString("id"));
            fieldBoDataMap.put(fileImportFieldBo.getFullFiledNumber(),fileImportFieldBo);

            showFieldList.forEach(showField->{
                FileImportFieldBo showFileImportFieldBo = new FileImportFieldBo(showField.getEntityNumber(), showField.getFiledNumber());
                // A fresh BO per candidate keeps the values of different records apart; only
                // entity, field number and type are copied from the show field.
                showFileImportFieldBo.setDataType(showField.getDataType());
                // 如果实体一样 则直接赋值
                if (StringUtils.equals(entityNumber,showField.getEntityNumber())){
                    String showFieldEntryName = EntityFieldDealUtils.getFieldEntryName(showField.getFiledNumber(), mainEntityType);
                    //如果两表中一张表存在单据体字段 另一张表不存在 当前字段不在展示 另外一张表存在的字段的单据体字段 默认取第一条数据
                    //数据采取当前字段名 获取具体的数据 不需要在下面直接获取字段数据 (其余关系数据取字段值的时候用字段值 因为逻辑上只要关联出一条数据)
                    if (!isBuildShowFieldValue(subSceneFieldEntryName, showFieldEntryName)){
                        return;
                    }
                    buildShowFieldBoValue(subSceneFieldEntryName, data, showField, showFileImportFieldBo, showFieldEntryName);

                    //组装单据体ID字段信息 后续查询附件信息需要使用
                    buildShowEntryIdFieldBoInfo(entityNumber,mainEntityType, data, fieldBoDataMap, showFieldEntryName);

                    // Stored under the show field's full number, replacing any earlier value for
                    // it.
                    fieldBoDataMap.put(showField.getFullFiledNumber(),showFileImportFieldBo);
                }else { //否则请求上级数据信息 如果是则存在多条 则不进行下行赋值
                    FileImportConfigEntityRelTreeBo parentRel = fileImportConfigEntityRelTreeBo.getParent();
                    if (parentRel == null){ //如果上级为空 说明为主实体
                        // With a root scene entity, other entities' show values come straight from
                        // their loaded rows.
                        buildMainEntityRelShowFieldBo(dataMap, subSceneFieldEntryName, fieldBoDataMap, showField, showFileImportFieldBo);
                    }else{  //处理非主实体字段展示
                        //判断字段类型是否需要处理
                        MainEntityType showMainEntityType = MetadataUtils.getMainEntityType(showField.getEntityNumber());
                        String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(showField.getFiledNumber(), showMainEntityType);
                        if (!isBuildShowFieldValue(subSceneFieldEntryName, fieldEntryName)){
                            return;
                        }
                        //开始构建树结构数据
                        buildSingleTreeData(fieldBoDataMap,showField,parentRel,fileImportConfigEntityRelTreeBo.getFieldNumber(),data,dataInfo);
                    }
                }
            });
            if (CollectionUtils.isNotEmpty(fieldBoDataMap)){
                allShowFiledDataList.add(fieldBoDataMap);
            }
        });

        return allShowFiledDataList;
    }

    /**
     * Decides by entry placement whether a show field can be paired with the scene field. If both
     * are in entries, they must be the same entry. Neither in an entry, or only the scene field in
     * one, is allowed. A show field in an entry paired with a scene field outside any entry is
     * not.
     */
    private  boolean isBuildShowFieldValue(String subSceneFieldEntryName, String showFieldEntryName) {
        if (StringUtils.isNotEmpty(subSceneFieldEntryName) && StringUtils.isNotEmpty(showFieldEntryName)) {
            return StringUtils.equals(showFieldEntryName,subSceneFieldEntryName);
        }else if ((StringUtils.isEmpty(subSceneFieldEntryName) && StringUtils.isEmpty(showFieldEntryName)) ||
                (StringUtils.isNotEmpty(subSceneFieldEntryName) && StringUtils.isEmpty(showFieldEntryName))){
            return true;
        }
        return false;
    }

    private void buildMainEntityRelShowFieldBo(Map<String, DynamicObject[]> dataMap, String subSceneFieldEntryName, Map<String, FileImportFieldBo> fieldBoDataMap, FileImportFieldBo showField, FileImportFieldBo showFileImportFieldBo) {
        // Every row of the show entity writes into the same BO, so the value of the last row that
        // passes the entry check remains.
        DynamicObject[] showEntityDataArr = dataMap.get(showField.getEntityNumber());
        if (ObjectUtils.isEmpty(showEntityDataArr)){
            return;
        }
        for (DynamicObject showData : showEntityDataArr) {
            MainEntityType showMainEntityType = MetadataUtils.getMainEntityType(showField.getEntityNumber());
            String showFieldEntryName = EntityFieldDealUtils.getFieldEntryName(showField.getFiledNumber(), showMainEntityType);

            if (!isBuildShowFieldValue(subSceneFieldEntryName, showFieldEntryName)){
                continue;
            }

            buildShowFieldBoValue(subSceneFieldEntryName, showData, showField, showFileImportFieldBo, showFieldEntryName);
            buildShowEntryIdFieldBoInfo(showField.getEntityNumber(),showMainEntityType, showData, fieldBoDataMap, showFieldEntryName);

            fieldBoDataMap.put(showField.getFullFiledNumber(),showFileImportFieldBo);
        }

    }

    //组装单据体ID字段信息 后续查询附件信息需要使用
    private void buildShowEntryIdFieldBoInfo(String entityNumber,MainEntityType mainEntityType, DynamicObject data,
                                             Map<String, FileImportFieldBo> fieldBoDataMap, String showFieldEntryName) {
        // The entry id BO is keyed entity.entry.id and added only once, so later rows do not
        // replace its value.
        if (StringUtils.isNotEmpty(showFieldEntryName)){
            //当前单据体字段ID实际名称
            String entryIdFieldFullNumber = entityNumber + "." + showFieldEntryName + "." + "id";

            //如果未存在入一次 如果当前存在可能被覆盖了 丢失原有信息
            if (!fieldBoDataMap.containsKey(entryIdFieldFullNumber)){
                String fieldEntryId = showFieldEntryName +"."+ "id";
                fieldBoDataMap.putIfAbsent(entryIdFieldFullNumber,new FileImportFieldBo(mainEntityType.getName(),fieldEntryId));
                FileImportFieldBo entryIdFieldBo = fieldBoDataMap.get(entryIdFieldFullNumber);
                entryIdFieldBo.setValue(data.getString(fieldEntryId));
            }

        }
    }

    private void buildShowFieldBoValue(String subSceneFieldEntryName, DynamicObject data, FileImportFieldBo showField, FileImportFieldBo showFileImportFieldBo,
                                       String showFieldEntryName) {

        // With the scene field outside any entry, a show field in an entry takes the value of the
        // first entry row, e.g. "entry.f" reads f from row 0. In all other cases the full field
        // number is read from the row itself.
        if (StringUtils.isEmpty(subSceneFieldEntryName)) {
                if (StringUtils.isNotEmpty(showFieldEntryName)) {
                String filedNumber = showField.getFiledNumber();
                int idx = filedNumber.indexOf(".");
                DynamicObjectCollection showDynCol = data.getDynamicObjectCollection(showFieldEntryName);
                    showFileImportFieldBo.setValue(showDynCol.get(0).getString(filedNumber.substring(idx + 1)));
                } else {
                showFileImportFieldBo.setValue(data.getString(showField.getFiledNumber()));
            }
        } else {
            showFileImportFieldBo.setValue(data.getString(showField.getFiledNumber()));
        }

    }

    //构建key value 的形式的关系map
    private void buildDataInfoByDataKey(Map<String, DynamicObject[]> dataMap, FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo,
                                        Map<String, List<DynamicObject>> dataInfo, String dataKey) {
        // Indexes rows for buildSingleTreeData, using the node's parent rows, or the node's own
        // rows at the root. Each row is keyed by the node's entity number, a dot and either the
        // row id on the first call or the row's value of dataKey when the row is of another
        // entity. Rows sharing a key are collected in one list. The method then recurses to the
        // parent, passing this node's relation field as the next dataKey.
        FileImportConfigEntityRelTreeBo parent = fileImportConfigEntityRelTreeBo.getParent();
        DynamicObject[] dataArr = dataMap.get(parent == null ? fileImportConfigEntityRelTreeBo.getEntityNumber() : parent.getEntityNumber());
        if (HDTCArrayUtils.isEmpty(dataArr)){
            return;
        }

        String entityNumber = fileImportConfigEntityRelTreeBo.getEntityNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        Arrays.stream(dataArr).forEach(data->{

            StringBuilder buildKey = new StringBuilder();
            buildKey.append(entityNumber).append(".");
            if (StringUtils.isEmpty(dataKey)){
                buildKey.append(data.getString("id"));
            }else{
                IDataEntityType dataEntityType = data.getDataEntityType();
                String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(dataKey, mainEntityType);
                if (StringUtils.equals(dataEntityType.getName(),entityNumber) && StringUtils.isNotEmpty(fieldEntryName)){
                    if (StringUtils.isNotEmpty(fieldEntryName)){
                        String entryFieldNumber = dataKey.substring(fieldEntryName.length() + 1);
                        DynamicObjectCollection entryDynCol = data.getDynamicObjectCollection(fieldEntryName);

                        StringBuilder entryBuildKey  = new StringBuilder();
                        for (DynamicObject entryDyn : entryDynCol) {
                            entryBuildKey.append(entryDyn.getString(entryFieldNumber)).append(".");
                        }
                        if (entryBuildKey.length() > 0){
                            buildKey.append(entryBuildKey.substring(0,entryBuildKey.length()-1));
                        }
                    }
                }else{
                    buildKey.append(data.getString(dataKey));
                }
            }
            List<DynamicObject> dataList = dataInfo.getOrDefault(buildKey.toString(), new ArrayList<>(10));
            dataList.add(data);
            dataInfo.put(buildKey.toString(),dataList);
        });

        FileImportConfigEntityRelTreeBo parentRel = fileImportConfigEntityRelTreeBo.getParent();
        if(parentRel != null){
            buildDataInfoByDataKey(dataMap,parentRel,dataInfo, fileImportConfigEntityRelTreeBo.getRelFieldNumber());
        }

    }


    private void buildSingleTreeData(Map<String, FileImportFieldBo> fieldBoDataMap, FileImportFieldBo showField,
                                     FileImportConfigEntityRelTreeBo currentRel, String relField, DynamicObject data
            , Map<String,List<DynamicObject>> dataInfo) {

        // Walks the relation chain from a scene row toward the root to read one show field value.
        FileImportFieldBo fileImportFieldBo = new FileImportFieldBo(showField.getEntityNumber(), showField.getFiledNumber());
        fileImportFieldBo.setDataType(showField.getDataType());

        StringBuilder dataKey = new StringBuilder(currentRel.getEntityNumber()).append(".").append(data.getString(relField));
        List<DynamicObject> dataList = dataInfo.get(dataKey.toString());

        //如果第一层只存在一条数据 则继续大宝字段值 否则就不在处理字段值
        if (CollectionUtils.isEmpty(dataList) || dataList.size() > 1){
            return;
        }
        //判断列实体与展示字段实体匹配
        if(StringUtils.equals(currentRel.getEntityNumber(), showField.getEntityNumber())){

            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(fileImportFieldBo.getEntityNumber());
            String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(showField.getFiledNumber(), mainEntityType);
            IDataEntityType dataEntityType = dataList.get(0).getDataEntityType();
            // For a field in an entry, the single linked row must have exactly one entry row; its
            // value is read with the entry prefix removed.
            if (StringUtils.equals(dataEntityType.getName(), currentRel.getEntityNumber()) && StringUtils.isNotEmpty(fieldEntryName)){
                DynamicObjectCollection entryDynCol = dataList.get(0).getDynamicObjectCollection(fieldEntryName);
                if (CollectionUtils.isEmpty(entryDynCol) || entryDynCol.size() > 1){
                    return;
                }
                fileImportFieldBo.setValue(entryDynCol.get(0).getString(showField.getFiledNumber().substring(fieldEntryName.length()+1)));
            }else{
                fileImportFieldBo.setValue(dataList.get(0).getString(showField.getFiledNumber()));
            }
            fieldBoDataMap.put(fileImportFieldBo.getFullFiledNumber(),fileImportFieldBo);
            return;
        }

        //否则继续向下一层走
        if (currentRel.getParent() != null){
            // Moves one level up, using this level's join field and its single linked row.
            buildSingleTreeData(fieldBoDataMap,showField,currentRel.getParent(),currentRel.getFieldNumber(),dataList.get(0), dataInfo);
        }

    }
    /**
     * Decides whether one candidate record fits one file's key values, comparing only key fields
     * of the scene entity. For text fields, an empty record value passes silently when the file
     * says NULL, while a record value fails against NULL in the file. A null record value fails
     * unless exactly one of the scene field and key field is in an entry. Dates are compared after
     * parsing, other types as text. Each real match adds one to the counter.
     */
    private boolean validFieldDataByKeyList(Map<String, FileImportFieldBo> fieldMap, Map<String, String> mapValue,
                                            FileImportConfigBo fileImportConfigBo, FileImportSubSceneBo fileImportSubSceneBo) {
        AtomicInteger index = new AtomicInteger();
        AtomicBoolean result = new AtomicBoolean(true);
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        Set<String> keyFieldFullNumberSet = keyFieldSet.stream().map(FileImportFieldBo::getFullFiledNumber).collect(Collectors.toSet());

        String entityNumber = fileImportSubSceneBo.getEntityNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        String subSceneFieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileImportSubSceneBo.getFieldInfo().getFiledNumber(), mainEntityType);

        fieldMap.forEach((fullNumber,fileImportBo)->{

            //跳过不在可用实体上的key字段
            if (!fullNumber.startsWith(entityNumber)){
                return;
            }

            if (!keyFieldFullNumberSet.contains(fullNumber)){
                return;
            }

            String fieldValue = fileImportBo.getValue();
            Class<?> datatype = fileImportBo.getDataType();

            // Example: record "A001" against file value "A001" counts one match; against "A002"
            // the candidate fails.
            String value = mapValue.get(fullNumber);

            //字符串类型字段如果为空 文件名为NULL 直接通过
            if ((StringUtils.equals("java.lang.String",datatype.getName()) || StringUtils.equals("kd.bos.dataentity.entity.ILocaleString",datatype.getName())) &&
                    StringUtils.isEmpty(fieldValue) &&
            StringUtils.equals(value,"NULL")){
                return;
            }

            //如果字段值存在 但是Key的值为NULL 则判定为不适用当前文件
            if (StringUtils.isNotEmpty(fieldValue) && StringUtils.equals(value,"NULL")){
                result.set(false);
                return;
            }

            //如果单据体存在多条 且两个实体是一样 则需要先找到对应的数据 然后再进行后续处理
            String keyFieldEntryName = EntityFieldDealUtils.getFieldEntryName(fullNumber, mainEntityType);

            // With no value on the record, the candidate fails when the scene field and key field
            // are both in entries or both outside them; otherwise the field is ignored.
            if (fieldValue == null){

                //如果当前孩子字段是单据体里面的字段 则需要用另外的处理
                if (StringUtils.isNotEmpty(subSceneFieldEntryName) && StringUtils.isNotEmpty(keyFieldEntryName)){
                    result.set(false);
                    return;
                    //如果当前孩子字段不是单据体里面的字段 则需要用另外的处理
                }else if (StringUtils.isEmpty(subSceneFieldEntryName) && StringUtils.isEmpty(keyFieldEntryName)){
                    result.set(false);
                    return;
                }
                return;
            }

            if (!ObjectUtils.isEmpty(datatype) && StringUtils.equals(datatype.getName(),"java.util.Date")){
                //判断相同 则需要转化一下日期格式 然后进行比较
                try {
                    // Both sides are parsed so different text forms of the same instant compare
                    // equal; a parse failure rejects the candidate.
                    Date dateFieldValue = HRDateTimeUtils.parseDate(fieldValue);
                    Date dateValue = HRDateTimeUtils.parseDate(value);
                    if (dateFieldValue.getTime() != dateValue.getTime()){
                        result.set(false);
                    }else{
                        index.getAndIncrement();
                    }
                } catch (ParseException e) {
                    result.set(false);
                }
            }else{
                if (!StringUtils.equals(fieldValue,value)){
                    result.set(false);
                    // The return only ends this field; once result is false it never becomes true
                    // again.
                    return;
                }else{
                index.getAndIncrement();
                }
            }
        });




        return handleResult(index, result);
    }

    /**
     * 处理结果
     * @param index
     * @param result
     * @return
     */
    private boolean handleResult(AtomicInteger index, AtomicBoolean result) {
        // True only with no mismatch and at least one real match, so a candidate whose key fields
        // all passed silently as NULL is rejected.
        if (!result.get()){
            return result.get();
        }
        return index.get() != 0;
    }

    //校验迁移文件信息
    private FileImportPreviewResultBo validMigrationFileDyn(FileImportConfigBo fileImportConfigBo,
                                                            List<FileImportFileFieldInfoBo.FileInfo> allChildFileInfoList) {
        // Null for an empty file list. Otherwise the same validation as an upload runs, and after
        // it the success and fail lists are derived from the BO.
        if (CollectionUtils.isEmpty(allChildFileInfoList)){
            return null;
        }
        FileImportPreviewResultBo fileImportPreviewResultBo = new FileImportPreviewResultBo(allChildFileInfoList, fileImportConfigBo);
        validateFileNameByConfig(fileImportPreviewResultBo);
        fileImportPreviewResultBo.analysisSuccessDataBeanList(fileImportPreviewResultBo,fileImportConfigBo);
        fileImportPreviewResultBo.analysisFailDataBeanList(fileImportPreviewResultBo);
        return fileImportPreviewResultBo;
    }

    private void buildMigrationDynInfo(List<DynamicObject> migrationEntityDataDynList, FileImportPreviewResultBo fileImportPreviewResultBo,Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {
        if (CollectionUtils.isEmpty(migrationEntityDataDynList)){
            return;
        }

        // Beans are indexed by file uid, keeping the first on duplicates.
        List<FileImportValidateFailDataBean> failDataList = fileImportPreviewResultBo.getFailDataList();
        List<FileImportValidateSuccessDataBean> successDataList = fileImportPreviewResultBo.getSuccessDataList();
        Map<String, FileImportValidateFailDataBean> failFileInfoMap = failDataList.stream().collect(Collectors.toMap(FileImportValidateFailDataBean::getFileUid, bo -> bo, (key1, key2) -> key1));
        Map<String, FileImportValidateSuccessDataBean> successFileInfoMap = successDataList.stream().collect(Collectors.toMap(FileImportValidateSuccessDataBean::getFileUid, bo -> bo, (key1, key2) -> key1));

        //批量生产ID
        long[] taskIdArr = DB.genGlobalLongIds(migrationEntityDataDynList.size());

        int i = 0;
        for (DynamicObject migrationFileDyn : migrationEntityDataDynList) {
            String fileUid = migrationFileDyn.getString("fileuid");
            FileImportValidateFailDataBean failDataBean = failFileInfoMap.get(fileUid);
            FileImportValidateSuccessDataBean successDataBean = successFileInfoMap.get(fileUid);
            // A row found in both lists runs both branches, and the success branch runs last, so
            // its status remains.
            if (failDataBean != null){
                migrationFileDyn.set("dealstatus",FileImportMeditopeStatusEnum.UN_IMPORT_VALID_FAIL.getStatus());

                //记录失败原因 后续存入信息
                validFailSbMap.putIfAbsent(migrationFileDyn.getLong("id"),new FileImportMigrationValidResultBean(migrationFileDyn.getLong("id"),fileUid));
                validFailSbMap.get(migrationFileDyn.getLong("id")).fail(failDataBean.getFailMsg());

                DynamicObjectUtils.setBigText(migrationFileDyn,"errmsg",failDataBean.getFailMsg());
            }
            if (successDataBean != null){
                migrationFileDyn.set("dealstatus",FileImportMeditopeStatusEnum.UN_IMPORT.getStatus());
                Optional<FileImportFieldBo> optionalFileImportFieldBo = successDataBean.getFileImportFieldBoList().stream().filter(fileImportFieldBo ->
                        StringUtils.equals(fileImportFieldBo.getFiledNumber(), "id")).findFirst();
                // The matched record id becomes the row's business data id, so success beans must
                // carry an id field.
                migrationFileDyn.set("bizdataid",Long.parseLong(optionalFileImportFieldBo.get().getValue()));
                migrationFileDyn.set("maintaskid",taskIdArr[i++]);
            }
        }
    }


}
