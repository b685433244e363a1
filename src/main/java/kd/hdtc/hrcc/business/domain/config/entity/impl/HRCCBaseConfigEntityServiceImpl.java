/*
 * Reads the hrcc_baseconfig entity as a table of settings keyed by number, each holding a string
 * value. Single lookups return the raw value, and list settings split the value on commas and trim
 * each entry. Numeric and delimiter settings fall back to fixed defaults when the row is missing
 * or its value is unusable. Most reads go through the inherited getMapFromCache, while the
 * by-number lookups use queryOne and queryOriginalList.
 */
package kd.hdtc.hrcc.business.domain.config.entity.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRCCBaseConfigEntityServiceImpl extends AbstractBaseEntityService implements IHRCCBaseConfigEntityService {

    /**
     * Fields selected by the list and map reads; queryBaseConfigValueByNumber selects only value.
     */
    private static final String SELECT_FIELDS = "id,number,value";
    private static final String FILE_IMPORT_BATCH_SIZE = "file.import.batch.size";
    private static final String FILE_IMPORT_HET_BATCH_SIZE = "file.import.het.batch.size";
    private static final String F7_PERSON_FIELD_WHITELIST = "f7PersonFieldWhilteList";
    private static final String FILE_DELIMITER_SYMBOL = "file.import.delimiter.symbol";
    /**
     * A like pattern matching numbers that begin with f7whitelist#, with the entity number
     * following the #.
     */
    private static final String F7_WHITE_LIST_LIKE = "f7whitelist#%";

    public HRCCBaseConfigEntityServiceImpl() {
        // Binds all inherited queries to the hrcc_baseconfig entity.
        super("hrcc_baseconfig");
    }

    @Override
    public String queryBaseConfigValueByNumber(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject baseConfigDyn = queryOne("value", new QFilter[]{numberFilter});
        // A missing row gives an empty string, never null.
        return baseConfigDyn != null ? baseConfigDyn.getString("value") : "";
    }

    /**
     * 基础配置参数：通过编码返回 map
     *
     * @param numberList 参数集合
     * @return 键值对数据
     */
    @Override
    public Map<String, String> queryBaseConfigValueByNumberList(List<String> numberList) {
        QFilter numberFilter = new QFilter("number", "in", numberList);
        // Numbers without a row are simply absent from the result, and if two rows share a number,
        // the later one wins.
        List<DynamicObject> dynamicObjectList = queryOriginalList(SELECT_FIELDS, new QFilter[]{numberFilter});
        if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
            Map<String, String> numberValueMap = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
            // 封装 key 以及值
            for (DynamicObject dy : dynamicObjectList) {
                numberValueMap.put(dy.getString("number"), dy.getString("value"));
            }
            return numberValueMap;
        }
        // No rows returns a new, mutable empty map rather than null.
        return new HashMap<>(16);
    }

    /**
     * 关联数据实体黑名单
     */
    @Override
    public Set<String> getRelBaseEntityBlackList() {
        Set<String> retSet = new HashSet<>(16);
        // Only the row numbered hrcc_configitems is read, and its value is a comma list, so "a, b"
        // gives {a, b}.
        QFilter blackListNumFilter = new QFilter("number", "=", "hrcc_configitems");
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{blackListNumFilter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return retSet;
        }
        for (DynamicObject blackDyn : mapFromCacheDyn.values()) {
            String confValue = blackDyn.getString("value");
            if(HRStringUtils.isEmpty(confValue)){
                continue;
            }
            Arrays.stream(confValue.split(",")).forEach(be -> retSet.add(be.trim()));
        }
        return retSet;
    }

    @Override
    public Map<String, Set<String>> getEntityRelF7White() {
        Map<String, Set<String>> entityRelF7SetMap = new HashMap<>(16);
        QFilter whiteListNumFilter = new QFilter("number", "like", F7_WHITE_LIST_LIKE);
        QFilter enableFilter = new QFilter("1", "=", 1);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter, enableFilter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return entityRelF7SetMap;
        }
        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            String confValue = whiteDyn.getString("value");
            String whiteEntityInfo = whiteDyn.getString("number");
            if(StringUtils.isEmpty(confValue) || StringUtils.isEmpty(whiteEntityInfo)){
                continue;
            }
            // A number such as f7whitelist#abc splits into two parts, and the second is the entity
            // number; a number with more # signs is skipped.
            String[] entityInfoArr = whiteEntityInfo.split("#");
            if(entityInfoArr.length != 2){
                continue;
            }
            String entityNumber = entityInfoArr[1];
            // Rows for the same entity merge into one set, so a second row with value "f1, f2"
            // adds f1 and f2 to the existing set.
            entityRelF7SetMap.putIfAbsent(entityNumber, new HashSet<>(16));
            Set<String> entityRelF7Set = entityRelF7SetMap.get(entityNumber);
            Arrays.stream(confValue.split(",")).forEach(be -> entityRelF7Set.add(be.trim()));
        }
        return entityRelF7SetMap;
    }

    @Override
    public Set<String> getEntityRelF7PersonFieldWhite() {
        Set<String> relPersonF7FieldSet = new HashSet<>(16);
        // Read under the key as spelled in F7_PERSON_FIELD_WHITELIST, and the comma lists of all
        // matching rows go into one set.
        QFilter whiteListNumFilter = new QFilter("number", "=", F7_PERSON_FIELD_WHITELIST);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return relPersonF7FieldSet;
        }
        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            String confValue = whiteDyn.getString("value");
            if (StringUtils.isEmpty(confValue)) {
                continue;
            }
            Arrays.stream(confValue.split(",")).forEach(be -> relPersonF7FieldSet.add(be.trim()));
        }
        return relPersonF7FieldSet;
    }


    @Override
    public Integer getFileImportBatchSize() {
        // The Integer comes from the int that getBatchSize returns, so it is never null.
        return this.getBatchSize(FILE_IMPORT_BATCH_SIZE);
    }

    /**
     * 导入数据批量数量
     *
     * @param numberVal numberVal
     * @return 大小
     */
    private int getBatchSize(String numberVal) {
        QFilter fileImportBatchSizeFilter = new QFilter("number", "=",
                numberVal);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS,
                new QFilter[]{fileImportBatchSizeFilter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            // No row falls back to 1000, and so does a value below 1 such as 0 or -5, while "500"
            // returns 500.
            return 1000;
        }
        ArrayList<DynamicObject> dynList = new ArrayList<>(mapFromCacheDyn.values());
        // 数据大小
        int value;
        try {
            value = Integer.parseInt(dynList.get(0).getString("value"));
        } catch (NumberFormatException e) {
            return 1000;
        }
        if (value < 1) {
            return 1000;
        }
        return value;
    }

    @Override
    public String getFileImportFileComma() {
        QFilter fileCommaFilter = new QFilter("number", "=", FILE_DELIMITER_SYMBOL);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS,
                new QFilter[]{fileCommaFilter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            // @___@ is the delimiter used when the setting is absent or empty.
            return "@___@";
        }
        ArrayList<DynamicObject> dynList = new ArrayList<>(mapFromCacheDyn.values());
        // 分隔符
        String fileComma  = dynList.get(0).getString("value");
        // 规则不能为空
        if (StringUtils.isEmpty(fileComma)) {
            return "@___@";
        }
        return fileComma;
    }

    /**
     * 获取异构数据批量数
     *
     * @return 批量数
     */
    @Override
    public Integer getFileImportHetBatchSize() {
        // Uses the same parsing and 1000 default as getFileImportBatchSize, under a separate key.
        return this.getBatchSize(FILE_IMPORT_HET_BATCH_SIZE);
    }

}
