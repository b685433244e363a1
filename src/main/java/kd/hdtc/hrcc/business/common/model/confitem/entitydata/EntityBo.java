package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.params.ConfigItemSyncEntityDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.EntityItemClassRelBean;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.common.utils.confItem.TransferMicroUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.model.AttachFileFieldInfoBean;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IMicroEntityRelEntityService;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 实体数据BO
 */
public class EntityBo implements Serializable {

    private static final Log LOG = LogFactory.getLog(EntityBo.class);

    private static final long serialVersionUID = 6422184573884861517L;

    /**
     * 父级实体
     */
    private String parentEntity;

    /**
     * 是否为基础资料的控制模式
     */
    private Boolean isControlMod;

    /**
     * 是否为历史型基础实体
     */
    private Boolean isHisMod;

    /**
     * 实体是否支持附件
     */
    protected Boolean supportAttach;

    /**
     * 是否为导出所有历史数据
     */
    private Boolean isNeedAllHis;

    /**
     * 所属应用编码
     */
    private String appId;

    /**
     * 当前业务实体
     */
    private String entityNumber;

    /**
     * 业务实体dbRouteKey
     */
    private String dbRouteKey;

    /**
     * 是否为树结构实体
     */
    private Boolean isTreeEntity = false;

    /**
     * 分录是否部分失败
     */
    private Boolean entryPartSuccess = Boolean.FALSE;

    /**
     * 数据父字段
     */
    private Set<String> parentFieldSet = new HashSet<>(16);

    /**
     * F7部分字段
     */
    private Set<String> relF7ProSet = new HashSet<>(16);

    /**
     * key - F7属性编码，value：F7实体编码
     */
    private Map<String, String> relF7ProVsF7EntityNumMap = new HashMap<>(16);

    /**
     * 控制关联表数据
     */
    private List<CtrlRelTableBo> ctrlRelTableBoList = new ArrayList<>(10);

    /**
     * 数据行信息
     */
    private List<RowDataBo> rowDataBoList = new ArrayList<>(10);

    /**
     * 数据主表表名
     */
    private String mainTableName;

    /**
     * 微服务插件参数
     */
    protected String microserviceParams;

    /**
     * 文件路径
     */
    @JsonIgnore
    protected String confItemZipFilePath;

    /**
     * 关键字段名称
     */
    private String keyFields;

    /**
     * 当前语言环境
     */
    protected final String localLang = RequestContext.get().getLang().name();

    /**
     * 附件字段信息集合
     */
    private List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList;

    /**
     * 表单删除、加载数据过滤条件json
     */
    @JsonIgnore
    private String entityDelFilterJson;

    public Boolean getSupportAttach() {
        return supportAttach;
    }

    public void setSupportAttach(Boolean supportAttach) {
        this.supportAttach = supportAttach;
    }

    /**
     * Shared by every instance and added to each query in getEnableConfItemInfoByEntityNumbers
     * next to the caller's in-filter.
     */
    @JsonIgnore
    public static final QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

    /**
     * Resolved once per instance at construction and excluded from JSON;
     * handleCustomRelF7FieldRowData uses it to fetch the field-to-base-entity relations of the
     * current entity before calling the microservices.
     */
    @JsonIgnore
    private final IMicroEntityRelEntityService microEntityRelEntityService = ServiceFactory.getService(IMicroEntityRelEntityService.class);

    /**
     * Leaves the control, history and all-history flags null and sets no working directory, so the
     * setters must supply them before generateEntityData unboxes them.
     */
    public EntityBo() {
    }

    /**
     * Sets only the entity number; as with the no-argument form, the Boolean flags stay null until
     * set.
     */
    public EntityBo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The only constructor that derives the flags from metadata and prepares a local working
     * directory for this entity's files.
     */
    public EntityBo(String entityNumber, String parentEntity, Boolean isNeedAllHis) {
        this.entityNumber = entityNumber;
        this.parentEntity = parentEntity;
        this.isNeedAllHis = isNeedAllHis;
        // Taken once so the directory name reflects a single moment.
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Flags are derived only for a non-empty entity number; otherwise they remain null and
            // must be set before generation.
            this.isControlMod = MetadataUtils.checkBaseDataCtrl(entityNumber);
            this.isHisMod = MetadataUtils.hisEntity(entityNumber);
        }

        // The directory is the local base path, then a folder named from the time (year, month,
        // day, hour, minute, then milliseconds by the pattern), then getEntitySubDireName(). That
        // method can be overridden and runs during construction, so an override sees only the
        // fields assigned so far; the base version reads entityNumber, which is already set above.
        confItemZipFilePath = FileUtils.generateLocalPath() + File.separator
            + DateTimeUtils.format(nowDateTime, "yyyyMMddHHmmSSS")
            + File.separator + getEntitySubDireName();

