/*
 * Reads the global file-import configuration (hrcc_fileimportgconf) through the inherited cached
 * query: the import sources that have a row, and for one source its handle class and op-file
 * flag. Both return empty collections when nothing matches.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @desc: hrcc_fileimportgconf 文件导入全局配置Service
 */
public class FileImportGConfEntityServiceImpl extends AbstractBaseEntityService implements IFileImportGConfEntityService {

    private static final String SELECT_FIELDS = "id,importsource,handleclass,isopfile";

    private static final String IMPORT_SOURCE = "importsource";

    public FileImportGConfEntityServiceImpl() {
        super("hrcc_fileimportgconf");
    }

    @Override
    public Set<String> getAllImportSourceFromCache() {
        Set<String> importSourceSet = new HashSet<>(16);
        Map<Object, DynamicObject> gConfDynMap = getMapFromCache(SELECT_FIELDS, new QFilter[0]);
        if (ObjectUtils.isEmpty(gConfDynMap)) {
            return importSourceSet;
        }
        // Rows without a source are left out.
        for (DynamicObject gConfDyn : gConfDynMap.values()) {
            String importSource = gConfDyn.getString(IMPORT_SOURCE);
            if (StringUtils.isNotEmpty(importSource)) {
                importSourceSet.add(importSource);
            }
        }
        return importSourceSet;
    }

    @Override
    public Map<String, Map<String, Object>> getFileImportGConfBySource(String importSource) {
        Map<String, Map<String, Object>> gConfMap = new HashMap<>(16);
        if (StringUtils.isEmpty(importSource)) {
            return gConfMap;
        }
        Map<Object, DynamicObject> gConfDynMap = getMapFromCache(SELECT_FIELDS,
                new QFilter[]{new QFilter(IMPORT_SOURCE, "=", importSource)});
        if (ObjectUtils.isEmpty(gConfDynMap)) {
            return gConfMap;
        }
        // The values keep the types the configuration domain service casts them to: the handle
        // class as a String and the op-file flag as a Boolean. Should two rows name the same
        // source, the last one read wins.
        for (DynamicObject gConfDyn : gConfDynMap.values()) {
            Map<String, Object> confMap = new HashMap<>(4);
            confMap.put("handleclass", gConfDyn.getString("handleclass"));
            confMap.put("isopfile", gConfDyn.getBoolean("isopfile"));
            gConfMap.put(gConfDyn.getString(IMPORT_SOURCE), confMap);
        }
        return gConfMap;
    }
}
