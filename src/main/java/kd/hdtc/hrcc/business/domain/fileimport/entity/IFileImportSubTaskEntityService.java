/*
 * Entity service of hrcc_fileimportsubtask: the sub-tasks of file-import tasks, each one file to
 * bind to (or remove from) one business record, seen as records of their own with a reference to
 * their task. A sub-task record has the id of its row in the task's successentryentity. Everything
 * it offers is inherited from the base entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimportsubtask 文件导入子任务Service
 */
public interface IFileImportSubTaskEntityService extends IBaseEntityService {
}
