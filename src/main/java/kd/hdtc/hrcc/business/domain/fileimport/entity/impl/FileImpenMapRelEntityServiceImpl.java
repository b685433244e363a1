/*
 * Binds the inherited base entity service to the hrcc_fileimpenmaprel entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImpenMapRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: hrcc_fileimpenmaprel 文件迁移实体映射关系Service
 */
public class FileImpenMapRelEntityServiceImpl extends AbstractBaseEntityService implements IFileImpenMapRelEntityService {

    public FileImpenMapRelEntityServiceImpl() {
        super("hrcc_fileimpenmaprel");
    }
}
