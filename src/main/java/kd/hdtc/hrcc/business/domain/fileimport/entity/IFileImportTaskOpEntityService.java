/*
 * Entity service of hrcc_fileimporttaskop: the file-import task form, whose records are the file-
 * import tasks as the form sees them; its attachment panel holds the uploaded Excel sheet and
 * zips. Everything it offers is inherited from the base entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimporttaskop 文件导入任务表单Service
 */
public interface IFileImportTaskOpEntityService extends IBaseEntityService {
}
