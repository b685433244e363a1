/*
 * Binds the inherited base entity service to the hrcc_fileimporttask entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimporttask 文件导入任务Service
 */
public class FileImportTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportTaskEntityService {

    public FileImportTaskEntityServiceImpl() {
        super("hrcc_fileimporttask");
    }
}
