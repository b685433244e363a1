/*
 * Extension point for a migration source whose files must be carried into the file service by the
 * customer's own code. The global configuration of the source names the implementing class
 * ("handleclass"); the import creates it with its public no-argument constructor and calls upload
 * by reflection with all files of one batch.
 */
package kd.sdk.hdtc.hrcc.fileimport.service;

import java.util.List;

import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;

/**
 * 文件迁移扩展服务
 */
public interface IFileMigrationService {

    /**
     * Uploads the given files and returns, for each file, an entry with the same fileUid and the
     * fileId the file now has in the file service (the value then bound as attachment url or
     * picture value). A uid that was not handed in must not be returned.
     *
     * @param fileInfoList files to upload
     * @return uploaded files
     */
    List<FileInfo> upload(List<FileInfo> fileInfoList);
}
