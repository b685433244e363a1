/*
 * Entity service of hrcc_fileimportgconf, the global file-import configuration: one row per import
 * source, naming the class that carries that source's files (an IFileMigrationService) and whether
 * it does. Both reads go through the base service's cache.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimportgconf 文件导入全局配置Service
 */
public interface IFileImportGConfEntityService extends IBaseEntityService {

    /**
     * @desc: 获取所有已配置的导入来源
     * @return Set<导入来源>，没有配置时为空集合
     */
    Set<String> getAllImportSourceFromCache();

    /**
     * @desc: 通过导入来源获取全局配置
     * @param importSource 导入来源
     * @return Map<导入来源, {"handleclass": String, "isopfile": Boolean}>，没有配置时为空Map
     */
    Map<String, Map<String, Object>> getFileImportGConfBySource(String importSource);
}
