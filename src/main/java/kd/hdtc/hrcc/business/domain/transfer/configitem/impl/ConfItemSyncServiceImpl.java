/*
 * Builds lists of field-name-to-value maps that describe config groups (tree nodes), config items
 * and pack schemes, and passes each list to a sync call that pushes the rows onward. Group and
 * item rows come either from database queries filtered by preset flag and ids, or from
 * caller-supplied parameter objects whose values are copied into maps with fixed defaults.
 * syncConfigItem also looks up dependent item ids per config number through the common service and
 * drops items whose lookup failed. It syncs the remaining items, then raises a business exception
 * naming the failed numbers. presetConfItemPackScheme builds nested scheme and entry maps and
 * saves them through a remote service chosen by environment.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemCommonService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemSyncService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductTypeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 配置项领域实体服务
 */
public class ConfItemSyncServiceImpl implements IConfItemSyncService {

    private static final Log LOG = LogFactory.getLog(ConfItemSyncServiceImpl.class);
    /**
     * Key for the preset flag in every outgoing map, whether the map describes a group, an item or
     * a pack scheme.
     */
    private static final String ISPRESET = "ispreset";
    /**
     * 查询配置分组结构（树型）表字段
     */
    private static final String SELECT_CONFIG_TREE_FIELD = "id,name,number,parent,issyspreset,enable,orderfield";

    /**
     * 查询配置项表字段
     */
    private static final String SELECT_CONFIG_ITEM_FIELD = "id,name,number,keyfields,confignumber,"
            + "group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield,pageenterparam";

    /**
     * Source of config item rows for syncConfigItem; like the two services below, it is fetched
     * once per instance from ServiceFactory and shared by all methods.
     */
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    /**
     * Queried only by syncConfigTree to read the group rows to sync.
     */
    private final IConfigGroupEntityService configTreeEntityService = ServiceFactory.getService(IConfigGroupEntityService.class);

    /**
     * Supplies dependency ids per config number and records per-number failures in a map passed in
     * by syncConfigItem.
     */
    private final IConfItemCommonService confItemCommonService = ServiceFactory.getService(IConfItemCommonService.class);

