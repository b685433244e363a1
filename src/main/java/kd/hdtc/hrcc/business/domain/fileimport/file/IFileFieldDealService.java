/*
 * Declares the attachment and picture field handling used by file import and delete tasks:
 * uploading local files, building per-record field information, binding and unbinding attachments,
 * validating deletions, and listing attached files. Every member but one is abstract. The default
 * method takes per-field FileInfo entries and writes each file's creator and creation time back to
 * T_BAS_ATTACHMENT. It runs all of those updates in a single batched statement execution.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @desc: 文件导入文件字段处理
 */
public interface IFileFieldDealService {

    /**
     * 更新附件表sql
     */
    String UPDATE_T_BAS_ATTACHMENT_SQL = "UPDATE T_BAS_ATTACHMENT SET FCREATETIME = ?,FCREATEMEN = ? WHERE  FINTERID = ? AND FATTACHMENTPANEL = ? AND FFILEID = ?;";

    /**
     * @desc: 上传本地的附件
     * @param configBo
     * @param fileFieldInfoBoList
     * @param resultBeanList
     */
    Map<Object, FileImportFilePathBean> uploadFileToRemote(FileImportConfigBo configBo, List<FileImportFileFieldInfoBo> fileFieldInfoBoList, List<FileImportSubTaskResultBean> resultBeanList) throws IOException;

    /**
     * @desc: 构建文件字段信息
     * @param fileFieldInfoBoList
     * @param dataObjList
     * @param filePathBeanMap
     */
    void buildFileImportFileFieldInfoBo(List<FileImportFileFieldInfoBo> fileFieldInfoBoList, List<DynamicObject> dataObjList, Map<Object, FileImportFilePathBean> filePathBeanMap, FileImportConfigBo configBo, List<FileImportSubTaskResultBean> resultBeanList);


    /**
     * @desc: 处理绑定附件
     * @param fileFieldInfoBoList
     * @param dataObjList
     * @param resultBeanList void
     */
    void doBingingAttachment(List<FileImportFileFieldInfoBo> fileFieldInfoBoList, List<DynamicObject> dataObjList, List<FileImportSubTaskResultBean> resultBeanList);

    /**
     * @desc: 更新附件创建信息
     * @param fileFieldInfoBoList void
     */
    default void updateAttachmentCreateInfo(List<FileImportFileFieldInfoBo> fileFieldInfoBoList) {
        // Statements for every field and file go into one builder, each followed by a line break,
        // so the whole update runs in a single DB.execute call.
        SqlBuilder sqlBuilder = new SqlBuilder();
        String entityNumber = "bos_attachment";
        // Each entry pairs one record key and one field number with its files. The record key
        // becomes FINTERID and the field number becomes FATTACHMENTPANEL for every file of that
        // entry.
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileFieldInfoBoList) {
            String filedNumber = fileFieldInfoBo.getFiledNumber();
            Object dataPkId = fileFieldInfoBo.getDataPkId();
            List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileFieldInfoBo.getFileInfoList();
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
                Long createMen = fileInfo.getCreateMen();
                Date createTime = fileInfo.getCreateTime();
                // A file is updated only when both creator and creation time are present; if
                // either is missing, that file is skipped and its stored values are left as they
                // are. The parameters bind in SQL placeholder order: time, creator, record key as
                // a string, field number, file id.
                if (createMen == null || createTime == null) {
                    continue;
                }
                // 构建sql
                sqlBuilder.append(UPDATE_T_BAS_ATTACHMENT_SQL, new Object[]{createTime, createMen, dataPkId.toString(), filedNumber, fileInfo.getFileId()}).append("\r\n");
            }
        }
        // When the list is empty or every file was skipped, nothing is sent to the database.
        if (sqlBuilder.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // The route comes from the bos_attachment entity's metadata, so the update is executed on
        // the database route configured for that entity.
        DBRoute dbRoute = DBRoute.of(MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey());
        DB.execute(dbRoute, sqlBuilder);
    }

    /**
     * @desc: 处理解绑附件
     * @param fileFieldInfoBoList
     * @param dataObjList
     * @param resultBeanList void
     */
    void unBingingAttachment(FileImportConfigBo configBo, List<FileImportFileFieldInfoBo> fileFieldInfoBoList, List<DynamicObject> dataObjList, List<FileImportSubTaskResultBean> resultBeanList);


    /**
     * @desc: 删除文件校验
     * @param fileFieldInfoBoList
     * @return List<FileImportDelValidBean>
     */
    List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileFieldInfoBoList);

    /**
     * @desc: 查询附件文件列表
     * @param fileFieldInfoBo
     * @param dataObjArr
     * @return java.util.Map<java.lang.String,java.util.List<java.lang.String>>
     */
    Map<String,List<String>> queryFileList(FileImportFileFieldInfoBo fileFieldInfoBo, DynamicObject[] dataObjArr);
}
