/*
 * The file-import settings kept in the base configuration (hrcc_baseconfig): the page size of a
 * running task, the page size of a migration run, and the separator between the parts of a
 * composed child file name. One shared instance; each read goes to the base configuration service,
 * which falls back to its defaults when a setting is missing.
 */
package kd.hdtc.hrcc.business.common.service;

import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;

/**
 * 文件导入公共服务
 */
public class FileImportCommonService {

    private static final FileImportCommonService INSTANCE = new FileImportCommonService();

    private FileImportCommonService() {
    }

    public static FileImportCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 文件导入每批处理数量（file.import.batch.size）
     */
    public Integer getFileImportBatchSize() {
        return getBaseConfigEntityService().getFileImportBatchSize();
    }

    /**
     * 异构数据迁移每批处理数量（file.import.het.batch.size）
     */
    public Integer getFileImportHetBatchSize() {
        return getBaseConfigEntityService().getFileImportHetBatchSize();
    }

    /**
     * 文件名分隔符（file.import.delimiter.symbol）
     */
    public String getFileImportFileComma() {
        return getBaseConfigEntityService().getFileImportFileComma();
    }

    /**
     * Looked up on use rather than when the class loads, so the instance can exist before the
     * services are registered; ServiceFactory hands out the same instance every time.
     */
    private IHRCCBaseConfigEntityService getBaseConfigEntityService() {
        return ServiceFactory.getService(IHRCCBaseConfigEntityService.class);
    }
}
