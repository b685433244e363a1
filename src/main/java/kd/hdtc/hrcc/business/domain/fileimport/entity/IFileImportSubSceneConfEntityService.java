/*
 * Entity service of hrcc_fileimpsubcfg: the sub-scene configurations, one per sub-scene row of a
 * file-import configuration, with the end plug-in of the sub-scene. Everything it offers is
 * inherited from the base entity service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimpsubcfg 文件导入子场景配置Service
 */
public interface IFileImportSubSceneConfEntityService extends IBaseEntityService {
}
