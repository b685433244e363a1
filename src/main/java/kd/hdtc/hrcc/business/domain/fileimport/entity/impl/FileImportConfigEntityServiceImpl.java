/*
 * Reads rows of the hrcc_fileimportconfig entity through the inherited base entity service. The
 * single-id lookup delegates to the batch lookup. The third method reads enabled rows through the
 * base class's getMapFromCache and groups them under an importsource_mainentity.number key. Every
 * method returns an empty collection, or null, when nothing matches.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @desc: hrcc_fileimportconfig 基础信息表Service
 */
public class FileImportConfigEntityServiceImpl extends AbstractBaseEntityService implements IFileImportConfigEntityService {

    /**
     * Binds every inherited load and cache call to the hrcc_fileimportconfig entity.
     */
    public FileImportConfigEntityServiceImpl() {
        super("hrcc_fileimportconfig");
    }

    @Override
    public DynamicObject queryConfigById(Long configId) {
        // Wraps the id in a one-element list so the batch query is reused, then returns the first
        // row, or null when none matches.
        List<DynamicObject> dynamicObjectList = queryConfigListByIds(ImmutableList.of(configId));
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }

    @Override
    public List<DynamicObject> queryConfigListByIds(List<Long> configIdList) {
        QFilter filter = new QFilter("id", "in", configIdList);
        DynamicObject[] dynArr = loadDynamicObjectArray(new QFilter[]{filter});
        // Callers get a new mutable list rather than null when no row matches.
        if (ObjectUtils.isEmpty(dynArr)) {
            return new ArrayList<>();
        }
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }

    @Override
    public Map<String, List<DynamicObject>> queryConfigListFromCache(String importSource, String selectFields) {
        Map<String, List<DynamicObject>> resultListMap = new HashMap<>(16);
        // A null or empty argument returns an empty map before any query runs.
        if (StringUtils.isEmpty(importSource) ||StringUtils.isEmpty(selectFields)) {
            return resultListMap;
        }

        // Keeps only enabled configurations whose importsource differs from the given value.
        QFilter filter = new QFilter("importsource", "!=", importSource);
        filter.and(new QFilter("enable", "=", "1"));

        // Both grouping fields are appended when missing because the key is built from them; the
        // test is a substring check on the comma-separated list.
        if (!selectFields.contains("importsource")){
            selectFields = selectFields+","+"importsource";
        }
        if (!selectFields.contains("mainentity.number")){
            selectFields = selectFields+","+ "mainentity.number";
        }

        Map<Object, DynamicObject> mapFromCacheDynMap = getMapFromCache(selectFields, new QFilter[]{filter});
        if (ObjectUtils.isEmpty(mapFromCacheDynMap)){
            return resultListMap;
        }
        for (DynamicObject dyn : mapFromCacheDynMap.values()) {
            // For importsource "A" and mainentity.number "X", the key is "A_X".
            String key = dyn.getString("importsource") + "_" + dyn.getString("mainentity.number");
            resultListMap.putIfAbsent(key,new ArrayList<>(10));
            resultListMap.get(key).add(dyn);
        }
        return resultListMap;
    }
}
