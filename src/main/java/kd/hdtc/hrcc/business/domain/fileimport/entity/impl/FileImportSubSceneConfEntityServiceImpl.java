/*
 * Binds the inherited base entity service to the hrcc_fileimpsubcfg entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubSceneConfEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimpsubcfg 文件导入子场景配置Service
 */
public class FileImportSubSceneConfEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubSceneConfEntityService {

    public FileImportSubSceneConfEntityServiceImpl() {
        super("hrcc_fileimpsubcfg");
    }
}
