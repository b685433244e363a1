/*
 * Binds the inherited base entity service to the hrcc_fileimporttaskop entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimporttaskop 文件导入任务表单Service
 */
public class FileImportTaskOpEntityServiceImpl extends AbstractBaseEntityService implements IFileImportTaskOpEntityService {

    public FileImportTaskOpEntityServiceImpl() {
        super("hrcc_fileimporttaskop");
    }
}