        FileUtils.checkFilePath(confItemZipFilePath);
    }

    /**
     * 获取数据文件一级目录
     */
    protected String getEntitySubDireName() {
        // The base version names the folder after the entity number; because the constructor calls
        // it, overrides must not depend on subclass fields initialized later.
        return entityNumber;
    }

    /**
     * 获取生成实体字段数据
     */
    public void generateEntityData(List<TransferDataParamBo> transferDataParamBoList) {
        // 解析实体数据
        analysisEntityInfo(transferDataParamBoList);
        // 获取过滤条件
        QFilter dataFilter = getEntityDataFilter(transferDataParamBoList);
        // A null filter means the parameter list was empty or none of its entries had field
        // values; loading is skipped, but analysisEntityInfo has already filled dbRouteKey, appId,
        // mainTableName and the F7 maps.
        if (dataFilter == null) {
            return;
        }
        LOG.info("generateEntityFieldData,entityNumber={},dataFilter={}", this.entityNumber, dataFilter);
        // One service bound to the entity number serves both this load and the parent lookups
        // inside getTreeEntityDirectParentData.
        CommonServiceImpl entityService = new CommonServiceImpl(entityNumber);
        DynamicObject[] entityDataArr = entityService.loadDynamicObjectArray(new QFilter[]{dataFilter});

        // 树形结构实体获取父节点全部数据信息
        List<DynamicObject> allEntityDataList = getTreeEntityDirectParentData(entityService, entityDataArr);

        // The parent lookup above already guards against an empty array and then returns an empty
        // list, so calling it before this check changes nothing; an empty load leaves
        // rowDataBoList untouched.
        if (ObjectUtils.isEmpty(entityDataArr)) {
            LOG.info("generateEntityFieldData,entityDataArr.is,null,entityNumber={}", this.entityNumber);
            return;
        }
        //本业务实体数据
        entityDataArr = CollectionUtils.isNotEmpty(allEntityDataList) ? allEntityDataList.toArray(new DynamicObject[0]) : entityDataArr;

        // 删除分录、子单据体数据
        filterEntityEntryRowData(entityDataArr, transferDataParamBoList.get(0));

        // 获取控制表数据
        if (isControlMod) {
            // Runs on the final array, parents included, so the generated control-table scripts
            // cover every exported id.
            queryCtrRelTableData(entityDataArr);
        }

        LOG.info("generateEntityData,entityNumber={}", entityNumber);
        // 获取实体相关的数据
        List<Object> pkIdList = handleDataInfo(entityDataArr);
        // The remaining steps depend on order: structural ids are built from the pkIds that
        // handleDataInfo has just set, the index hook runs on those rows, and the microservice
        // merge sees the completed rows.
        LOG.info("generateEntityData,entityNumber={},pkIdList={}", entityNumber, pkIdList);
        // 生成数据结构字符
        handleStructLongId(transferDataParamBoList);
        // 设置索引
        setRowDataIdx(transferDataParamBoList);
        // 自定义相关F7数据进行合并
        handleCustomRelF7FieldRowData();
    }

    /**
     * 删除分录、子单据体数据
     */
    private void filterEntityEntryRowData(DynamicObject[] entityDataArr, TransferDataParamBo transferDataParamBo) {
        // The JSON maps full field paths such as entryName.fieldName to one value or an array of
        // values; without it entry rows are kept as loaded.
        String entityDelFilterJsonStr = transferDataParamBo.getEntityDelFilterJson();
        if (StringUtils.isNotEmpty(entityDelFilterJsonStr)) {
            // Parsed again here although buildEntityDelFilter parsed the same text while the query
            // was built; the query filter restricts header rows, and this pass trims the entry
            // rows themselves.
            JSONObject entityDelFilterJson = JSONObject.parseObject(entityDelFilterJsonStr);
            // 获取当前业务实体元数据
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            // 获取所有分录、子单据体字段-过滤条件集合，key实体全字段名编码，value-字段值
            Map<String, Set<Object>> entryFullFieldValueMap = getEntryFullFieldValueMap(entityDelFilterJson, mainEntityType);
            // Entries are trimmed in place on the loaded objects, so handleDataInfo later converts
            // only the rows that were kept.
            for (DynamicObject dyn : entityDataArr) {
                DataEntityPropertyCollection dePros = dyn.getDataEntityType().getProperties();
                for (IDataEntityProperty pro : dePros) {
                    String proName = pro.getName();
                    Object value = dyn.get(proName);
                    // 子单据体跳过
                    if (pro instanceof SubEntryProp) {
                        // Sub-entry properties on the header are skipped here; only direct entries
                        // are trimmed.
                        continue;
                        // 分录
                    } else if (pro instanceof EntryProp) {
                        // 分录、子单据体是否为当前的字段
                        if (!isCurEntryData(entryFullFieldValueMap.keySet(), proName)) {
                            // An entry is filtered only when some filter key starts with its name,
                            // for example entry entryentity with key entryentity.qty.
                            continue;
                        }
                        // 过滤掉单据体中的数据
                        filterEntryRow((DynamicObjectCollection) value, proName, entryFullFieldValueMap);
                    }
                }
            }
        }
    }

    /**
     * 获取所有分录、子单据体字段-过滤条件集合
     * key实体全字段名编码，value-字段值
     */
    private Map<String, Set<Object>> getEntryFullFieldValueMap(JSONObject entityDelFilterJson, MainEntityType mainEntityType) {
        // Returns only the filter keys that belong to some entry of the header type; the keys keep
        // their full path form.
        Map<String, Set<Object>> entryFullFieldValueMap = new HashMap<>(16);
        // 无元数据
        if (mainEntityType == null) {
            // With no metadata the result is empty, so filterEntryRow returns at once and every
            // entry row is kept.
            return entryFullFieldValueMap;
        }
        // 所有字段-过滤条件集合，key-全字段名编码，value-字段值
        Map<String, Set<Object>> fullFieldValueMap = buildFullFieldValueMap(entityDelFilterJson);
        // 获取所有单据体字段编码
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            // Sub-entry properties are skipped; only direct entries claim filter keys.
            if (property instanceof SubEntryProp) {
                continue;
            } else if (property instanceof EntryProp) {
                // A key is kept for an entry when it contains the entry name anywhere in the
                // string, a substring test rather than a prefix test; a key claimed by two entries
                // is stored only once.
                String entryName = property.getName();
                for (Map.Entry<String, Set<Object>> filterEntry : fullFieldValueMap.entrySet()) {
                    String filterFullProName = filterEntry.getKey();
                    if (!filterFullProName.contains(entryName)) {
                        continue;
                    }
                    entryFullFieldValueMap.put(filterFullProName, filterEntry.getValue());
                }
            }
        }
        return entryFullFieldValueMap;
    }

    /**
     * 过滤单据体中的行数据
     */
    private void filterEntryRow(DynamicObjectCollection dyEntryCol, String entryNumber, Map<String, Set<Object>> fullFieldValueMap) {
        // If either the entry rows or the filter map is empty, the rows are left as they are.
        if (CollectionUtils.isEmpty(dyEntryCol) || CollectionUtils.isEmpty(fullFieldValueMap)) {
            return;
        }
        // 过滤条件全字段编码,entryNumber.fieldNumber或者entryNumber.entryFieldNumber.fieldNumber
        Set<String> filterFullFieldNumberSet = fullFieldValueMap.keySet();
        // 单据体属性集合
        DataEntityPropertyCollection entryProperties = dyEntryCol.getDynamicObjectType().getProperties();
        // The returned paths are relative to an entry row, for example qty or org.number, and each
        // becomes one filtering pass below.
        List<String> fieldNumberList = getEntryFieldNumberList(entryNumber, filterFullFieldNumberSet, entryProperties);
        // The passes act as an AND: each pass removes the rows whose value is outside that field's
        // allowed set, so a row survives only if it matches every listed field.
        for (String entryFieldNumber : fieldNumberList) {
            // 倒序遍历删除数据
            for (int i = dyEntryCol.size() - 1; i >= 0; i--) {
                // The loop runs backwards so that remove(i) never shifts a row that has not been
                // visited yet.
                DynamicObject entryDyn = (DynamicObject) dyEntryCol.get(i);
                Object entryFieldValue = entryDyn.get(entryFieldNumber);
                // The lookup key is rebuilt by prefixing the entry name, so row path org.number on
                // entry entryentity reads key entryentity.org.number.
                Set<Object> filterFieldValueSet = fullFieldValueMap.get(entryNumber + "." + entryFieldNumber);
                // Membership uses Set.contains, which means equals() on the values parsed from the
                // JSON against the values read from the row.
                if (!filterFieldValueSet.contains(entryFieldValue)) {
                    dyEntryCol.remove(i);
                }
            }
        }
    }

    /**
     * 获取单据体字段编码集合
     */
    private List<String> getEntryFieldNumberList(String entryNumber, Set<String> filterFullFieldNumberSet, DataEntityPropertyCollection entryProperties) {
        // Maps filter keys to row-relative read paths for one entry; an empty name, key set or
        // property list gives an empty list.
        List<String> entryFieldNumberList = new ArrayList<>(10);
        if (StringUtils.isEmpty(entryNumber) || CollectionUtils.isEmpty(filterFullFieldNumberSet) || CollectionUtils.isEmpty(entryProperties)) {
            return entryFieldNumberList;
        }
        // 获取所有单据体字段编码
        for (IDataEntityProperty pro : entryProperties) {
            String proName = pro.getName();
            String fullFieldNumber = entryNumber + "." + proName;
            // For a plain field the read path is just the property name, checked against the key
            // entryNumber.property.
            String entryFieldNumber = proName;
            // 基础资料字段
            if (pro instanceof BasedataProp) {
                // For a base-data field the number property replaces the bare name: field org
                // under entry entryentity becomes read path org.number, checked against key
                // entryentity.org.number.
                BasedataProp basedataProp = (BasedataProp) pro;
                IDataEntityProperty numbProp = basedataProp.getNumbProp();
                // 过滤时过滤数据用的字段id, when the filter names it (key entryentity.org.id)
                if (filterFullFieldNumberSet.contains(fullFieldNumber + "." + "id")) {
                    entryFieldNumberList.add(proName + "." + "id");
                }
                // Without a number property only the id path is recorded for this field.
                if (numbProp == null) {
                    continue;
                }
                String baseProNumber = numbProp.getName();
                fullFieldNumber = fullFieldNumber + "." + baseProNumber;
                entryFieldNumber = proName + "." + baseProNumber;
            }
            // A path is added only when its full key appears among the filter keys.
            if (filterFullFieldNumberSet.contains(fullFieldNumber)) {
                entryFieldNumberList.add(entryFieldNumber);
            }
        }
        return entryFieldNumberList;
    }

    /**
     * 构建所有字段-过滤条件集合
     * key实体全字段名编码，value-字段值
     */
    private Map<String, Set<Object>> buildFullFieldValueMap(JSONObject entityDelFilterJson) {
        // Normalizes every JSON entry to a set of values under its key.
        Map<String, Set<Object>> entryFullFieldValueMap = new HashMap<>(16);
        // An empty JSON object gives an empty map.
        if (CollectionUtils.isEmpty(entityDelFilterJson)) {
            return entryFullFieldValueMap;
        }
        for (Map.Entry<String, Object> entry : entityDelFilterJson.entrySet()) {
            Object fieldValue = entry.getValue();
            // putIfAbsent keeps a single set per key even though JSON keys are already unique.
            entryFullFieldValueMap.putIfAbsent(entry.getKey(), new HashSet<>(16));
            // 多选
            if (fieldValue instanceof JSONArray) {
                // Arrays are flattened into the set, so {"e.qty":[1,2]} gives e.qty -> {1,2},
                // while a scalar gives a one-element set.
                JSONArray fieldValueArr = (JSONArray) fieldValue;
                entryFullFieldValueMap.get(entry.getKey()).addAll(fieldValueArr);
            } else {
                entryFullFieldValueMap.get(entry.getKey()).add(fieldValue);
            }
        }
        return entryFullFieldValueMap;
    }

    /**
     * True when any key begins with the property name, for example entryentity against
     * entryentity.org.number; an empty key set gives false.
     */
    private boolean isCurEntryData(Set<String> entryOrSubEntryFieldNumSet, String proName) {
        for (String entryFullFieldNum : entryOrSubEntryFieldNumSet) {
            if (entryFullFieldNum.startsWith(proName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 自定义相关F7数据进行合并
     */
    private void handleCustomRelF7FieldRowData() {
        // Any failure inside, a cast of the returned data included, is logged and rethrown as
        // KDBizException with the common micro-error cue plus the message, which aborts
        // generateEntityData.
        try {
            // The service list is read from microserviceParams, limited to the type set in
            // ConfigItemConstants and to the key given here.
            List<ConfItemMicroserviceInfo> microserviceInfoList = TransferMicroUtils.getConfItemMicroserviceInfo(microserviceParams,
                    ConfigItemConstants.REL_F7_PACKAGE_VALID_CON_TYPE_SET, "specialFieldPackaging");

            // With no configured service the rows remain exactly as handleDataInfo built them.
            if (CollectionUtils.isEmpty(microserviceInfoList)) {
                return;
            }

            // Relations are fetched once for the current entity and passed to every service call.
            Map<String, Map<String, String>> fieldRelBaseEntityMap = microEntityRelEntityService.queryFieldRelBaseEntityMapByEntityNumSet(ImmutableSet.of(entityNumber));

            for (ConfItemMicroserviceInfo microserviceInfo : microserviceInfoList) {
                // Row beans are rebuilt from rowDataBoList on every pass, so each service sees the
                // result merged by the one before it.
                List<RowDataBean> rowDataBeanList = ConfItemUtils.buildMicroserviceRowDataBeanList(rowDataBoList);
                if (CollectionUtils.isEmpty(rowDataBeanList)) {
                    continue;
                }

                // The relation map for this entity is passed, or null when the query returned no
                // relations at all.
                HRMServiceResult serviceResult = TransferMicroUtils.invokeTransferPackageMicroService(entityNumber,
                        microserviceInfo, rowDataBeanList, ObjectUtils.isEmpty(fieldRelBaseEntityMap) ? null : fieldRelBaseEntityMap.get(entityNumber));

                // Unsuccessful results are not merged and raise no error; only successful return
                // data is folded back into rowDataBoList.
                if (serviceResult.isSuccess()) {
                    List<RowDataBean> retRowDataBeanList = (List<RowDataBean>) serviceResult.getReturnData();
                    ConfItemUtils.polymerizationRowDataBo(rowDataBoList, retRowDataBeanList);
                }
            }
        } catch (Exception e) {
            LOG.error("handleCustomRelF7FieldRowData,is,exception,entityNumber={},msg={}", this.entityNumber, e.getMessage());
            LOG.error(e);
            throw new KDBizException(TransferValidCueEnum.COMMON_MICRO_ERROR.getValidCue() + e.getMessage());
        }
    }

    /**
     * 获取树形结构实体父节点数据
     */
    private List<DynamicObject> getTreeEntityDirectParentData(CommonServiceImpl entityService, DynamicObject[] entityDataArr) {
        // For tree entities, returns the loaded rows plus their ancestors, without duplicate ids;
        // otherwise it returns an empty list, and the caller then keeps its original array.
        List<DynamicObject> allEntityDataList = new ArrayList<>(10);
        // 获取父单据id list
        if (isTreeEntity && !ObjectUtils.isEmpty(entityDataArr) && CollectionUtils.isNotEmpty(parentFieldSet)) {

            // The loaded rows seed the list, so their ids are excluded from every parent lookup.
            allEntityDataList.addAll(Arrays.asList(entityDataArr));
            // 获取与实体数据相关联父节点FieldName
            //字段从分录获取子字段
            EntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            // Each parent field is walked on its own, and all of them add to the same result list.
            for (String parentField : parentFieldSet) {
                // Resolves a path such as parent for a header field or entryentity.parent for a
                // field inside an entry; a dot in the path later selects the entry reading route.
                StringBuilder fullProNameSb = getFullProName(mainEntityType, parentField, new StringBuilder(), null);
                // 获取全路径FieldName
                String fullParentField = fullProNameSb.toString();

                // First level: rows that the loaded rows point to.
                DynamicObject[] parentEntityDataDynArr = getParentEntityData(entityService, entityDataArr, allEntityDataList, parentField, fullParentField);
                // If the first level finds nothing new, this field's climb ends.
                if (ObjectUtils.isEmpty(parentEntityDataDynArr)) {
                    continue;
                }

                //父的父
                DynamicObject[] twoParentEntityDataDynArr = getParentEntityData(entityService, parentEntityDataDynArr, allEntityDataList, parentField, fullParentField);
                // The walk stops after three levels (parents, grandparents, great-grandparents);
                // ancestors further up are not loaded.
                if (ObjectUtils.isEmpty(twoParentEntityDataDynArr)) {
                    continue;
                }
                //父的父的父
                getParentEntityData(entityService, twoParentEntityDataDynArr, allEntityDataList, parentField, fullParentField);
            }
        }

        // Duplicates can arise when several parent fields reach the same row, so they are removed
        // by id here.
        return getDistinctDynList(allEntityDataList);
    }

    /**
     * 数据去重
     */
    private List<DynamicObject> getDistinctDynList(List<DynamicObject> allEntityDataList) {
        // Keeps the first object seen for each id; null or empty input gives a new empty list.
        if (CollectionUtils.isEmpty(allEntityDataList)) {
            return new ArrayList<>();
        }

        // 保存所有id
        Set<Object> idSet = new HashSet<>(16);
        List<DynamicObject> distinctDynList = new ArrayList<>(10);
        for (DynamicObject dyn : allEntityDataList) {
            // For ids [1, 2, 1, 3] the result holds the objects for 1, 2 and 3, in that order, so
            // the originally loaded rows stay ahead of their parents.
            Object idObject = dyn.get("id");
            if (idSet.contains(idObject)) {
                continue;
            }

            distinctDynList.add(dyn);
            idSet.add(idObject);
        }
        return distinctDynList;
    }

    /**
     * 获取全路径FieldName
     */
    private StringBuilder getFullProName(EntityType mainEntityType, String findProName, StringBuilder fullProNameSb, String parentEntity) {

        // Depth-first search through the properties and, recursively, through each entry's item
        // type; a property matches when its name equals the target and it has a column alias.
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            String propertyName = property.getName();
            //是字段且和目标字段名称一致
            if (StringUtils.isNotEmpty(property.getAlias()) && StringUtils.equals(propertyName, findProName)) {

                //子孙路径有这个父分录名称
                if (StringUtils.isNotEmpty(parentEntity) && !fullProNameSb.toString().contains(parentEntity)) {
                    // Inside an entry the match is prefixed with the entry name, for example
                    // entryentity.parent, unless the builder already contains that entry name.
                    fullProNameSb.append(parentEntity).append(".").append(propertyName);
                } else {
                    // A header-level match is appended with no prefix.
                    fullProNameSb.append(propertyName);
                }
            } else if (property instanceof EntryProp) {
                // Recursion passes the entry name along so that a match inside the entry gets the
                // entryName.field form.
                EntityType entityType = (EntityType) ((EntryProp) property).getItemType();
                getFullProName(entityType, findProName, fullProNameSb, propertyName);
            }
        }

        // The same builder is shared by every recursive call, so whatever any level appended ends
        // up in the result.
        return fullProNameSb;
    }

    /**
     * 获取父单据实体数据
     *
     * @param entityService         实体service
     * @param entityDataArr         实体数组
     * @param allEntityDataList     所有实体数据集合
     * @param parentField           父字段FieldName
     * @param fullProName           父字段全路径FieldName
     */
    private DynamicObject[] getParentEntityData(CommonServiceImpl entityService, DynamicObject[] entityDataArr,
                                                List<DynamicObject> allEntityDataList, String parentField, String fullProName) {
        // A null input ends the climb at once.
        if (entityDataArr == null) return null;

        // 保存所有id
        Set<Object> allEntityIdSet = new HashSet<>(16);
        // The ids already collected form the exclusion set, both for the parent ids to query and
        // for the rows loaded below.
        if (CollectionUtils.isNotEmpty(allEntityDataList)) {
            allEntityIdSet.addAll(allEntityDataList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toSet()));
        }

        // 父单据id
        Set<Object> parentFieldValueSet = getParentFieldIdValSet(entityDataArr, parentField, fullProName, allEntityIdSet);
        // 查询父单据实体数据
        QFilter filter;
        // The check reads metadata directly rather than isHisMod; for history entities the parent
        // ids are matched against boid, otherwise against id.
        if (MetadataUtils.hisEntity(entityNumber)) {
            filter = new QFilter("boid", "in", parentFieldValueSet);
        } else {
            filter = new QFilter("id", "in", parentFieldValueSet);
        }
        // Unless all history is wanted, parents are limited to the same effective versions as the
        // main load.
        QFilter hisEffVerFilter = buildHisEffVerFilter();
        if (hisEffVerFilter != null) {
            filter.and(hisEffVerFilter);
        }
        // An empty id set still issues the query, and the empty-result check below then ends the
        // climb.
        DynamicObject[] directParentDynArr = entityService.loadDynamicObjectArray(new QFilter[]{filter});
        // No parents found returns null, which stops the caller's chain for this field.
        if (ObjectUtils.isEmpty(directParentDynArr)) return null;

        // 过滤掉在父单据中存在本单据id
        List<DynamicObject> filterDynList = Arrays.stream(directParentDynArr).filter(dyn -> {
            // Rows whose id is already known are dropped, so a row that points at itself or at a
            // known ancestor adds nothing.
            return !allEntityIdSet.contains(dyn.get("id"));
        }).collect(Collectors.toList());
        // When every loaded parent is already known, null stops the climb, which also prevents
        // endless loops in cyclic data.
        if (CollectionUtils.isEmpty(filterDynList)) return null;

        // 将父单据放入总单据集合中
        allEntityDataList.addAll(filterDynList);
        // The whole loaded array, not just the new rows, is returned and becomes the input for the
        // next level.
        return directParentDynArr;
    }

    /**
     * 获取父字段的id值集合
     *
     * @param entityDataArr 实体数组
     * @param parentField   父字段FieldName
     * @param fullProName   父字段全路径FieldName
     */
    private Set<Object> getParentFieldIdValSet(DynamicObject[] entityDataArr, String parentField, String fullProName, Set<Object> allEntityIdSet) {
        // Collects candidate parent ids from every row, choosing the entry route or the header
        // route from the resolved path.
        Set<Object> parentFieldValueSet = new HashSet<>(16);
        for (DynamicObject entityDyn : entityDataArr) {
            // 包含“.”，表示父字段在单据体上
            if (fullProName.contains(".")) {
                // A dotted path such as entryentity.parent means the parent field sits on entry
                // rows.
                getSubDynParentIdSet(fullProName, allEntityIdSet, parentField, parentFieldValueSet, entityDyn);
            } else {
                // 主表父字段
                getDataIdByDyn(allEntityIdSet, parentField, parentFieldValueSet, entityDyn);
            }
        }
        return parentFieldValueSet;
    }

    /**
     * 获取单据体上的父字段id
     *
     * @param fullProName         父字段全路径FieldName
     * @param allEntityIdSet      所有实体id集合
     * @param parentFieldId       父字段FieldName
     * @param parentFieldValueSet 存储父字段id集合
     * @param entityDyn           实体动态对象
     */
    private void getSubDynParentIdSet(String fullProName, Set<Object> allEntityIdSet, String parentFieldId, Set<Object> parentFieldValueSet, DynamicObject entityDyn) {
        // 拆分全路径，首段为单据体名称
        String[] fullNameArr = fullProName.split("\\.");
        // 获取单据体
        DynamicObjectCollection dynCol = entityDyn.getDynamicObjectCollection(fullNameArr[0]);
        // Only the first segment of the path names the collection, and each of its rows is then
        // read by the bare field name; a missing entry adds nothing.
        if (dynCol != null) {
            // 遍历单据体行
            for (DynamicObject subDyn : dynCol) {
                // 获取数据id
                getDataIdByDyn(allEntityIdSet, parentFieldId, parentFieldValueSet, subDyn);
            }
        }
    }

    /**
     * 获取数据id
     *
     * @param allEntityIdSet      所有实体id集合
     * @param parentFieldId       父字段FieldName
     * @param allIdSet            实体数据id
     * @param subDetailObj        动态数据对象/动态数据类型集合
     */
    private void getDataIdByDyn(Set<Object> allEntityIdSet, String parentFieldId, Set<Object> allIdSet, Object subDetailObj) {
        // 父字段idFieldName
        String newParentFieldId = parentFieldId + ".id";
        // A collection argument is treated as rows of single-reference fields, each read through
        // the field.id path.
        if (subDetailObj instanceof DynamicObjectCollection) {
            getDynColDataId(allEntityIdSet, allIdSet, (DynamicObjectCollection) subDetailObj, newParentFieldId, false);
        } else {
            // A single row is read by field name to learn whether the value is a reference or a
            // multi-select collection.
            DynamicObject detailDyn = (DynamicObject) subDetailObj;
            Object subParentDyn = detailDyn.get(parentFieldId);
            // 获取父id
            if (subParentDyn != null) {
                // A collection value is a multi-select field whose ids are read from each
                // element's fbasedataid.id; otherwise the id is read through field.id.
                // Single-reference ids are added even when already known, and getParentEntityData
                // filters those out after loading.
                if (subParentDyn instanceof DynamicObjectCollection) {
                    getDynColDataId(allEntityIdSet, allIdSet, (DynamicObjectCollection) subParentDyn, newParentFieldId, true);
                } else {
                    // 父字段是基础资料
                    allIdSet.add(detailDyn.get(newParentFieldId));
                }
            }
        }
    }

    /**
     * 父id存入parentFieldValueSet
     *
     * @param allEntityIdSet       所有实体id集合
     * @param allIdSet            实体数据id
     * @param subDetailObj         实体动态对象集合
     * @param newParentFieldId 父字段FieldName
     * @param isMulBaseF7      是否是多选字段
     */
    private void getDynColDataId(Set<Object> allEntityIdSet, Set<Object> allIdSet, DynamicObjectCollection subDetailObj, String newParentFieldId, boolean isMulBaseF7) {
        // Ids already in the exclusion set are skipped, so the query asks only for parents not yet
        // collected.
        for (DynamicObject dyn : subDetailObj) {
            // Multi-select elements keep the referenced id under fbasedataid.id, not under the
            // field's own path.
            if (isMulBaseF7 && !allEntityIdSet.contains(dyn.get("fbasedataid.id"))) {
                allIdSet.add(dyn.get("fbasedataid.id"));
                continue;
            }
            // Single-reference rows are read through the given path, for example parent.id.
            if (!isMulBaseF7 && !allEntityIdSet.contains(dyn.get(newParentFieldId))) {
                allIdSet.add(dyn.get(newParentFieldId));
            }
        }
    }


    /**
     * 处理数据信息
     */
    public List<Object> handleDataInfo(DynamicObject[] entityDataArr) {
        // Appends one RowDataBo per top-level object to the shared rowDataBoList, so calling it
        // again adds more rows instead of replacing them, and returns the pkIds in input order.
        List<Object> rowPkIdList = new ArrayList<>(10);
        Arrays.stream(entityDataArr).forEach(dyn -> {
            // Top-level objects are converted as non-entry rows with no parent id.
            RowDataBo rowDataBo = convertDynToRowBo(dyn, false, null);
            // Overrides the pk value set during conversion with the object's id property.
            rowDataBo.setPkId(dyn.get("id"));
            // isHisMod is unboxed here and must be non-null; for history entities the row also
            // keeps its business-object id.
            if (isHisMod) {
                rowDataBo.setBoId(dyn.getLong("boid"));
            }
            rowDataBoList.add(rowDataBo);
            rowPkIdList.add(rowDataBo.getPkId());
        });
        return rowPkIdList;
    }


    /**
     * 生成数据结构字符
     */
    public void handleStructLongId(List<TransferDataParamBo> transferDataParamBoList) {
        // 第一层数据
        for (RowDataBo rowDataBo : rowDataBoList) {
            // A top-level row's structural id is its pk as text, for example 1001; each nested
            // level appends "!" plus its own pk.
            rowDataBo.setStructLongId(rowDataBo.getPkId().toString());
            // Only multi-select and entry fields create nested structural ids; other fields have
            // none.
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldType = fieldBo.getFieldType();
                // 多选字段
                if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    // Multi-select values hang directly under the owning row.
                    buildMulBaseStructLongId(rowDataBo, fieldBo);
                }
                // 单据体数据
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                    // Entries recurse, passing this row's structural id as the prefix.
                    buildEntryStructLongId(fieldBo, rowDataBo.getStructLongId());
                }
            }
        }
    }

    /**
     * 为多选字段生成数据结构字符
     */
    private void buildMulBaseStructLongId(RowDataBo rowDataBo, FieldBo fieldBo) {
        // Each selected value's row gets the owner's id plus "!" plus its own pk, for example
        // 1001!7.
        List<RowDataBo> mulRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
        for (RowDataBo mulBaseRowData : mulRowDataBoList) {
            // 生成结构字符
            mulBaseRowData.setStructLongId(rowDataBo.getStructLongId() + "!" + mulBaseRowData.getPkId());
        }
    }


    /**
     * 为单据体数据生成数据结构字符
     */
    private void buildEntryStructLongId(FieldBo fieldBo, Object parentStructLongId) {
        // The local list holds the entry's own rows and shadows the shared rowDataBoList field.
        List<RowDataBo> rowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
        // Empty entries produce no structural ids.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        // 循环分录数据生成数据结构字符
        for (RowDataBo entryRowDataBo : rowDataBoList) {
            // 生成结构字符
            entryRowDataBo.setStructLongId(parentStructLongId + "!" + entryRowDataBo.getPkId());
            // 遍历单据体属性
            for (FieldBo entryFieldBo : entryRowDataBo.getFieldBoList()) {
                // Header 1001, entry row 5 and sub-entry row 9 give 1001!5!9; a multi-select value
                // 7 on row 5 gives 1001!5!7. Only sub-entry fields recurse from here.
                String entryFieldType = entryFieldBo.getFieldType();
                // 多选
                if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(entryFieldType)) {
                    buildMulBaseStructLongId(entryRowDataBo, entryFieldBo);
                }
                // 嵌套单据体数据
                if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(entryFieldType)) {
                    buildEntryStructLongId(entryFieldBo, entryRowDataBo.getStructLongId());
                }
            }
        }
    }

    /**
     * 设置行数据索引
     */
    protected void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {
    }


    /**
     * 解析实体数据信息
     */
    private void analysisEntityInfo(List<TransferDataParamBo> transferDataParamBoList) {
        // Only the first parameter's entity type is read, so the list must be non-empty or get(0)
        // throws.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        // 解析数据库路由信息
        this.dbRouteKey = dataEntityType.getDBRouteKey();
        // appId and dbRouteKey are later handed to every CtrlRelTableBo.
        this.appId = dataEntityType.getAppId();
        // The entity type's alias serves as the main table name; getCtrRelData appends suffixes to
        // it to name the control tables.
        this.mainTableName = dataEntityType.getAlias();
        // 获取全部关联F7属性
        analysisEntityAllRefF7Pro();

        //解析特殊业务
        analysisOtherBiz(transferDataParamBo);
    }

    /**
     * 获取控制关联表数据
     */
    public void queryCtrRelTableData(DynamicObject[] entityDataArr) {
        // The control strategy row is looked up by entity number in bd_bddefctrlstrtgy.
        IBaseEntityService bdDefCtrlService = CommonEntityServiceFactory.getEntityService("bd_bddefctrlstrtgy");
        DynamicObject bdDefCtrDyn = bdDefCtrlService.queryOne("id,datatype", new QFilter[]{new QFilter("basedataid", "=", entityNumber)});
        // Without a strategy row, ctrlRelTableBoList is left as it was.
        if (bdDefCtrDyn == null) {
            return;
        }

        // Only a strategy whose datatype equals "2" produces control-table scripts; any other
        // value leaves ctrlRelTableBoList unchanged.
        if (StringUtils.equals(bdDefCtrDyn.getString("datatype"), "2")) {
            // 构造ksql
            List<Object> entityDataIdList = Arrays.stream(entityDataArr).map(dyn -> dyn.get("id")).collect(Collectors.toList());
            // Every loaded id, tree parents included, is passed on to the script builder.
            getCtrRelData(entityDataIdList, mainTableName);
        }
    }

    /**
     * 获取控制关联表数据
     */
    public void getCtrRelData(List<Object> entityDataIdList, String mainTableName) {
        // The list is cleared first, so the result reflects only this call's ids.
        ctrlRelTableBoList.clear();
        // 查询usereg表数据
        CtrlRelTableBo ctrlRelTableUseRegBo = getTableKsqlData(mainTableName + "usereg", "FDATAID", entityDataIdList);
        // Three companion tables are tried by suffix; for a main table T_DEMO they are
        // T_DEMOusereg, T_DEMOexc and T_DEMO_u. A table that does not exist returns null and is
        // skipped.
        if (!ObjectUtils.isEmpty(ctrlRelTableUseRegBo)) {
            ctrlRelTableBoList.add(ctrlRelTableUseRegBo);
        }
        // 查询exc表数据
        CtrlRelTableBo ctrlRelTableExcBo = getTableKsqlData(mainTableName + "exc", "FDATAID", entityDataIdList);
        if (!ObjectUtils.isEmpty(ctrlRelTableExcBo)) {
            ctrlRelTableBoList.add(ctrlRelTableExcBo);
        }
        // 查询u表数据
        CtrlRelTableBo ctrlRelTableUBo = getTableKsqlData(mainTableName + "_u", "FDATAID", entityDataIdList);
        if (!ObjectUtils.isEmpty(ctrlRelTableUBo)) {
            ctrlRelTableBoList.add(ctrlRelTableUBo);
        }
    }

    /**
     * 根据表名查询出相应的ksql数据
     */
    public CtrlRelTableBo getTableKsqlData(String tableName, String filterField, List<Object> entityDataIdList) {
        // An empty table name or id list yields null, so the caller adds nothing.
        if (StringUtils.isEmpty(tableName) || CollectionUtils.isEmpty(entityDataIdList)) {
            return null;
        }

        // The entity, app and route are copied into the result so the script can be replayed
        // against the same route.
        CtrlRelTableBo ctrlRelTableBo = new CtrlRelTableBo(entityNumber, appId, dbRouteKey);
        // 构建数据库路由
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // 判断表是否存在，若不存在则返回空
        if (!DB.exitsTable(dbRoute, tableName)) {
            // A missing table is logged and skipped, not treated as an error.
            LOG.info("tableName={},is,not,exits", tableName);
            return null;
        }

        // The where clause stays empty when filterField is empty, and the script then covers the
        // whole table.
        StringBuilder strWhere = new StringBuilder();
        // Numeric route, taken for every entity for which isNotStrId is true: ids [11, 12] give
        // "FDATAID in (11,12) ". Each id must parse as a long, or NumberFormatException is thrown.
        if (StringUtils.isNotEmpty(filterField) && isNotStrId(getEntityNumber())) {
            strWhere.append(filterField).append(" in (");
            for (int i = 0; i < entityDataIdList.size(); i++) {
                if (i > 0) {
                    strWhere.append(',');
                }
                strWhere.append(Long.parseLong(entityDataIdList.get(i).toString()));
            }
            strWhere.append(") ");
        } else if (StringUtils.isNotEmpty(filterField) && !isNotStrId(getEntityNumber())) {
            strWhere.append(filterField).append(" in ('");
            for (int i = 0; i < entityDataIdList.size(); i++) {
                if (i > 0) {
                    strWhere.append("','");
                }
                // Single quotes are doubled, so ids [a, b'c] give "FDATAID in ('a','b''c')".
                strWhere.append(entityDataIdList.get(i).toString().replace("'", "''"));
            }
            strWhere.append("')");
        }
        // The table name, script and filter column are stored together for later replay.
        String ksql = getTableKSql(tableName, dbRoute, strWhere);
        ctrlRelTableBo.setTableName(tableName);
        ctrlRelTableBo.setKsql(ksql);
        ctrlRelTableBo.setCtrEntityField(filterField);
        return ctrlRelTableBo;
    }


    /**
     * Builds insert statements for the rows matching strWhere, using every column the database
     * reports for the table.
     */
    public String getTableKSql(String tableName, DBRoute dbRoute, StringBuilder strWhere) {
        LOG.info("getTableKSql,tableName={},strWhere={}", tableName, strWhere);
        // 构建数据库脚本工具类
        PreInsDataScriptBuilder preInsDataScriptBuilder = new PreInsDataScriptBuilder();
        // 获取全部字段
        List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
        // Tables without a primary key are rejected with a 501-coded HDTCBizException before any
        // script is built.
        List<String> pkColNameList = DB.getPrimaryKeys(dbRoute, tableName);
        if (CollectionUtils.isEmpty(pkColNameList)) {
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(),
                    String.format(ResManager.loadKDString("%s表未定义主键，不能生成脚本！", "EntityBo_0", "hdtc-hrcc-business", new Object[0]), tableName)));
        }
        // For tables whose name contains usereg, fmasterid is dropped from the column list, so the
        // generated inserts leave it out.
        if (tableName.toLowerCase().contains("usereg")) {
            columnNames.remove("fmasterid");
        }
        // The builder returns a map, and its sql entry is taken as the script text.
        return preInsDataScriptBuilder.genInsertSQLScript(dbRoute, tableName, String.join(",", columnNames), strWhere.toString(), null, null).get("sql").toString();
    }

    private QFilter getEntityDataFilter(List<TransferDataParamBo> transferDataParamBoList) {
        // The filter is built from the first parameter that has values, and later parameters are
        // joined onto it.
        QFilter filter = null;
        // A null or empty list gives null, which makes generateEntityData return before loading.
        if (ObjectUtils.isEmpty(transferDataParamBoList)) {
            return null;
        }
        // 数据参数列表
        // 构建新的where条件
        QFilter hisEffVerFilter = buildHisEffVerFilter();
        // The same history filter object is and-ed into the first filter and into every
        // sub-filter.
        for (TransferDataParamBo entityFilterBo : transferDataParamBoList) {
            List<Object> fieldValueList = entityFilterBo.getFieldValueList();
            // Parameters without values contribute nothing; if none have values the result is
            // null.
            if (CollectionUtils.isEmpty(fieldValueList)) {
                continue;
            }
            String cpFieldPro = entityFilterBo.getFieldKey();
            // Metadata is fetched for every parameter, and the id property decides whether a
            // history entity's first id filter switches to boid.
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            IDataEntityProperty idProperty = mainEntityType.getProperties().get("id");
            // The first parameter with values starts the filter, and its connect condition is
            // ignored.
            if (filter == null) {
                // 第一个添加
                if (isHisMod && "id".equals(cpFieldPro)
                        && idProperty instanceof LongProp) {
                    // For a history entity whose id property is a LongProp, an id parameter is
                    // matched against boid with "in", whatever comparison the parameter carries.
                    filter = new QFilter("boid", "in", entityFilterBo.getFieldValueList());
                } else {
                    // Otherwise the parameter's own field, comparison and value list are used as
                    // given.
                    filter = new QFilter(entityFilterBo.getFieldKey(), entityFilterBo.getCp(), entityFilterBo.getFieldValueList());
                }
                // 历史数据
                if (hisEffVerFilter != null) {
                    // Without this, history entities would also load non-effective versions unless
                    // all history was requested.
                    filter.and(hisEffVerFilter);
                }
            } else {
                // 是否是历史型实体
                QFilter subFilter;
                // Later parameters switch an id filter to boid on the history flag alone, without
                // the LongProp check applied to the first one.
                if (isHisMod && "id".equals(cpFieldPro)) {
                    subFilter = new QFilter("boid", "in", entityFilterBo.getFieldValueList());
                } else {
                    subFilter = new QFilter(entityFilterBo.getFieldKey(), entityFilterBo.getCp(), entityFilterBo.getFieldValueList());
                }
                // 历史数据
                if (hisEffVerFilter != null) {
                    // Each sub-filter carries the history filter too, so an or-ed branch is still
                    // limited to effective versions.
                    subFilter.and(hisEffVerFilter);
                }
                // or的情况
                if ("or".equals(entityFilterBo.getConnectCondition())) {
                    // Only an exact "or" joins with or; any other value, null included, joins with
                    // and.
                    filter.or(subFilter);
                    // and
                } else {
                    filter.and(subFilter);
                }
            }
            // 处理可能的的子单据体或分录删除的数据过滤
            buildEntityDelFilter(filter, entityFilterBo);
        }
        // Each delete-filter key was and-ed again after every parameter, so the final filter holds
        // those conditions once per parameter that had values.
        return filter;
    }


    /**
     * 获取历史数据，仅保留生效或者当前版本的过滤条件
     */
    private QFilter buildHisEffVerFilter() {
        // Returns null when the entity is not history-based or when all history is wanted; both
        // flags are unboxed here and must be non-null.
        if (!isHisMod || isNeedAllHis) {
            return null;
        }
        // The inheritance type decides whether one effective version or several may exist.
        EntityInheritTypeEnum entityInheritTypeEnum = HisModelServiceHelper.queryEntityModelType(entityNumber);
        // 单有效
        if (EntityInheritTypeEnum.ONLY_ONE_EFFECT_VERSION.getType().equals(entityInheritTypeEnum.getType())) {
            // Single-effective entities keep only rows whose datastatus equals the effecting
            // status.
            return new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
        } else {
            // 多有效且仅保留当前版本
            QFilter curDataFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            // Other types keep current versions that are also effecting.
            curDataFilter.and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()));
            // The platform's effecting-version filter is or-ed in, so its rows are kept as well,
            // whether or not they are current.
            QFilter effectingVersionQFilter = HisModelCommonService.getInstance().getEffectingVersionQFilter();
            LOG.info("buildHisEffVerFilter,entityNumber={},hisFilter={}", entityNumber, effectingVersionQFilter);
            curDataFilter.or(effectingVersionQFilter);
            return curDataFilter;
        }
    }


    /**
     * 处理可能的的子单据体或分录删除的数据过滤
     */
    private void buildEntityDelFilter(QFilter filter, TransferDataParamBo transferDataParamBo) {
        // Narrows which header rows load, using the same JSON that filterEntityEntryRowData later
        // uses to trim entry rows.
        String entityDelFilterJsonStr = transferDataParamBo.getEntityDelFilterJson();
        if (StringUtils.isNotEmpty(entityDelFilterJsonStr)) {
            JSONObject entityDelFilterJson = JSONObject.parseObject(entityDelFilterJsonStr);
            // Every key becomes a condition and-ed onto the accumulated filter, so an entry key
            // such as entryentity.org.number keeps only headers with at least one matching row.
            for (Map.Entry<String, Object> entry : entityDelFilterJson.entrySet()) {
                String fieldName = entry.getKey();
                Object fieldValue = entry.getValue();
                // 多选
                if (fieldValue instanceof JSONArray) {
                    JSONArray fieldValueArr = (JSONArray) fieldValue;
                    // Array values become "in" conditions, for example {"e.qty":[1,2]} gives e.qty
                    // in (1,2).
                    filter.and(new QFilter(fieldName, "in", fieldValueArr));
                    // 非多选
                } else {
                    // A scalar value becomes an equality condition.
                    filter.and(new QFilter(fieldName, "=", fieldValue));
                }
            }
        }
    }

    /**
     * 获取实体数据过滤条件
     * 1.系统字段ID
     * 2.基础资料属性：number
     * 3.F7关联属性：relF7Name.number
     */
    public QFilter getEntityDataDelOrBakFilter(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo) {
        // 数据信息
        if (CollectionUtils.isEmpty(configItemSyncEntityDataBo.getEntityRowDataBoList())) {
            // No rows means no filter; callers receive null.
            return null;
        }
        List<RowDataBo> entityRowDataBoList = configItemSyncEntityDataBo.getEntityRowDataBoList();
        // Key fields come from the comma-separated text in the sync parameters.
        Set<String> keyFieldSet = getEntityKeyFieldSet(configItemSyncEntityDataBo);
        // pkId->id
        Set<Object> pkIdSet = Sets.newHashSetWithExpectedSize(entityRowDataBoList.size());
        // Rows with the same pkId collapse into one set entry.
        entityRowDataBoList.forEach(rowDataBo -> pkIdSet.add(rowDataBo.getPkId()));
        // 根据id过滤
        QFilter entityDataFilter = new QFilter("id", "in", pkIdSet);
        // The check reads metadata, so the instance's own history flag does not need to be set for
        // this method.
        boolean isHisModEntity = MetadataUtils.hisEntity(entityNumber);
        if (isHisModEntity) {
            // For history entities a row matches when either its id or its boid is among the
            // pkIds.
            entityDataFilter.or(new QFilter("boid", "in", pkIdSet));
        }
        // ************** 基础资料属性、非F7关联属性 **************
        // 根据其他关键字段过滤
        Map<String, List<Object>> keyFieldFilterValueMap = getKeyFieldFilterValueMap(entityRowDataBoList, keyFieldSet);
        // Key-field matching is an alternative: a stored row matches by id, or by all plain key
        // fields together.
        QFilter keyFieldFilter = getKeyFieldFilter(keyFieldFilterValueMap);
        if (keyFieldFilter != null) {
            // This or joins the key-field filter as one unit onto the id filter.
            entityDataFilter.or(keyFieldFilter);
        }
        // ************** F7关联属性 **************
        // 根据其他关键字段过滤
        Map<String, List<Object>> relFieldFilterValueMap = getKeyFieldFilterValueMap(entityRowDataBoList, configItemSyncEntityDataBo.getRelFieldSet());
        // Related F7 fields form a further alternative built the same way.
        QFilter relFieldFilter = getKeyFieldFilter(relFieldFilterValueMap);
        if (relFieldFilter != null) {
            entityDataFilter.or(relFieldFilter);
        }
        // 历史型实体不需要全部历史数据时仅保留数据状态为1的数据
        if (isHisModEntity && configItemSyncEntityDataBo.getNeedAllHis() != null && !configItemSyncEntityDataBo.getNeedAllHis()) {
            // When all-history is explicitly false, datastatus "1" is and-ed onto the whole
            // or-chain; a null setting adds nothing.
            entityDataFilter.and(new QFilter("datastatus", "=", "1"));
        }
        // The serialized filter is logged with the key fields for tracing.
        LOG.info("getEntityKeyFieldFilter,keyFieldSet={},entityKeyFieldFilter={}", keyFieldSet, entityDataFilter.toSerializedString());
        return entityDataFilter;
    }


    /**
     * 获取关键字段集合
     */
    private Set<String> getEntityKeyFieldSet(ConfigItemSyncEntityDataBo configItemSyncEntityDataBo) {
        // A null parameter object yields an empty set.
        Set<String> keyFieldSet = new HashSet<>(16);
        if (configItemSyncEntityDataBo == null) {
            return keyFieldSet;
        }
        // 获取实体关键字段数组
        String entityKeyFields = configItemSyncEntityDataBo.getEntityKeyFields();
        if (StringUtils.isNotEmpty(entityKeyFields)) {
            // Text such as "number,,name" is split on commas and the blank parts dropped, giving
            // {number, name}.
            String[] keyFieldArr = entityKeyFields.split(",");
            if (!ObjectUtils.isEmpty(keyFieldArr)) {
                Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).forEach(keyFieldSet::add);
            }
        }
        return keyFieldSet;
    }

    /**
     * 获取关键字段过滤条件
     */
    public QFilter getKeyFieldFilter(Map<String, List<Object>> keyFieldFilterValueMap) {
        // An empty map yields null, and the caller then adds no key-field condition.
        if (ObjectUtils.isEmpty(keyFieldFilterValueMap)) {
            return null;
        }
        // 将过滤条件按照第一个字段分类存放
        Map<String, QFilter> proFilterMap = new HashMap<>(16);
        // 源自F7关联属性
        Set<String> f7RelProNameSet = new HashSet<>(16);
        // Plain names become "in" filters, and dotted names are set aside to be or-ed onto their
        // base field.
        for (Map.Entry<String, List<Object>> keyFieldFilterEntry : keyFieldFilterValueMap.entrySet()) {
            String keyFieldProName = keyFieldFilterEntry.getKey();
            // 源自F7关联属性，收集起来后续处理
            if (keyFieldProName.contains(".")) {
                // A dotted name such as org.number comes from setF7KeyFieldRelNumberFilterVal and
                // pairs with the plain org filter.
                f7RelProNameSet.add(keyFieldProName);
                continue;
            }
            // 非F7关联属性
            List<Object> fieldFilterValList = keyFieldFilterEntry.getValue();
            // Fields with no collected values add no condition.
            if (CollectionUtils.isEmpty(fieldFilterValList)) {
                continue;
            }
            // Values are deduplicated into a set, giving one "in" filter per plain field.
            proFilterMap.putIfAbsent(keyFieldProName, new QFilter(keyFieldProName, "in", new HashSet<>(fieldFilterValList)));
        }
        // or上F7关联属性
        orF7RelProNumberFilter(keyFieldFilterValueMap, proFilterMap, f7RelProNameSet);

        // The per-field filters are and-ed, so a row must match every key field. For {org:[10],
        // org.number:[A01], name:[x]} the result is org in {10} or org.number in {A01}, and-ed
        // with name in {x}.
        QFilter fieldNameFilter = null;
        // HashMap order decides which filter starts the chain; the others are and-ed onto that
        // first filter object in place.
        for (QFilter keyFieldNameFilter : proFilterMap.values()) {
            if (fieldNameFilter == null) {
                fieldNameFilter = keyFieldNameFilter;
            } else {
                fieldNameFilter.and(keyFieldNameFilter);
            }
        }
        // Null when no plain field had values.
        return fieldNameFilter;
    }


    /**
     * 获取关键字段fieldName和fieldValue集合的map
     * <p>
     * 构建map格式说明：
     * 1.key：字段名
     * 2.value：字段值集合，不考虑其中分录及多选基础资料数据
     */
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        // Either list empty gives an empty map, which getKeyFieldFilter turns into null.
        if (ObjectUtils.isEmpty(entityRowBoList) || ObjectUtils.isEmpty(keyFieldSet)) {
            return new HashMap<>(0);
        }
        Map<String, List<Object>> keyFieldFilterValueMap = new HashMap<>(16);
        for (RowDataBo rowDataBo : entityRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            for (FieldBo fieldBo : fieldBoList) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                // Entry and multi-select fields never contribute filter values.
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                        || EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    continue;
                } else if (keyFieldSet.contains(fieldName)) {
                    // Values build up across all rows, so two rows with number A and B give number
                    // -> [A, B].
                    keyFieldFilterValueMap.putIfAbsent(fieldName, new ArrayList<>(10));
                    List<Object> filterObjList = keyFieldFilterValueMap.get(fieldName);
                    // 无字段类型，直接取值
                    if (StringUtils.isEmpty(fieldType)) {
                        // Plain fields get no type from convertDynToRowBo, so their stored value
                        // is used directly.
                        filterObjList.add(fieldBo.getFieldValue());
                    } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                        // F7关联属性
                        setF7KeyFieldRelNumberFilterVal(keyFieldFilterValueMap, fieldBo, fieldName, filterObjList);
                        // 多语言文本属性
                    } else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldType)) {
                        // A multi-language field contributes only its value in the request
                        // language; other languages are ignored.
                        List<FieldBo> mulFieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                        for (FieldBo mulFieldBo : mulFieldBoList) {
                            String mulLangName = mulFieldBo.getFieldName();
                            if (!StringUtils.equals(mulLangName, localLang)) {
                                continue;
                            }
                            filterObjList.add(mulFieldBo.getFieldValue());
                        }
                    }
                }
            }
        }
        return keyFieldFilterValueMap;
    }


    /**
     * or上F7关联属性
     */
    private void orF7RelProNumberFilter(Map<String, List<Object>> keyFieldFilterValueMap, Map<String, QFilter> proFilterMap, Set<String> f7RelProNameSet) {
        // Each dotted name is or-ed onto the filter of its base field.
        for (String f7RelProName : f7RelProNameSet) {
            // org.number gives org.
            String f7ProName = f7RelProName.split("\\.")[0];
            // The plain filter exists whenever its value list was non-empty;
            // setF7KeyFieldRelNumberFilterVal always adds an id to that list when it adds a
            // number.
            QFilter f7Filter = proFilterMap.get(f7ProName);
            List<Object> f7RelProValList = keyFieldFilterValueMap.get(f7RelProName);
            // Or-ed so that a stored row matches by the reference id or by the referenced number.
            f7Filter.or(new QFilter(f7RelProName, "in", new HashSet<>(f7RelProValList)));
        }
    }

    /**
     * 基础资料关键字关联属性字段过滤条件
     */
    private void setF7KeyFieldRelNumberFilterVal(Map<String, List<Object>> keyFieldFilterValueMap, FieldBo fieldBo, String fieldName, List<Object> filterObjList) {
        // 获取基础资料id和number
        Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
        // The id and number come from the FieldBo list that setBaseData wrote.
        Object pkId = singleF7Map.get("id");
        String number = (String) singleF7Map.get("number");
        // A number is collected under field.number only when it is non-empty.
        if (StringUtils.isNotEmpty(number)) {
            // 将number合并在一个过滤条件里面
            String f7NumberPro = fieldName + "." + "number";
            keyFieldFilterValueMap.putIfAbsent(f7NumberPro, new ArrayList<>(10));
            keyFieldFilterValueMap.get(f7NumberPro).add(number);
        }
        // The id is always added to the plain field's list, even when it is null.
        filterObjList.add(pkId);
    }

    /**
     * 实体数据Dyn转rowBo
     *
     * @param dyn               实体动态对象
     * @param isEntryOrSubEntry 是否是单据体
     */
    public RowDataBo convertDynToRowBo(DynamicObject dyn, boolean isEntryOrSubEntry, Object parentId) {
        // Null input gives null; entry conversion then adds that null to the row list.
        if (ObjectUtils.isEmpty(dyn)) {
            return null;
        }
        // A type without properties also gives null.
        DataEntityPropertyCollection dePros = dyn.getDataEntityType().getProperties();
        if (CollectionUtils.isEmpty(dePros)) {
            return null;
        }
        // 创建数据行Bo对象
        RowDataBo rowDataBo = new RowDataBo();
        // 字段List
        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
        // Properties are visited in metadata order, and the FieldBo list follows that order.
        for (IDataEntityProperty pro : dePros) {
            String proName = pro.getName();
            Object value = dyn.get(proName);

            // Names ending in _id are skipped, because the base-data object property carries the
            // id; on import getProperty maps such names back to the base property.
            if (proName.endsWith("_id") || StringUtils.isEmpty(proName)) {
                continue;
            }
            // 为空不装配
            if (isFieldValueEmpty(pro, value)) {
                // Empty values are not exported; a multi-language value counts as empty only when
                // every translation is empty.
                continue;
            }
            FieldBo fieldBo = new FieldBo();
            // 分类字段
            if (pro instanceof ItemClassProp) {
                // An item-class field is exported like base data, and its type marker is then
                // replaced by the item-class type.
                setBaseData(dyn, proName, (DynamicObject) value, fieldBo, isEntryOrSubEntry);
                // 分类标识字段配置实体编码
                ItemClassProp itemClassProp = (ItemClassProp) pro;
                // The referenced entity number is read from the companion type property on the
                // same row.
                fieldBo.setItemClassEntityNum(dyn.getString(itemClassProp.getTypePropName()));
                fieldBo.setFieldType(EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType());
            } else if (pro instanceof BasedataProp && value instanceof DynamicObject) {
                // 基础资料类型字段
                setBaseData(dyn, proName, (DynamicObject) value, fieldBo, isEntryOrSubEntry);
            } else if (value instanceof DynamicObjectCollection && (pro instanceof EntryProp)) {
                // Entry rows are converted one by one into nested RowDataBo values.
                List<RowDataBo> entryRowBoList = new ArrayList<>(10);
                DynamicObjectCollection dyEntryCol = (DynamicObjectCollection) value;
                // 单据体行逐行转换
                for (DynamicObject dyEntry : dyEntryCol) {
                    // Each entry row is converted as an entry row, with the owning object's id as
                    // its parent id.
                    entryRowBoList.add(convertDynToRowBo(dyEntry, true, dyn.get("id")));
                }
                fieldBo.setFieldName(proName).setFieldValue(entryRowBoList);
                // The type marker tells consumers whether the nested rows came from a sub-entry or
                // an entry.
                if (pro instanceof SubEntryProp) {
                    fieldBo.setFieldType(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType());
                } else {
                    // 将整个分录的属性放在一个RowBo属性值集合内
                    fieldBo.setFieldType(EntityPropertyTypeEnum.ENTRY_PROP.getByType());
                }
            } else if (pro instanceof MuliLangTextProp) {
                // 多语言文本类型字段
                convertMulLangTextPropToBo(proName, (OrmLocaleValue) value, fieldBo);
            } else if (pro instanceof DateTimeProp) {
                // 日期类型转换
                setDateTypeData(proName, value, fieldBo);
            } else if (pro instanceof MulBasedataProp && (value instanceof MulBasedataDynamicObjectCollection)) {
                // 多选基础资料类型字段
                convertMulBaseDataPropToBo(dyn, proName, (MulBasedataDynamicObjectCollection) value, fieldBo, isEntryOrSubEntry);
            } else if (pro instanceof LongProp && StringUtils.isEmpty(pro.getAlias())) {
                // A long property with no column alias, such as a key not mapped to a column,
                // keeps its value but gets no type and no custom value.
                fieldBo.setFieldName(proName).setFieldValue(value);
            } else if (StringUtils.isEmpty(pro.getAlias())) {
                // Any other property without a column alias is not exported.
                continue;
            } else {
                // 其他类型字段
                fieldBo.setFieldName(proName).setFieldValue(value);
                // Plain column values are stored twice, as the value and as the custom value.
                fieldBo.setFieldName(proName).setCustomValue(value);
            }
            fieldBoList.add(fieldBo);
        }
        // Entry and multi-select rows keep the platform pk value; for top-level rows
        // handleDataInfo replaces it with the id property.
        rowDataBo.setPkId(dyn.getPkValue());
        rowDataBo.setParentId(parentId);
        rowDataBo.setFieldBoList(fieldBoList);
        return rowDataBo;
    }

    private boolean isFieldValueEmpty(IDataEntityProperty pro, Object value) {
        // The multi-language value is read as a map from language to text.
        if (pro instanceof MuliLangTextProp) {
            Map<String, String> mulLangTextMap = (Map<String, String>) value;
            boolean isMulLangEmpty = true;
            for (Map.Entry<String, String> mulEntry : mulLangTextMap.entrySet()) {
                String mulVal = mulEntry.getValue();
                // One non-empty translation is enough to export the field.
                if (StringUtils.isNotEmpty(mulVal)) {
                    isMulLangEmpty = false;
                    break;
                }
            }
            return isMulLangEmpty;
        } else {
            // Other types use the shared emptiness check.
            return ObjectUtils.isEmpty(value);
        }
    }

    /**
     * 转换多选基础资料类型字段
     */
    private void convertMulBaseDataPropToBo(DynamicObject dyn, String proName, MulBasedataDynamicObjectCollection value, FieldBo fieldBo, boolean isEntryOrSubEntry) {
        // Each selected element becomes its own RowDataBo, carrying the element's fields such as
        // pkid and fbasedataid.
        MulBasedataDynamicObjectCollection mulBaseDataDynCol = value;
        List<RowDataBo> mulBaseRowBoList = new ArrayList<>(10);
        for (DynamicObject mulBaseDyn : mulBaseDataDynCol) {
            // Elements are converted with the owning row's entry flag and with that row's id as
            // their parent.
            mulBaseRowBoList.add(convertDynToRowBo(mulBaseDyn, isEntryOrSubEntry, dyn.get("id")));
        }
        fieldBo.setFieldName(proName).setFieldValue(mulBaseRowBoList);
        // 设置类型为多选类型
        fieldBo.setFieldType(EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType());
        // On entry rows the owning row's id is recorded so that handleEntryMulBaseDataPro can find
        // that row again on import.
        if (isEntryOrSubEntry) {
            // 所在行id
            fieldBo.setParentId(dyn.get("id"));
        }
    }

    /**
     * 转换多语言文本类型字段
     */
    private void convertMulLangTextPropToBo(String proName, OrmLocaleValue value, FieldBo fieldBo) {
        // Each language becomes a child FieldBo, so {en_US: Name, fr_FR: Nom} gives two children
        // named after the language keys.
        OrmLocaleValue ormLocaleValue = value;
        List<FieldBo> mulFieldBoList = new ArrayList<>(10);
        for (Map.Entry<String, String> ormLocal : ormLocaleValue.entrySet()) {
            FieldBo mulFieldBo = new FieldBo();
            mulFieldBo.setFieldName(ormLocal.getKey()).setFieldValue(ormLocal.getValue());
            mulFieldBoList.add(mulFieldBo);
        }
        // The parent FieldBo holds the child list rather than a single string.
        fieldBo.setFieldName(proName).setFieldValue(mulFieldBoList);
        fieldBo.setFieldType(EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType());
    }

    /**
     * 设置F7基础资料属性值
     */
    private void setBaseData(DynamicObject dyn, String proName, DynamicObject value, FieldBo fieldBo, boolean isEntryOrSubEntry) {
        // Reduces a reference to an id plus, when available, its number.
        DynamicObject baseDyn = value;
        DataEntityPropertyCollection baseDataPros = baseDyn.getDataEntityType().getProperties();
        Object pkId = baseDyn.get("id");
        List<FieldBo> f7BoList = new ArrayList<>(10);
        FieldBo f7IdBo = new FieldBo();
        // The id is always element 0 and the number, when present, element 1; setBaseDataPro
        // relies on this order.
        f7IdBo.setFieldName("id").setFieldValue(pkId);
        f7BoList.add(f7IdBo);
        // F7对象的属性
        Set<String> baseDataFieldNameSet = baseDataPros.stream().map(IMetadata::getName).collect(Collectors.toSet());
        // The number is exported only when the referenced type has a number property.
        if (baseDataFieldNameSet.contains("number")) {
            FieldBo f7NumBo = new FieldBo();
            f7NumBo.setFieldName("number").setFieldValue(baseDyn.getString("number"));
            f7BoList.add(f7NumBo);
        }
        // The id is also kept as relF7IdVal for consumers that need only the reference id.
        fieldBo.setFieldName(proName).setFieldValue(f7BoList).setRelF7IdVal(pkId);
        fieldBo.setFieldType(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType());

        // The parent id is recorded only for entry rows whose type has an id property.
        boolean containerId = dyn.getDataEntityType().getProperties().containsKey("id");
        if (isEntryOrSubEntry && containerId) {
            // 所在行id
            fieldBo.setParentId(dyn.get("id"));
        }
    }


    /**
     * 设置日期类型值
     *
     * @param proName 字段Name
     * @param value   字段值
     * @param fieldBo 字段对象
     */
    private void setDateTypeData(String proName, Object value, FieldBo fieldBo) {
        // Timestamp is a subclass of Date, so it also takes this branch; both store epoch
        // milliseconds, for example 1000 for one second after the epoch.
        if (value instanceof Date) {
            fieldBo.setFieldName(proName).setFieldValue(((Date) value).getTime());
        } else {
            Timestamp time = (Timestamp) value;
            if (!ObjectUtils.isEmpty(time)) {
                fieldBo.setFieldName(proName).setFieldValue(time.getTime());
            }
        }
    }


    /**
     * 分析实体所有的F7属性信息
     */
    public void analysisEntityAllRefF7Pro() {
        // Records every F7 property of the entity together with the base entity it references.
        Map<String, IDataEntityProperty> allRefF7EntityPropertyMap = MetadataUtils.getAllRefF7EntityProperty(this.entityNumber);
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allRefF7EntityPropertyMap.entrySet()) {
            String proName = propertyEntry.getKey();
            IDataEntityProperty property = propertyEntry.getValue();
            // Every returned property is cast to IBasedataField to read its base entity id.
            String baseEntityId = ((IBasedataField) property).getBaseEntityId();
            // Entries build up across calls, and an existing property name is overwritten.
            relF7ProVsF7EntityNumMap.put(proName, baseEntityId);
            relF7ProSet.add(proName);
        }
    }

    /**
     * Hook called last by analysisEntityInfo with the first transfer parameter; it does nothing in
     * this class.
     */
    protected void analysisOtherBiz(TransferDataParamBo transferDataParamBo) {
    }

    /**
     * Bo字段集合转实体集合
     */
    public void boToDynamicObject(DynamicObject currentObj, RowDataBo rowDataBo) {
        // A null row, a null object or an empty field list leaves the object unchanged.
        if (ObjectUtils.isEmpty(rowDataBo) || ObjectUtils.isEmpty(currentObj) || CollectionUtils.isEmpty(rowDataBo.getFieldBoList())) {
            return;
        }

        IDataEntityType curEntityDataEntityType = currentObj.getDataEntityType();
        // The type name decides inside idCovert whether ids are parsed as long.
        String entityName = curEntityDataEntityType.getName();
        // 遍历当前赋值的属性
        DataEntityPropertyCollection properties = curEntityDataEntityType.getProperties();
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            String boProName = fieldBo.getFieldName();
            // Names ending in _id resolve to their base property when one exists, for example
            // org_id to org.
            IDataEntityProperty prop = getProperty(properties, boProName);

            // Fields unknown to the target type are ignored.
            if (ObjectUtils.isEmpty(prop)) {
                continue;
            }
            String propName = prop.getName();
            // id结尾的忽略
            if (propName.endsWith("_id")) {
                // Properties whose own name ends in _id are never written directly.
                continue;
            }
            // 获取字段值
            Object fieldValue = fieldBo.getFieldValue();
            // 1.set id
            if ("id".equals(propName)) {
                // The id is converted per entity through idCovert.
                currentObj.set(prop, idCovert(entityName, fieldValue));
                // 2.F7/基础资料类
            } else if (prop instanceof BasedataProp) {
                // Base-data fields receive a reference shell holding the id and, when present, the
                // number.
                setBaseDataPro(currentObj, fieldValue, prop, prop.getName());
                // 2.2 多选类
            } else if (prop instanceof MulBasedataProp) {
                // Header multi-select values are appended to the existing collection.
                handleMulBaseDataPro(fieldBo, currentObj, propName);
                // 3.日期类型
            } else if (prop instanceof DateTimeProp) {
                // Dates accept Timestamp, Date, Long, Excel-style Double or date text; anything
                // unparseable becomes null.
                currentObj.set(propName, objToTime(fieldValue));
                // 4.金额数量
            } else if (prop instanceof DecimalProp) {
                // Decimal text may contain thousands separators; a lone "-" or an empty value
                // becomes zero.
                currentObj.set(prop, num(fieldValue));
                // 5.boolean
            } else if (prop instanceof BooleanProp) {
                currentObj.set(propName, booleanPro(fieldValue));
                // 6.entry
            } else if (prop instanceof EntryProp) {
                // Entries replace the existing rows of the entry.
                List<RowDataBo> entryRowBoList = ConfItemUtils.getRowDataBoList(fieldValue);
                boToEntry(currentObj, entryRowBoList, prop.getName());
                // 7.多语言文本
            } else if (prop instanceof MuliLangTextProp) {
                setMulLangTextPro(currentObj, ConfItemUtils.getFieldBoList(fieldValue), propName);
                // 8.整数
            } else if (prop instanceof IntegerProp) {
                // Integers are parsed from the value's text, so 3 and "3" work while "3.0" throws
                // NumberFormatException.
                currentObj.set(prop, Integer.parseInt(fieldValue.toString()));
            } else if (prop instanceof LongProp) {
                // Long properties also go through idCovert.
                currentObj.set(prop, idCovert(entityName, fieldValue));
            } else {
                // 字符串
                currentObj.set(propName, fieldValue);
            }
        }
    }

    /**
     * 获取当前字段属性
     */
    public IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String proKey) {
        // Direct lookup by name first.
        IDataEntityProperty prop = properties.get(proKey);
        if (proKey.endsWith("_id")) {
            // org_id becomes org; if org exists it replaces the direct match, otherwise the _id
            // property found directly is kept.
            String bdKey = proKey.substring(0, proKey.lastIndexOf("_id"));
            IDataEntityProperty bdProp = properties.get(bdKey);
            if (!ObjectUtils.isEmpty(bdProp)) {
                prop = bdProp;
            }
        }
        return prop;
    }

    /**
     * 非字符串型id
     */
    public boolean isNotStrId(String entityName) {
        // True for every entity except sch_job, sch_schedule, bos_entityobject and sch_taskdefine;
        // for those four, idCovert parses ids as long and getTableKsqlData may quote them.
        return !"sch_job".equals(entityName) && !"sch_schedule".equals(entityName)
                && !"bos_entityobject".equals(entityName) && !"sch_taskdefine".equals(entityName);
    }

    /**
     * id转化
     */
    public Object idCovert(String entityName, Object id) {
        // For all other entities the id passes through untouched.
        if (isNotStrId(entityName)) {
            return id;
        }
        try {
            // "123" becomes 123L; a failed parse is logged and the original value returned, so
            // "abc" stays "abc".
            id = Long.parseLong(id.toString());
        } catch (NumberFormatException exception) {
            LOG.error("idCovert发生异常", exception);
        }
        return id;
    }

    /**
     * 设置F7基础资料属性值
     */
    public void setBaseDataPro(DynamicObject currentObj, Object f7FieldValue, IDataEntityProperty prop, String baseProName) {
        // The value is expected as the FieldBo list that setBaseData wrote; an empty list leaves
        // the property unset.
        List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(f7FieldValue);
        if (CollectionUtils.isEmpty(f7FieldBoList)) {
            return;
        }
        BasedataProp baseDataPro = (BasedataProp) prop;
        String baseEntityId = baseDataPro.getBaseEntityId();
        // An empty object of the referenced base entity serves as the reference shell.
        HRBaseServiceHelper refBaseHelper = new HRBaseServiceHelper(baseEntityId);
        DynamicObject baseDyn = refBaseHelper.generateEmptyDynamicObject();
        // 基础对象数据对象id
        FieldBo idFieldBo = f7FieldBoList.get(0);
        // The number is set only when the referenced type has one and exactly two FieldBo are
        // present, in the id-then-number order.
        boolean isContainNumber = baseDyn.getDataEntityType().getProperties().containsKey("number");
        if (isContainNumber && (f7FieldBoList.size() == 2)) {
            baseDyn.set("number", f7FieldBoList.get(1).getFieldValue());
        }
        // 存在基础对象赋值对象数据对象id
        baseDyn.set("id", idFieldBo.getFieldValue());
        // Only the id and possibly the number are attached; no other base-data fields are loaded.
        currentObj.set(baseProName, baseDyn);
    }

    /**
     * Searches every entry of currentObj for the row whose id equals the field's parentId, which
     * convertMulBaseDataPropToBo recorded at export, and appends the selected values there. That
     * row must already carry its id, and boToEntry sets ids in the order the fields arrive.
     */
    public void handleEntryMulBaseDataPro(FieldBo mulFieldBo, DynamicObject currentObj, String propName) {
        // 当前单据，在单据体中查找
        IDataEntityType dataEntityType = currentObj.getDataEntityType();
        // Every entry is searched, because the FieldBo does not say which entry it came from.
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                // 定位到对应单据体，判断该行是否有对应含有的多选F7字段
                MulBasedataDynamicObjectCollection entryMulDynCol = null;
                // The entry's item type tells whether the multi-select property exists in this
                // entry.
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getItemType().getProperties();
                DynamicObjectCollection entryDynCol = currentObj.getDynamicObjectCollection(property.getName());
                DynamicObject curEntryDyn = null;
                // The first row with a matching id wins.
                for (DynamicObject dyn : entryDynCol) {
                    // 定位当前分录行对象
                    if (dyn.get("id").equals(mulFieldBo.getParentId())) {
                        curEntryDyn = dyn;
                        break;
                    }
                }
                // Entries without a matching row are skipped.
                if (curEntryDyn != null) {
                    // 找到，执行添加
                    for (IDataEntityProperty iDataEntityProperty : entryProperties) {
                        // The property must be a multi-select property with the requested name.
                        if (iDataEntityProperty instanceof MulBasedataProp && iDataEntityProperty.getName().equals(propName)) {
                            entryMulDynCol = (MulBasedataDynamicObjectCollection) curEntryDyn.getDynamicObjectCollection(propName);
                            break;
                        }
                    }

                    // An entry without that property is skipped.
                    if (entryMulDynCol == null) {
                        continue;
                    }

                    Object mulBaseDataObj = mulFieldBo.getFieldValue();
                    List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(mulBaseDataObj);
                    // 当前赋值的属性
                    DynamicObjectType dynamicObjectType = entryMulDynCol.getDynamicObjectType();
                    // No selected rows means nothing is appended.
                    if (CollectionUtils.isEmpty(mulBaseRowBoList)) {
                        continue;
                    }
                    setMulF7Data(entryMulDynCol, mulBaseRowBoList, dynamicObjectType);
                }
            }
        }
    }

    /**
     * 设置多选字段
     *
     * @param entryMulDynCol    多选动态字段集合
     * @param mulBaseRowBoList  需要设置的数据
     * @param dynamicObjectType 多选集合属性类型
     */
    private void setMulF7Data(MulBasedataDynamicObjectCollection entryMulDynCol, List<RowDataBo> mulBaseRowBoList, DynamicObjectType dynamicObjectType) {
        // Each RowDataBo becomes a new element of the collection's own type.
        for (RowDataBo rowDataBo : mulBaseRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // Fields are matched by name to the element type's properties.
            DynamicObject mulBaseDyn = new DynamicObject(dynamicObjectType);
            // 设置多选F7字段值
            for (FieldBo fieldBo : fieldBoList) {
                setMulBaseDynByFieldBo(fieldBo, mulBaseDyn);
            }
            // Elements are appended; values already in the collection remain.
            entryMulDynCol.add(mulBaseDyn);
        }
    }

    /**
     * Appends the exported selections to the header's multi-select collection.
     */
    public void handleMulBaseDataPro(FieldBo mulFieldBo, DynamicObject currentObj, String propName) {
        Object mulBaseDataObj = mulFieldBo.getFieldValue();
        List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(mulBaseDataObj);
        // The collection is cast to the multi-select type so the shared setter can append to it.
        MulBasedataDynamicObjectCollection mulBaseColDyn = (MulBasedataDynamicObjectCollection) currentObj.getDynamicObjectCollection(propName);
        // 当前赋值的属性
        DynamicObjectType dynamicObjectType = currentObj.getDynamicObjectCollection(propName).getDynamicObjectType();
        // An empty selection leaves the collection unchanged.
        if (CollectionUtils.isEmpty(mulBaseRowBoList)) {
            return;
        }

        setMulF7Data(mulBaseColDyn, mulBaseRowBoList, dynamicObjectType);
    }


    /**
     * 根据字段bo设置多选F7字段值
     */
    private void setMulBaseDynByFieldBo(FieldBo fieldBo, DynamicObject mulBaseDyn) {
        // Only fbasedataid and pkid are copied onto the element; other names are ignored.
        DataEntityPropertyCollection mulProCol = mulBaseDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty property : mulProCol) {
            // The FieldBo name must equal the element property's name exactly.
            if (!fieldBo.getFieldName().equals(property.getName())) {
                continue;
            }
            // 如果是对应属性，则赋值
            if (property instanceof BasedataProp && "fbasedataid".equals(property.getName())) {
                // The referenced type is taken from the fbasedataid property's base entity.
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                // A new object of that type receives only the id and number.
                DynamicObject baseDyn = new DynamicObject(dataEntityType);
                // The value is the FieldBo list of id and number that setBaseData wrote.
                List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                for (FieldBo bo : fieldBoList) {
                    if ("id".equals(bo.getFieldName())) {
                        baseDyn.set("id", bo.getFieldValue());
                    }
                    if ("number".equals(bo.getFieldName())) {
                        baseDyn.set("number", bo.getFieldValue());
                    }
                }
                // The reference shell is attached as the element's fbasedataid.
                mulBaseDyn.set("fbasedataid", baseDyn);
            } else if (property instanceof LongProp && "pkid".equals(property.getName())) {
                // pkid is copied as is, without conversion.
                mulBaseDyn.set("pkid", fieldBo.getFieldValue());
            }
        }
    }

    /**
     * 将数据转换为日期类型
     * 将各种类型的数据转换为java.sql.Timestamp类型的日期类型
     *
     * @param value 要转换的数据对象，可以是Timestamp、Date、long、double、String类型
     */
    public Timestamp objToTime(Object value) {
        // 对象为空，则直接返回
        if (ObjectUtils.isEmpty(value)) {
            // Null or empty input gives null.
            return null;
        }
        // 传入参数为Timestamp类型，则直接返回
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        // 传入参数为Date，则包装为Timestamp返回
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        // 传入参数为Long，则作为时间戳
        if (value instanceof Long) {
            // A Long is read as epoch milliseconds.
            return new Timestamp((Long) value);
        }
        // 8.64E07 is the number of milliseconds in a day, so 1.5 becomes 129,600,000 ms after the
        // base day.
        if (value instanceof Double) {
            // Excel日期为double类型，按1899-12-30起算的天数换算为毫秒
            double days = (Double) value * 8.64E07;
            // 基准天
            Date zeroDate = DateUtils.stringToDate("1899-12-30", DatePattern.YYYY_MM_DD);
            // If the base date fails to parse, the value is counted from the epoch instead.
            return new Timestamp((long) days + (zeroDate == null ? 0 : zeroDate.getTime()));
        }
        // Text is matched only by length against the two patterns; text of any other length
        // returns null, so numeric strings never reach the digit check below.
        if (value instanceof String) {
            String dateStr = String.valueOf(value);
            Date date = null;
            int length = dateStr.length();
            if (length == DatePattern.YYYY_MM_DD.getValue().length()) {
                date = DateUtils.stringToDate(value.toString(), DatePattern.YYYY_MM_DD);
            } else if (length == DatePattern.YYYY_MM_DD_HH_MM_SS.getValue().length()) {
                date = DateUtils.stringToDate(value.toString(), DatePattern.YYYY_MM_DD_HH_MM_SS);
            }
            // A parse failure also gives null.
            if (date != null) {
                return new Timestamp(date.getTime());
            } else {
                return null;
            }
        }
        // 将对象转换为字符串
        String valueStr = value.toString();
        if (valueStr == null) {
            return null;
        }
        // 去除字符串两端空格
        String trimmed = valueStr.trim();

        if (trimmed.length() == 0) {
            return null;
        }
        // Plain digits are epoch milliseconds, so Integer 86400000 becomes one day after the
        // epoch, while "-5" or "1.5" give null.
        if (isLong(trimmed)) {
            // 符合长整型格式，转为Long表示的时间戳
            return new Timestamp(Long.parseLong(trimmed));
        }
        return null;
    }

    /**
     * 转换为数量对象
     *
     * @param value 对象
     * @return 数量
     */
    public BigDecimal num(Object value) {
        // Null or empty input gives zero instead of null.
        if (ObjectUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // true becomes 1 and false becomes 0.
        if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String strVal = value.toString().trim();
        if (strVal.length() == 0) {
            return BigDecimal.ZERO;
        }
        // "1,234.50" becomes 1234.50.
        if (strVal.indexOf(',') >= 0) {
            // 处理千分位符号的问题
            strVal = strVal.replace(",", "");
        }
        // A lone "-" is zero; any other text that is not numeric throws NumberFormatException from
        // BigDecimal.
        return "-".equals(strVal) ? BigDecimal.ZERO : new BigDecimal(strVal);
    }

    /**
     * 转换为布尔类型值
     *
     * @param obj 对象
     */
    public boolean booleanPro(Object obj) {
        // Null or empty input gives false.
        if (ObjectUtils.isEmpty(obj)) {
            return false;
        }
        // Number类型
        if (obj instanceof Number) {
            // Numbers are truncated to int first, so 0.5 gives false and 2 gives true.
            return ((Number) obj).intValue() != 0;
        }
        String str = obj.toString().trim();
        // 空串
        if (str.length() == 0) {
            return false;
        }
        // The accepted words are true, 1, on, success, yes and ok, in any case; "Yes" gives true,
        // "Y" gives false.
        if ("true".equalsIgnoreCase(str)) {
            return true;
        } else if ("1".equalsIgnoreCase(str)) {
            return true;
        } else if ("on".equalsIgnoreCase(str)) {
            return true;
        } else if ("success".equalsIgnoreCase(str)) {
            return true;
        } else if ("yes".equalsIgnoreCase(str)) {
            return true;
        } else if ("ok".equalsIgnoreCase(str)) {
            return true;
        }
        return false;
    }

    /**
     * 聚合一对多的关系
     */
    private void boToEntry(DynamicObject currentObj, List<RowDataBo> entryRowBoList, String entryKey) {
        // The entry's type name is used by idCovert for row ids.
        String curEntityNumber = currentObj.getDynamicObjectType().getName();
        // 当前单据体
        DynamicObjectCollection entryCol = currentObj.getDynamicObjectCollection(entryKey);
        // Existing entry rows are discarded and rebuilt from the exported rows.
        entryCol.clear();
        DataEntityPropertyCollection properties = entryCol.getDynamicObjectType().getProperties();
        // 添加明细行
        for (RowDataBo rowDataBo : entryRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // One new row is added per RowDataBo before its fields are set.
            DynamicObject newEntry = entryCol.addNew();
            for (FieldBo fieldBo : fieldBoList) {
                String propKey = fieldBo.getFieldName();
                Object fieldValue = fieldBo.getFieldValue();
                // _id names resolve to their base property, as in boToDynamicObject.
                IDataEntityProperty prop = getProperty(properties, propKey);
                // Fields unknown to the entry type are skipped.
                if (ObjectUtils.isEmpty(prop)) {
                    continue;
                }
                String propName = prop.getName();
                // id单独转换后赋值
                if ("id".equals(propName) || prop.getName().equals("entryid")) {
                    // Both id and entryid are converted per entity, and the remaining branches are
                    // skipped.
                    newEntry.set(prop, idCovert(curEntityNumber, fieldValue));
                    continue;
                }
                // 特殊字段：2.F7/基础资料类
                if (prop instanceof BasedataProp) {
                    // Base-data entry fields receive a reference shell.
                    setBaseDataPro(newEntry, fieldValue, prop, propName);
                    // 2.2 多选类
                } else if (prop instanceof MulBasedataProp) {
                    // The header, not the new row, is passed in, because handleEntryMulBaseDataPro
                    // finds the row by the parent id recorded at export.
                    handleEntryMulBaseDataPro(fieldBo, currentObj, propName);
                    // 3.日期类型
                } else if (prop instanceof DateTimeProp) {
                    // Entry dates use the same conversion as header dates.
                    newEntry.set(propName, objToTime(fieldValue));
                    // 4.金额数量
                } else if (prop instanceof DecimalProp) {
                    // Entry decimals are set by property name.
                    newEntry.set(propName, num(fieldValue));
                    // 5.boolean
                } else if (prop instanceof BooleanProp) {
                    // Entry booleans use the same text and number rules.
                    newEntry.set(propName, booleanPro(fieldValue));
                    // 6.子单据体
                } else if (prop instanceof EntryProp) {
                    // A true result means the nested list was empty, and boToEntry then returns at
                    // once, so the remaining fields of this row and all later rows are not set.
                    if (setBoToEntryDyn(newEntry, fieldValue, propName)) {
                        return;
                    }
                    // 7.多语言文本
                } else if (prop instanceof MuliLangTextProp) {
                    List<FieldBo> mulFieldBoList = ConfItemUtils.getFieldBoList(fieldValue);
                    // Multi-language entry values are rebuilt as LocaleString.
                    setMulLangTextPro(newEntry, mulFieldBoList, propName);
                } else {
                    // 默认赋值
                    newEntry.set(propName, fieldValue);
                }
            }
        }
    }

    /**
     * Returns true when there are no nested rows; otherwise it appends and fills them and returns
     * false.
     */
    private boolean setBoToEntryDyn(DynamicObject newEntry, Object fieldValue, String propName) {
        // 存在子分录
        List<RowDataBo> subEntryRowBoList = ConfItemUtils.getRowDataBoList(fieldValue);
        // 校验RowBoList是否存在记录
        if (CollectionUtils.isEmpty(subEntryRowBoList)) {
            return true;
        }
        // 子单据体集合
        DynamicObjectCollection subs = newEntry.getDynamicObjectCollection(propName);
        // Nested rows are appended to the existing collection, not cleared first.
        for (RowDataBo subRowDataBo : subEntryRowBoList) {
            DynamicObject infoDyn = subs.addNew();
            // Each nested row is filled by boToDynamicObject, which handles any deeper nesting.
            boToDynamicObject(infoDyn, subRowDataBo);
        }
        return false;
    }

    /**
     * 设置多语言字符，包装成国际化文本
     *
     * @param newEntry       对象
     * @param mulFieldBoList 多语言
     * @param propName       属性名称
     */
    private void setMulLangTextPro(DynamicObject newEntry, List<FieldBo> mulFieldBoList, String propName) {
        // Each FieldBo name is a language key and its value the text for that language.
        LocaleString localeObj = new LocaleString();
        for (FieldBo fieldBo : mulFieldBoList) {
            // Values are converted with toString, so each translation must be non-null.
            localeObj.put(fieldBo.getFieldName(), fieldBo.getFieldValue().toString());
        }
        // The assembled LocaleString replaces the property's value.
        newEntry.set(propName, localeObj);
    }

    /**
     * 是否为长整型
     *
     * @param dStr 前后去空格的字符串
     */
    public boolean isLong(String dStr) {
        // Only the digits 0 to 9 pass, with no sign, dot or spaces.
        int length = dStr.length();
        for (int index = 0; index < length; index++) {
            char c = dStr.charAt(index);
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        // An empty string passes, because the loop never runs; objToTime rules out empty text
        // before calling this.
        return true;
    }

    /**
     * 获取实体控制机构信息
     */
    public Map<Object, Boolean> getEntityOrgCtrInfo(String entityKey, Set<Object> orgIds) {
        // Maps each requested organization id to whether it is a control unit in the entity's
        // control view.
        Map<Object, Boolean> retMap = new HashMap<>(16);
        // An empty key or an empty id set gives an empty map.
        if (StringUtils.isEmpty(entityKey) || ObjectUtils.isEmpty(orgIds)) {
            return retMap;
        }
        // 组织视图信息
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
        // An entity without a control view gives an empty map.
        if (ctrlView == null) {
            return retMap;
        }
        LOG.info("getEntityOrgCtrInfo entityKey={}, orgIds={}", entityKey, orgIds);
        // 返回控制单元id集合
        Set<Long> orgIdSet = getCuOrgIds(ctrlView, new ArrayList<>(orgIds));
        // Control units map to TRUE, keyed as Long.
        orgIdSet.forEach(orgId -> retMap.put(integerToLong(orgId), Boolean.TRUE));
        // The remaining ids map to FALSE. Integers are normalized to Long so that 5 and 5L share
        // one key; input {5, 6} with 5 a control unit gives {5L: true, 6L: false}.
        orgIds.forEach(orgId -> retMap.putIfAbsent(integerToLong(orgId), Boolean.FALSE));
        return retMap;
    }

    /**
     * Integer转为Long，避免键类型不一致
     */
    private Object integerToLong(Object id) {
        // Only Integer is converted; other types, Long included, pass through.
        if (id instanceof Integer) {
            return Long.parseLong(id.toString());
        }
        return id;
    }


    /**
     * 获取对应控制单元的id信息
     *
     * @param ctrlView 组织视图信息
     * @param orgIds   相关的组织id集合
     */
    private Set<Long> getCuOrgIds(DynamicObject ctrlView, List<Object> orgIds) {
        // The view's pk is read as Long via its text.
        Long viewId = Long.parseLong(ctrlView.getPkValue().toString());
        List<Object> params = new ArrayList<>(10);
        // Parameter order matches the placeholders: the view id first, then each organization id.
        params.add(viewId);
        params.addAll(orgIds);

        // One placeholder per organization, so three ids give "?,?,?"; the caller ensures the list
        // is not empty.
        String orgPlaceholders = orgIds.stream().map(orgId -> "?").collect(Collectors.joining(","));

        // Rows must belong to the view, have fisctrlunit equal to '1' and have an organization id
        // in the list.
        String sql = "select forgid from t_org_structure where fviewid IN (?) and fisctrlunit = '1' and forgid IN (" + orgPlaceholders + ")";

        SqlBuilder builder = new SqlBuilder().append(sql, params.toArray());

        // The query runs on the basedata route, and each forgid is collected as Long.
        return DB.query(DBRoute.basedata, builder, resultSet -> {
            Set<Long> result = new HashSet<>(16);
            while (resultSet.next()) {
                result.add(resultSet.getLong("forgid"));
            }
            return result;
        });
    }

    /**
     * The entityNumber parameter names the entity to query and shadows the field; rows must have
     * filterProperty in filterValSet and pass ENABLE_FILTER.
     */
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet,
                                                                     String entityNumber, String filterProperty) {
        CommonServiceImpl configItemService = new CommonServiceImpl(entityNumber);
        return configItemService.queryOriginalList(selectFields, new QFilter[] {new QFilter(filterProperty, "in", filterValSet), ENABLE_FILTER});
    }


    /**
     * 获取分类字段类型字段Map
     * key分类标识字段名称，value - 获取分类字段类型字段属性
     **/
    public Map<String, String> getItemClassFieldTypeMap(MainEntityType mainEntityType) {
        // Maps the item-class type name that MetadataUtils reports for a field to that field's
        // typePropName.
        Map<String, String> itemClassProVsTypeProMap = new HashMap<>(16);
        // Every field of the entity, entry fields included, is checked.
        Map<String, IDataEntityProperty> allFieldPropertyMap = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFieldPropertyMap.entrySet()) {
            String itemClassTypeProName = MetadataUtils.getItemClassTypeProName(mainEntityType, propertyEntry.getKey());
            // Fields with no item-class type name are skipped.
            if (StringUtils.isEmpty(itemClassTypeProName)) continue;
            // Any field for which a type name was found is cast to ItemClassProp.
            String typePropName = ((ItemClassProp) propertyEntry.getValue()).getTypePropName();
            itemClassProVsTypeProMap.put(itemClassTypeProName, typePropName);
        }
        return itemClassProVsTypeProMap;
    }

    /**
     * 根据分类实体信息集合获取分类字段关联的相关F7 Map
     *
     * @param mainEntityType   分类实体
     * @param rowDataBoList    数据行信息
     * @param proName          分类字段名称
     **/
    public Map<String, List<Map<String, Object>>> getRelItemClassF7Entity(MainEntityType mainEntityType, List<RowDataBo> rowDataBoList, String proName) {
        // Groups the F7 references of item-class rows by the entity named in the type field.
        Map<String, List<Map<String, Object>>> entityVsF7Map = new HashMap<>();
        String itemClassTypeProName = MetadataUtils.getItemClassTypeProName(mainEntityType, proName);
        // Without a type name the result is empty.
        if (StringUtils.isEmpty(itemClassTypeProName)) {
            return entityVsF7Map;
        }
        // key - 分类关联F7内容行id，value-分类实体 + 分类标识关联属性实体标识 + 分类标识关联属性值
        Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap = new HashMap<>(16);
        // First pass: each row's pk is mapped to a bean that holds the entity number read from the
        // type field.
        buildEntityItemClassMapByClassTypeProName(rowDataBoList, itemClassTypeProName, entityItemClassRelBeanMap);
        // 获取分类关联的F7
        Set<Object> rowIdSet = new HashSet<>(16);
        // Second pass: each bean gets the F7 map of the proName field on the same row.
        buildEntityItemCassRelF7(rowDataBoList, proName, entityItemClassRelBeanMap, rowIdSet);
        // key - 分类实体，value-分类关联F7信息
        for (Map.Entry<Object, EntityItemClassRelBean> itemClassRelBeanEntry : entityItemClassRelBeanMap.entrySet()) {
            // Beans whose row had no proName value keep an empty F7 map.
            EntityItemClassRelBean entityItemClassRelBean = itemClassRelBeanEntry.getValue();
            Map<String, Object> itemClassRelF7Map = entityItemClassRelBean.getItemClassRelF7Map();
            // Rows without an F7 value are skipped.
            if (ObjectUtils.isEmpty(itemClassRelF7Map)) {
                continue;
            }
            // The local name shadows the field; it is the entity number read from the type field.
            String entityNumber = entityItemClassRelBean.getItemClassTypeProVal();
            entityVsF7Map.putIfAbsent(entityNumber, new ArrayList<>(10));
            // Rows 1 and 2 that both name entity X give X -> [f7Map1, f7Map2].
            entityVsF7Map.get(entityNumber).add(entityItemClassRelBean.getItemClassRelF7Map());
        }
        return entityVsF7Map;
    }

    /**
     * 获取分类字段分类标识字段的类型
     */
    private Map<Object, EntityItemClassRelBean> buildEntityItemClassMapByClassTypeProName(List<RowDataBo> rowDataBoList, String itemClassTypeProName,
                                                                                         Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap) {
        // Empty input leaves the map unchanged.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return entityItemClassRelBeanMap;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                // 单据体数据
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                    // Entry rows are searched with the same type name.
                    buildEntityItemClassMapByClassTypeProName(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), itemClassTypeProName,
                            entityItemClassRelBeanMap);
                    // 子单据体数据
                } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    // Sub-entry rows are searched the same way.
                    buildEntityItemClassMapByClassTypeProName(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), itemClassTypeProName,
                            entityItemClassRelBeanMap);
                    // 字段名是分类标识字段名称
                } else if (itemClassTypeProName.equals(fieldName)) {
                    // The key is the row pk and the value is cast to String, so the type field
                    // must hold text.
                    entityItemClassRelBeanMap.put(rowDataBo.getPkId(), new EntityItemClassRelBean(rowDataBo.getPkId(), (String) fieldBo.getFieldValue()));
                }
            }
        }
        return entityItemClassRelBeanMap;
    }


    /**
     * 获取分类关联的F7
     */
    private void buildEntityItemCassRelF7(List<RowDataBo> rowDataBoList, String itemClassRelF7ProName,
                                          Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap, Set<Object> rowIdSet) {
        // Empty input ends this branch of the search.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        for (Map.Entry<Object, EntityItemClassRelBean> relBeanEntry : entityItemClassRelBeanMap.entrySet()) {
            Object rowDataPkId = relBeanEntry.getKey();
            // Beans whose row is already resolved are skipped, which ends the search for them in
            // later recursive calls.
            if (rowIdSet.contains(rowDataPkId)) {
                continue;
            }
            for (RowDataBo rowDataBo : rowDataBoList) {
                // Each unresolved bean scans every row, descending into entries, so the cost grows
                // with beans times rows.
                buildRelClassF7BeanMap(itemClassRelF7ProName, entityItemClassRelBeanMap, rowIdSet, relBeanEntry, rowDataBo);
            }
        }
    }

    private void buildRelClassF7BeanMap(String itemClassRelF7ProName, Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap,
                                        Set<Object> rowIdSet, Map.Entry<Object, EntityItemClassRelBean> relBeanEntry, RowDataBo rowDataBo) {
        // Matches one bean against one row and its nested entries.
        EntityItemClassRelBean entityItemClassRelBean = relBeanEntry.getValue();
        Object rowDataPkId = relBeanEntry.getKey();
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();
            // Fields other than the F7 field are only examined for nested rows.
            if (!itemClassRelF7ProName.equals(fieldName)) {
                // Entries and sub-entries are searched recursively for the same bean set.
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    buildEntityItemCassRelF7(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), itemClassRelF7ProName,
                            entityItemClassRelBeanMap, rowIdSet);
                }
                continue;
            }
            // The F7 map is taken only from the row whose pk equals the bean's key; the row is
            // then marked resolved and the scan of this row stops.
            if (rowDataPkId.equals(rowDataBo.getPkId())) {
                entityItemClassRelBean.setItemClassRelF7Map(ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue()));
                rowIdSet.add(rowDataPkId);
                break;
            }
        }
    }

    /**
     * 根据数据行集合信息获取分类实体信息
     *
     * @param rowDataBoList        数据行集合
     * @param itemClassTypeProName 分类标识数据
     * @param idVsEntityNumMap     分类标识关联属性对应实体名称：id - 配置实体
     */
    public Map<Object, String> getItemClassTypeEntityNumByRowData(List<RowDataBo> rowDataBoList,
                                                                  String itemClassTypeProName, Map<Object, String> idVsEntityNumMap) {
        // Fills and returns the caller's map, keyed by row pk.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return idVsEntityNumMap;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                // Once the type field is found the row's loop ends, so entry fields listed after
                // it on the same row are not searched.
                if (StringUtils.equals(fieldName, itemClassTypeProName)) {
                    // The value is cast to String.
                    idVsEntityNumMap.put(rowDataBo.getPkId(), (String) fieldBo.getFieldValue());
                    break;
                }
                // 单据体数据 子单据体数据
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    // Entry and sub-entry rows are searched recursively and add to the same map.
                    getItemClassTypeEntityNumByRowData(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), itemClassTypeProName, idVsEntityNumMap);
                }
            }
        }
        return idVsEntityNumMap;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public Boolean getControlMod() {
        return isControlMod;
    }

    /**
     * Unboxed in generateEntityData, so it must be non-null before generation runs.
     */
    public void setControlMod(Boolean controlMod) {
        isControlMod = controlMod;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public Set<String> getRelF7ProSet() {
        return relF7ProSet;
    }

    public void setRelF7ProSet(Set<String> relF7ProSet) {
        this.relF7ProSet = relF7ProSet;
    }

    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap;
    }

    public Boolean getHisMod() {
        return isHisMod;
    }

    /**
     * Unboxed in handleDataInfo and in the history filter, so it must be non-null before
     * generation runs.
     */
    public void setHisMod(Boolean hisMod) {
        isHisMod = hisMod;
    }

    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    /**
     * Unboxed when the history filter is built, so it must be non-null for history entities.
     */
    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    public List<CtrlRelTableBo> getCtrlRelTableBoList() {
        return ctrlRelTableBoList;
    }

    /**
     * getCtrRelData clears whichever list is set here before refilling it.
     */
    public void setCtrlRelTableBoList(List<CtrlRelTableBo> ctrlRelTableBoList) {
        this.ctrlRelTableBoList = ctrlRelTableBoList;
    }

    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    /**
     * Replaces the shared list; handleDataInfo appends to whatever list is set.
     */
    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        this.rowDataBoList = rowDataBoList;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    public Boolean getTreeEntity() {
        return isTreeEntity;
    }

    /**
     * Defaults to false; parent loading also requires a non-empty parentFieldSet.
     */
    public void setTreeEntity(Boolean treeEntity) {
        isTreeEntity = treeEntity;
    }

    public Set<String> getParentFieldSet() {
        return parentFieldSet;
    }

    /**
     * Names of fields that point at parent rows; they are read only when the entity is a tree
     * entity.
     */
    public void setParentFieldSet(Set<String> parentFieldSet) {
        this.parentFieldSet = parentFieldSet;
    }

    public String getMicroserviceParams() {
        return microserviceParams;
    }

    /**
     * Read by handleCustomRelF7FieldRowData to find the services that merge custom F7 data.
     */
    public void setMicroserviceParams(String microserviceParams) {
        this.microserviceParams = microserviceParams;
    }

    public String getConfItemZipFilePath() {
        return confItemZipFilePath;
    }

    public void setConfItemZipFilePath(String confItemZipFilePath) {
        this.confItemZipFilePath = confItemZipFilePath;
    }

    public List<AttachFileFieldInfoBean> getAttachFileFieldInfoBeanList() {
        return attachFileFieldInfoBeanList;
    }

    public void setAttachFileFieldInfoBeanList(List<AttachFileFieldInfoBean> attachFileFieldInfoBeanList) {
        this.attachFileFieldInfoBeanList = attachFileFieldInfoBeanList;
    }

    public String getEntityDelFilterJson() {
        return entityDelFilterJson;
    }

    public void setEntityDelFilterJson(String entityDelFilterJson) {
        this.entityDelFilterJson = entityDelFilterJson;
    }

    public Boolean getEntryPartSuccess() {
        return entryPartSuccess;
    }

    public void setEntryPartSuccess(Boolean entryPartSuccess) {
        this.entryPartSuccess = entryPartSuccess;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }
}
