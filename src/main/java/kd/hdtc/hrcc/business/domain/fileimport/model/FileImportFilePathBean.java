/*
 * The files uploaded for one business record (or record entry row) in one upload call. Two
 * parallel lists hold, at the same index, the full path of a file in the file service and the
 * path the service answered with, which may be a bare key.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传后的文件路径
 */
public class FileImportFilePathBean {

    /**
     * 业务数据id（分录字段时为数据id与分录id拼接）
     */
    private final Object dataId;

    /**
     * 文件完整路径
     */
    private final List<String> realFilePathList = new ArrayList<>(10);

    /**
     * 文件服务返回的路径
     */
    private final List<String> filePathList = new ArrayList<>(10);

    public FileImportFilePathBean(Object dataId) {
        this.dataId = dataId;
    }

    public Object getDataId() {
        return dataId;
    }

    public void addRealFilePath(String realFilePath) {
        realFilePathList.add(realFilePath);
    }

    public void addFilePath(String filePath) {
        filePathList.add(filePath);
    }

    public List<String> getRealFilePathList() {
        return realFilePathList;
    }

    public List<String> getFilePathList() {
        return filePathList;
    }
}
