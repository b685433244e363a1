/*
 * Entity service of hrcc_fileimporttask: the file-import task records: header, sub-tasks
 * (successentryentity) and fail entries (failentryentity). The task form hrcc_fileimporttaskop
 * shows the same records. Everything it offers is inherited from the base entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimporttask 文件导入任务Service
 */
public interface IFileImportTaskEntityService extends IBaseEntityService {
}
