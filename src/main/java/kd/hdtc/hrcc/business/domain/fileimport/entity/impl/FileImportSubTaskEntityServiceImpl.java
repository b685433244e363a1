/*
 * Binds the inherited base entity service to the hrcc_fileimportsubtask entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimportsubtask 文件导入子任务Service
 */
public class FileImportSubTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubTaskEntityService {

    public FileImportSubTaskEntityServiceImpl() {
        super("hrcc_fileimportsubtask");
    }
}
