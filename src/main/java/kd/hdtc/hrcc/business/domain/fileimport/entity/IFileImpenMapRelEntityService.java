/*
 * Entity service of hrcc_fileimpenmaprel: the migration entity mapping, which target entity and
 * field the files of a source entity's field go to. Everything it offers is inherited from the
 * base entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimpenmaprel 文件迁移实体映射关系Service
 */
public interface IFileImpenMapRelEntityService extends IBaseEntityService {
}
