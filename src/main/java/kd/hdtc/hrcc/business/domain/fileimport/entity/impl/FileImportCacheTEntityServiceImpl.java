/*
 * Binds the inherited base entity service to the hrcc_fileimportcachet entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimportcachet 文件迁移中间表Service
 */
public class FileImportCacheTEntityServiceImpl extends AbstractBaseEntityService implements IFileImportCacheTEntityService {

    public FileImportCacheTEntityServiceImpl() {
        super("hrcc_fileimportcachet");
    }
}