    /**
     * Reads groups whose issyspreset equals the flag, ordered by level, and turns each row into
     * one map. A null or 0 pkId syncs every matching group; any other value narrows the query to
     * that one id. An empty result returns an empty JSONObject without calling the sync service.
     */
    @Override
    public JSONObject syncConfigTree(Long pkId, boolean isSyncSysPreset) {
        QFilter filter = new QFilter("issyspreset", "=", isSyncSysPreset);
        // 0 counts as "no id", so pkId 0 behaves like null and no id condition is added.
        if (pkId != null && pkId != 0) {
            filter.and(new QFilter("id", "=", pkId));
        }
        // 查询抛转目标对象并装置抛转行数据
        DynamicObject[] configTreeArr = configTreeEntityService.query(SELECT_CONFIG_TREE_FIELD, new QFilter[]{filter}, "level");
        List<Map<String, Object>> configTreeList = Lists.newArrayListWithCapacity(configTreeArr.length);
        Arrays.stream(configTreeArr).forEach(config -> {
            Map<String, Object> paramMap = Maps.newHashMap();
            // Root groups have no parent, and their parent.id is sent as 0L instead of null.
            DynamicObject parent = config.getDynamicObject("parent");
            String enable = config.getString("enable");
            boolean isSysPreset = config.getBoolean("issyspreset");
            // 封装抛转行数据
            paramMap.put("id", config.getLong("id"));
            // 系统预置分组保持原编码，其余分组编码添加前缀c_
            paramMap.put("number", isSysPreset ? config.getString("number") : handlePrefixC(config.getString("number")));
            // The localized name is serialized as one JSON string, so all language variants travel
            // in a single value.
            paramMap.put("name", JSONObject.toJSONString(config.getLocaleString("name")));
            paramMap.put("parent.id", parent == null ? 0L : parent.getLong("id"));
            paramMap.put(ISPRESET, isSysPreset);
            // Any value other than "1", including null, is sent as "0"; for example "2" becomes
            // "0" and "1" stays "1".
            paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
            paramMap.put("orderfield", config.getString("orderfield"));
            configTreeList.add(paramMap);
        });
        JSONObject result = new JSONObject();
        // No group matched the filter, so nothing is sent and the caller gets an empty object.
        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }
        // 抛转数据
        return invokeSyncTreeService(configTreeList);
    }

    /**
     * Converts caller-supplied item parameters through getPresetConfItemMap and syncs them in one
     * call. Null or empty input, or an empty converted list, returns an empty JSONObject without
     * invoking the service.
     */
    @Override
    public JSONObject syncHDTCConfigItem(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(presetConfItemParamBoList)) {
            return result;
        }
        List<Map<String, Object>> configItemList = getPresetConfItemMap(presetConfItemParamBoList);
        if (CollectionUtils.isEmpty(configItemList)) {
            return result;
        }
        if (configItemList.size() > 0) {
            List<String> numbers = Lists.newArrayListWithCapacity(configItemList.size());
            configItemList.forEach(item -> numbers.add((String) item.get("number")));
        }
        result = invokeSyncConfItemService(configItemList);
        return result;
    }

    /**
     * Builds one map per parameter object. Every group is marked preset and enabled ("1") whatever
     * its source, and the number is sent as given, without the c_ prefix that syncConfigTree adds
     * to non-preset groups. Empty input returns an empty object.
     */
    @Override
    public JSONObject syncHDTCConfigTree(List<PresetConfTreeParamBo> presetConfTreeParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(presetConfTreeParamBoList)) {
            return result;
        }
        List<Map<String, Object>> configTreeList = new ArrayList<>(10);
        for (PresetConfTreeParamBo presetConfTreeParamBo : presetConfTreeParamBoList) {
            Map<String, Object> treeMap = Maps.newHashMap();
            // Ids and parent ids are copied unchanged, so the caller must supply parent ids that
            // match ids in the same or an earlier sync.
            treeMap.put("id", presetConfTreeParamBo.getPkId());
            treeMap.put("number", presetConfTreeParamBo.getNumber());
            treeMap.put("name", presetConfTreeParamBo.getName());
            treeMap.put("parent.id", presetConfTreeParamBo.getParentId());
            treeMap.put(ISPRESET, Boolean.TRUE);
            treeMap.put("enable", "1");
            treeMap.put("orderfield", presetConfTreeParamBo.getOrderFieldVal());
            configTreeList.add(treeMap);
        }
        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }
        if (configTreeList.size() == 0) {
            List<String> numbers = Lists.newArrayListWithCapacity(configTreeList.size());
            configTreeList.forEach(item -> numbers.add((String) item.get("number")));
        }
        return invokeSyncTreeService(configTreeList);
    }

    /**
     * 获取配置页面信息Map
     */
    private List<Map<String, Object>> getPresetConfItemMap(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        // Each parameter becomes one preset, enabled item map. The item number is also written as
        // page.number, and importtype is "json", unlike the microService import used by
        // convertConfigToMap.
        List<Map<String, Object>> configItemList = new ArrayList<>(10);
        for (PresetConfItemParamBo presetConfItemParamBo : presetConfItemParamBoList) {
            Map<String, Object> presetDataMap = new HashMap<>(16);
            presetDataMap.put("id", presetConfItemParamBo.getPkId());
            presetDataMap.put("name", presetConfItemParamBo.getName());
            presetDataMap.put("number", presetConfItemParamBo.getNumber());
            presetDataMap.put("page.number", presetConfItemParamBo.getNumber());
            presetDataMap.put("group.id", presetConfItemParamBo.getGroupId());
            presetDataMap.put("group.number", presetConfItemParamBo.getGroupNumber());
            presetDataMap.put("configtype", "A");
            presetDataMap.put(ISPRESET, Boolean.TRUE);
            presetDataMap.put("enable", "1");
            presetDataMap.put("supportaddtopacket", true);
            presetDataMap.put("importtype", "json");
            presetDataMap.put("canexportall", true);
            presetDataMap.put("keyfields", presetConfItemParamBo.getKeyFields());
            presetDataMap.put("orderfield", presetConfItemParamBo.getOrderField());
            configItemList.add(presetDataMap);
        }
        return configItemList;
    }

    /**
     * 处理前缀
     *
     * @return java.lang.String
     */
    private String handlePrefixC(String number) {
        // The prefix is added only once: "abc" becomes "c_abc" and "c_abc" stays "c_abc", so
        // repeated syncs never produce "c_c_abc".
        if (number.startsWith("c_")) {
            return number;
        }
        return "c_" + number;
    }

    /**
     * Starts from the always-true condition 1 = 1 so that optional conditions can be chained with
     * and. A null flag selects preset and non-preset items alike, an empty id list selects all
     * ids, and bizdatastate must always equal "1".
     */
    @Override
    public JSONObject syncConfigItem(List<Long> pkIdList, Boolean isSyncSysPreset) {
        QFilter filter = new QFilter("1", "=", 1);
        if (isSyncSysPreset != null) {
            filter = filter.and(new QFilter("issyspreset", "=", (isSyncSysPreset)));
        }
        if (CollectionUtils.isNotEmpty(pkIdList)) {
            filter = filter.and(new QFilter("id", "in", pkIdList));
        }
        filter = filter.and(new QFilter("bizdatastate", "=", "1"));
        JSONObject resultJson = new JSONObject();
        DynamicObject[] configItemArr = configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[]{filter});
        // No rows matched, which is reported as success ("true" as a string) without calling the
        // sync service.
        if (ObjectUtils.isEmpty(configItemArr)) {
            resultJson.put("success", "true");
            return resultJson;
        }
        // Numbers are collected into a set, so rows that share a number trigger only one
        // dependency lookup.
        Set<String> numberSet = Arrays.stream(configItemArr).map(config -> config.getString("number")).collect(Collectors.toSet());
        Map<String, Exception> errEntityNumberMap = new HashMap<>(16);
        Map<String, Set<Long>> allConfItemIdList = new java.util.HashMap<>();
        if (CollectionUtils.isNotEmpty(numberSet)) {
            // errEntityNumberMap is passed in to be filled; its keys are later treated as config
            // numbers that failed and must not be synced.
            allConfItemIdList = confItemCommonService.getAllConfItemIdList(numberSet, errEntityNumberMap);
        }
        List<Map<String, Object>> configItemList = Lists.newArrayList();
        // convertConfigToMap returns null for rows that cannot be sent, and those rows are skipped
        // here.
        for (DynamicObject config : configItemArr) {
            Map<String, Object> paramMap = convertConfigToMap(config, allConfItemIdList, errEntityNumberMap);
            if (paramMap != null) {
                configItemList.add(paramMap);
            }
        }
        // If every row was skipped, success "true" is returned and no exception is raised, even
        // when errEntityNumberMap holds entries.
        if (CollectionUtils.isEmpty(configItemList)) {
            resultJson.put("success", "true");
            return resultJson;
        }
        // The sync runs before the error check, so surviving items are pushed even when the method
        // then throws, and the caller never receives this result.
        JSONObject result = invokeSyncConfItemService(configItemList);
        if (CollectionUtils.isNotEmpty(errEntityNumberMap)) {
            LOG.info("syncConfigItem,is,error.pkIdList={}", pkIdList);
            LOG.info("syncConfigItem,is,error.entityNumberSet={}", errEntityNumberMap.keySet());
            // 组装错误信息，供调用方查看
            StringBuilder errSb = new StringBuilder();
            errEntityNumberMap.values().forEach(e -> {
                // KDException instances are formatted with ThrowableUtils; other exceptions use
                // their toString, and null values are skipped.
                if (e instanceof KDException) {
                    errSb.append(ThrowableUtils.toString(e)).append("\r\n");
                } else if (e != null) {
                    errSb.append(e).append("\r\n");
                }
            });
            LOG.error("syncConfigItem,is,error", errEntityNumberMap.values());
            String errorKeys = String.join(",", errEntityNumberMap.keySet());
            // The error code lists the failed numbers: keys "a" and "b" give
            // "a,b,entityNumber,is,exception." in HashMap iteration order, and the message carries
            // the collected texts separated by CRLF.
            throw new KDBizException(new ErrorCode(errorKeys + ",entityNumber,is,exception.", errSb.toString()), new Object[0]);
        }
        return result;
    }

    /**
     * Builds one map per scheme with a nested packschemeentry list. An entry whose item entity has
     * no metadata is skipped, and a scheme left with no entries is dropped. All remaining schemes
     * are saved in one savePackScheme call, which is made even when that list ends up empty.
     */
    @Override
    public JSONObject presetConfItemPackScheme(List<PackSchemePresetParamBo> packSchemePresetParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(packSchemePresetParamBoList)) {
            return result;
        }
        List<Map<String, Object>> presetMapList = new ArrayList<>(10);
        for (PackSchemePresetParamBo packSchemePresetParamBo : packSchemePresetParamBoList) {
            Map<String, Object> schemeMap = new HashMap<>(16);
            // 打包方案预置
            schemeMap.put("id", packSchemePresetParamBo.getSchemeId());
            schemeMap.put("name", packSchemePresetParamBo.getSchemeName());
            schemeMap.put("number", packSchemePresetParamBo.getSchemeNumber());
            schemeMap.put("enable", "1");
            schemeMap.put(ISPRESET, true);
            schemeMap.put("remarks", packSchemePresetParamBo.getRemarks());
            // 打包方案分录
            List<Map<String, Object>> entryList = new ArrayList<>(10);
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (PackSchemeEntryParamBo packSchemeEntryParamBo : schemeEntryParamBoList) {
                Map<String, Object> entryMap = new HashMap<>(16);
                // 数据id
                entryMap.put("entryid", packSchemeEntryParamBo.getSchemeEntryId());
                // 父分录ID
                entryMap.put("parententryid", 0L);
                // 配置项id
                entryMap.put("itemid", packSchemeEntryParamBo.getSchemeItemId());
                // 导出范围
                entryMap.put("dataselection", "A");
                // 过滤条件，非预置
                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setForList(false);
                List<FilterValue> value = new ArrayList<>(10);
                FilterValue sysPreValue = new FilterValue();
                sysPreValue.setValue("0");
                value.add(sysPreValue);
                // One bracketed row compares the field from getFieldName against the single value
                // "0" using getCompareType, joined by AND.
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("(", packSchemeEntryParamBo.getCompareType(),
                        packSchemeEntryParamBo.getFieldName(), ")", LogicOperate.AND.name(), value);
                filterCondition.addFilterRow(simpleFilterRow);
                CRCondition crCondition = new CRCondition();
                String entityNumber = packSchemeEntryParamBo.getItemNumber();
                // The item entity is checked before its metadata is read; missing metadata only
                // logs and skips this entry.
                if (!MetadataUtils.isExist(entityNumber)) {
                    LOG.info("ConfigItemDomainServiceImpl.presetRiccConfItemPackScheme,entityNumber={},is,not,Exist", entityNumber);
                    continue;
                }
                DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entityNumber).getProperties();
                IDataEntityProperty isSysPresetProType = (IDataEntityProperty) properties.get("issyspreset");
                // The export filter is attached only when the entity has an issyspreset property
                // with a non-empty alias. Without that property the entry is still added, but with
                // no exportfilters key.
                if (Objects.nonNull(isSysPresetProType) && HRStringUtils.isNotEmpty(isSysPresetProType.getAlias())) {
                    crCondition.setFilterCondition(filterCondition);
                    crCondition.setExprTran(packSchemeEntryParamBo.getExprTran());
                    entryMap.put("exportfilters", SerializationUtils.toJsonString(crCondition));
                }
                entryList.add(entryMap);
            }
            // A scheme whose entries were all skipped is left out entirely instead of being saved
            // with an empty entry list.
            if (CollectionUtils.isEmpty(entryList)) {
                continue;
            }
            schemeMap.put("packschemeentry", entryList);
            presetMapList.add(schemeMap);
        }
        result = savePackScheme(presetMapList);
        return result;
    }

    /**
     * 保存打包方案
     *
     * @return JSONObject
     */
    private JSONObject savePackScheme(List<Map<String, Object>> presetMapList) {
        // Chooses the target app by environment and never rethrows. Any failure is logged and
        // returned as success "false" with a msg.
        JSONObject result = new JSONObject();
        try {
            // 星空环境使用iptm应用的保存打包方案接口
            if (ExternalProductTypeUtils.isXKEnvironment()) {
                return invokeSyncService("imsc", "iptm", "packSchemeService", "savePackScheme",
                        presetMapList);
            }
            return invokeSyncService("imsc", "ricc", "packSchemeService", "savePackScheme",
                    presetMapList);
        } catch (Exception exception) {
            LOG.error("保存批量打包方案失败:", exception);
            // A NullPointerException often has a null message, so a generic unknown-error text is
            // returned instead.
            if (exception instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", exception.getMessage());
            }
            result.put("success", "false");
        }
        return result;
    }

    /**
     * 将配置结构实体对象转换为参数Map
     *
     * @return 参数Map
     */
    private Map<String, Object> convertConfigToMap(DynamicObject config, Map<String, Set<Long>> allConfItemIdList,
                                                   Map<String, Exception> errEntityNumberMap) {
        // Returns null, meaning "do not sync", when the row has no bizentity or no group, or when
        // its number is in errEntityNumberMap.
        DynamicObject bizEntity = config.getDynamicObject("bizentity");
        if (bizEntity == null) {
            return null;
        }
        DynamicObject group = config.getDynamicObject("group");
        String configNumber = config.getString("number");
        // 业务实体和配置分组不存在则无法下发
        if (group == null || errEntityNumberMap.containsKey(configNumber)) {
            return null;
        }
        Map<String, Object> paramMap = new HashMap<>(16);
        String enable = config.getString("enable");
        boolean isSysPreset = config.getBoolean("issyspreset");
        // 封装抛转行数据
        paramMap.put("id", config.getLong("id"));
        paramMap.put("name", config.getString("name"));
        // 系统预置使用原编码，否则使用配置编码，编码为空时添加前缀c_
        String confNumber = isSysPreset ? configNumber : config.getString("confignumber");
        paramMap.put("number", HRStringUtils.isBlank(confNumber) ? handlePrefixC(configNumber) : confNumber);
        paramMap.put("keyfields", config.getString("keyfields"));
        // The page is the bound business entity's number, not the item's own number as in the
        // preset-parameter path.
        paramMap.put("page.number", bizEntity.getString("number"));
        paramMap.put("group.id", group.getLong("id"));
        paramMap.put("group.number", group.getString("number"));
        paramMap.put("configtype", "A");
        paramMap.put(ISPRESET, isSysPreset);
        paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
        paramMap.put("supportaddtopacket", true);
        // 导入类型使用微服务
        paramMap.put("importtype", "microService");
        paramMap.put("microParam", structMicroParam());
        paramMap.put("canexportall", true);
        // 添加入参传递
        paramMap.put("pageenterparam", config.getString("pageenterparam"));
        paramMap.put("supportcompare", true);
        paramMap.put("comparetype", ",packet,");
        // 依赖项
        Set<Long> relConfigItemSet = allConfItemIdList.get(configNumber);
        List<Map<String, String>> relyItemEntry = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(relConfigItemSet)) {
            for (Long rel : relConfigItemSet) {
                Map<String, String> relMap = new HashMap<>(16);
                // Each dependency id is sent as a string under relyitem.id, one map per id.
                relMap.put("relyitem.id", String.valueOf(rel));
                relyItemEntry.add(relMap);
            }
        }
        paramMap.put("relyitementry", relyItemEntry);
        paramMap.put("orderfield", config.getString("orderfield"));
        return paramMap;
    }

    /**
     * 结构化封装微服务数据
     *
     * @return 微服务参数
     */
    private Map<String, Object> structMicroParam() {
        // A new map and a new empty param list are built on each call, so item maps never share a
        // mutable parameter object; the batch size is fixed at 1000.
        Map<String, Object> microParam = new HashMap<>(16);
        microParam.put("cloud", "hdtc");
        microParam.put("appid", "hrcc");
        microParam.put("servicename", "IConfigItemService");
        microParam.put("filetransfertype", "tempFile");
        microParam.put("batchcount", 1000);
        List<Map<String, Object>> param = new ArrayList<>();
        microParam.put("param", param);
        return microParam;
    }

}
