/*
 * Entity service of hrcc_fileimportcachet: the migration cache, one staged row per file of a
 * migration source, with its source and target entity and field, the business record it belongs
 * to, its status and the sub-task that carried it. Everything it offers is inherited from the base
 * entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimportcachet 文件迁移中间表Service
 */
public interface IFileImportCacheTEntityService extends IBaseEntityService {
}
