/*
 * Unpacks uploaded zip archives into a per-scene local temp directory, reads an xlsx import
 * template into one bean per data row, and pairs each row with an unpacked file under a composed
 * child file name. The directory layout base/fileimport/scene/zip-prefix/pkId is built only by
 * getUnzipFilePath, so unpacking, listing and deleting must be given the same scene, zip name and
 * pkId to reach the same folder. The expected order is fileImportUnZip (clear, then unzip each
 * archive), then getFileImportExcelTempInfoMap to parse the sheet, then buildAllChildFileInfoList.
 * That last step lists each row's zip folder, matches the row's file name and rewrites the
 * FileInfo name from the row's key field values.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stateless static helpers; the only field besides the directory constant is the logger.
 */
public class FileImportUtils {

    private static final Log LOG = LogFactory.getLog(FileImportUtils.class);

    // 本地临时目录下的解压子目录名
    private static final String FILE_PATH = "fileimport";

    /**
     * Returns a map with a single key, fileZipName, listing the top-level entries unpacked into
     * getUnzipFilePath(fileZipName, scene)/pkId. If that folder is missing or cannot be listed,
     * the map is empty. A failed first download is only logged; any failure after that is rethrown
     * as HDTCBizException.
     */
    public static Map<String, List<File>> unzipFileToLocal(String zipFileUrl, String scene, String fileZipName,
                                                           Object pkId, boolean isTemFile) {
        // Stays null until a download succeeds, which is what the retry below checks.
        String localTempFilePath = null;
        try {
            // isTemFile picks downloadTempFile or downloadFile with a ".zip" suffix; an empty URL
            // skips both and leaves the path null.
            if (StringUtils.isNotEmpty(zipFileUrl) && isTemFile) {
                localTempFilePath = FileUtils.downloadTempFile(zipFileUrl);
            } else if (StringUtils.isNotEmpty(zipFileUrl) && !isTemFile) {
                localTempFilePath = FileUtils.downloadFile(zipFileUrl, ".zip");
            }
        } catch (Exception exception) {
            // Swallowed so that the second download attempt below still runs.
            LOG.error("downloadTempFile,is,Exception.", exception);
        }
        Map<String, List<File>> dirChildFileListMap = new HashMap<>(10);
        // The pkId subfolder keeps records of the same scene and zip apart. A null pkId becomes
        // the literal segment "null" through string concatenation.
        String unzipFilePath = getUnzipFilePath(fileZipName, scene) + File.separator + pkId;
        try {
            // This retry takes the suffix from the last dot of fileZipName. A name without a dot
            // makes substring(-1) throw, and the catch below turns that into HDTCBizException.
            if (StringUtils.isEmpty(localTempFilePath)) {
                localTempFilePath = FileUtils
                    .downloadFile(zipFileUrl, fileZipName.substring(fileZipName.lastIndexOf(".")));
            }
            // The target folder must exist before unzip writes into it.
            FileUtils.checkAndCreateDir(unzipFilePath);
            FileUtils.unzip(localTempFilePath, unzipFilePath);
            LOG.info("unzipFileToLocal,localTempFilePath={},unzipFilePath={}", localTempFilePath, unzipFilePath);
            File dirFile = new File(unzipFilePath);
            if (dirFile.exists()) {
                // Lists one level only; subfolders come back as entries and are not walked into.
                File[] files = dirFile.listFiles();
                if (files != null) {
                    LOG.info("unzipFileToLocal,files.length={}", files.length);
                    // The map is new, so putIfAbsent always inserts here and the map never holds
                    // more than this key.
                    dirChildFileListMap.putIfAbsent(fileZipName, new ArrayList<>(10));
                    List<File> unzipChildList = dirChildFileListMap.get(fileZipName);
                    // Drops any entry whose name equals fileZipName exactly, so a copy of the
                    // archive stored in the folder is not listed as a child file.
                    unzipChildList.addAll(Arrays.stream(files)
                        // 排除原始zip文件
                        .filter(x -> !StringUtils.equals(fileZipName, x.getName()))
                        .collect(Collectors.toList()));
                }
            }
        } catch (Exception exception) {

            LOG.error("unzipFile is exception.dataPkId={},zipFileUrl={},ioException={}", scene, zipFileUrl, exception);
            // Only the message is carried forward; the full exception was logged just above.
            throw new HDTCBizException("unzipFileToLocal is exception.errMsg=" + exception.getMessage());
        }
        return dirChildFileListMap;
    }

    /**
     * 删除本地目录文件
     *
     * @param pkId 为空时删除解压目录及其上级目录，不为空则删除pkId子目录，上级目录已无其他内容时一并删除
     */
    public static void deleteLocalDirFile(String scene, String zipFileName, Object pkId) {
        // Builds the path the same way unzipFileToLocal does, so equal arguments point at the
        // folder that method filled.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        if (pkId != null) {
            sceneChildDir = sceneChildDir + File.separator + pkId;
        }
        File dirFile = new File(sceneChildDir);
        if (dirFile.exists() && (dirFile.isDirectory() || dirFile.isFile())) {
            LOG.info("deleteLocalDirFile,sceneChildDir={}", sceneChildDir);
            // Passes the target and then its parent to deleteLocalFile. With a pkId the parent is
            // the zip-prefix folder shared by every pkId, so it is deleted only once it is empty;
            // without one it is the scene folder.
            FileUtils.deleteLocalFile(dirFile);
            File parentDir = dirFile.getParentFile();
            String[] remaining = parentDir.list();
            if (pkId == null || remaining == null || remaining.length == 0) {
                FileUtils.deleteLocalFile(parentDir);
            }
        }
    }

    /**
     * 获取指定文件夹已解压文件
     */
    public static List<FileInfo> getChildFileInfoList(String scene, String zipFileName, Object pkId) {
        // Resolves the same folder that unzipFileToLocal fills for these arguments.
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        if (pkId != null) {
            sceneChildDir = sceneChildDir + File.separator + pkId;
        }

        // Creates the folder as a side effect. A zip name that was never unpacked therefore leaves
        // an empty folder behind and yields an empty list.
        FileUtils.checkAndCreateDir(sceneChildDir);
        File dirFile = new File(sceneChildDir);
        List<FileInfo> fileInfoList = new ArrayList<>(10);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return fileInfoList;
            }
            for (File childFile : childFileArr) {
                // Every entry gets zipFileName as its zip name, plus its own name, byte size and
                // absolute path. Subfolder entries are included like files.
                FileInfo fileInfo = new FileInfo(zipFileName, childFile.getName());
                fileInfo.setSize(childFile.length());
                fileInfo.setTemUrl(childFile.getAbsolutePath());
                fileInfoList.add(fileInfo);
            }
        }
        return fileInfoList;
    }

    /**
     * 根据文件名称 返回扩展名转为小写的文件名称
     */
    public static String getFileNameByIgnoreExtension(String fileName) {
        // Only the part after the last dot is lowercased: "Scan.JPG" becomes "Scan.jpg". A name
        // with no dot, or whose only dot is the first character such as ".Hidden", is returned as
        // is. Both sides of file matching use this, so extension case does not affect a match.
        int idx = fileName.lastIndexOf(".");
        if (idx > 0) {
            return fileName.substring(0, fileName.lastIndexOf(".")) + fileName.substring(fileName.lastIndexOf("."))
                .toLowerCase();
        }
        return fileName;
    }

    /**
     * 获取解压缩本地文件路径
     */
    public static String getUnzipFilePath(String zipFileName, String scene) {
        // Only scene is required; an empty zipFileName returns the scene folder itself.
        if (StringUtils.isEmpty(scene)) {
            throw new HDTCBizException("getUnzipFilePath zipFileName or scene not can empty.");
        }
        String baseDir = FileUtils.generateLocalPath() + File.separator + FILE_PATH;
        // Rejects a scene that normalizes to the base folder or outside it, such as ".." or an
        // absolute path.
        String sceneDir = checkInBaseDir(baseDir, baseDir + File.separator + scene);
        if (StringUtils.isNotEmpty(zipFileName)) {
            // Keeps the text before the first dot: "a.b.zip" gives folder "a". A name with no dot
            // is used whole. ".zip" gives an empty first part, which normalizes to the scene
            // folder and is rejected.
            String[] fileZipNameArr = zipFileName.split("\\.");
            if (fileZipNameArr.length > 1) {
                return checkInBaseDir(sceneDir, sceneDir + File.separator + fileZipNameArr[0]);
            }
            return checkInBaseDir(sceneDir, sceneDir + File.separator + zipFileName);
        }
        return sceneDir;
    }

    /**
     * 校验路径位于指定目录之内
     */
    private static String checkInBaseDir(String baseDir, String path) {
        // Both paths are made absolute and normalized, so ".." segments are resolved before the
        // prefix test.
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // The target must lie strictly below base; equal paths are rejected too. The un-normalized
        // path string is what gets returned.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new HDTCBizException("getUnzipFilePath zipFileName or scene is invalid.");
        }
        return path;
    }

    /**
     * 删除已上传的文件
     */
    public static void removeAllFileInPanel(AttachmentPanel attachmentPanelAp) {
        // A null panel or an empty attachment list is a no-op; otherwise every entry returned by
        // getAttachmentData is passed to remove.
        if (attachmentPanelAp == null) {
            return;
        }
        List<Map<String, Object>> attachmentDataList = attachmentPanelAp.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (Map<String, Object> map : attachmentDataList) {
                attachmentPanelAp.remove(map);
            }
        }
    }

    /**
     * Reads only the first sheet, and as xlsx. Row 0 is checked against the chosen scene, row 2
     * gives the header field codes, and rows 4 onward are data; rows 1 and 3 are skipped. The
     * result holds "sceneNumber" (config number to config name) and "fileImportExcelTempBeanList".
     * A null stream returns an empty map without either key.
     */
    public static Map<String, Object> getFileImportExcelTempInfoMap(InputStream inputStreamContent,
                                                                    FileImportConfigBo fileImportConfigBo) {
        Map<String, Object> retMap = new HashMap<>(16);
        List<FileImportExcelTempBean> fileImportExcelTempBeanList = new ArrayList<>(10);
        if (inputStreamContent == null) {
            return retMap;
        }
        // Declaring the caller's stream in try-with-resources closes it together with the
        // workbook.
        try (InputStream inputStream = inputStreamContent;
             Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> idxMap = new HashMap<>(16);
            // 子场景编码字段
            String sceneInfo = fileImportConfigBo.getConfigNumber() + "." + "specialide";
            LOG.info("getFileImportExcelTempInfoMap,sceneInfo={}", sceneInfo);
            // These columns, and "failMsg" in getNumHeader, are kept out of the data field map, so
            // their values never reach a bean's dataMap.
            Set<String> notDataKeySet = ImmutableSet.of(sceneInfo, "zipname", "filename");
            LinkedHashMap<Integer, String> dataKeyFieldMap = new LinkedHashMap<>(16);
            // getLastRowNum is inclusive, and rows POI has not created come back null and are
            // skipped.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    // 首行会校验场景编码是否与选择的场景编码一致
                    if (i == 0) {
                        buildAndValidSceneNum(fileImportConfigBo, retMap, row);
                    }
                    // 获取数据表头字段和编号
                    if (i == 2) {
                        getNumHeader(idxMap, notDataKeySet, dataKeyFieldMap, i, row);
                    }
                    if (i >= 4) {
                        // If the header row has no sub-scene column, no data row is read and the
                        // returned list stays empty.
                        Integer subSceneNumIdx = idxMap.get(sceneInfo);
                        if (subSceneNumIdx != null) {
                            FileImportExcelTempBean fileImportExcelTempBean =
                                getFileImportExcelTempBean(fileImportConfigBo, idxMap, dataKeyFieldMap, i, row);
                            // 子场景编码单元格为空的行不添加到返回的集合中
                            if (fileImportExcelTempBean != null) {
                                fileImportExcelTempBeanList.add(fileImportExcelTempBean);
                            }
                        }
                    }
                }
            }
            // The list is stored even when empty, so on success callers always find this key.
            retMap.put("fileImportExcelTempBeanList",fileImportExcelTempBeanList);
        } catch (Exception exception) {
            LOG.error("getFileImportExcelTempInfoMap is exception, getConfigName="+ fileImportConfigBo.getConfigName(), exception);
            // Parse, format and scene-mismatch errors all surface here with their original
            // message.
            throw new HDTCBizException(exception.getMessage());
        }
        return retMap;
    }

    /**
     * Builds one bean per data row, or returns null when the sub-scene cell does not exist. The
     * stored row number is 1-based (i + 1), so sheet index 4 becomes row 5. A file name without a
     * dot, or an empty one, marks the row as not in a zip.
     */
    private static FileImportExcelTempBean getFileImportExcelTempBean(FileImportConfigBo fileImportConfigBo,
                                                                      Map<String, Integer> idxMap,
                                                                      LinkedHashMap<Integer, String> dataKeyFieldMap,
                                                                      int i, Row row) {
        if (fileImportConfigBo == null) {
            return null;
        }
        // 子场景编码字段
        String sceneInfo = fileImportConfigBo.getConfigNumber() + "." + "specialide";
        // The caller only calls here after finding this header, so the index lookup is non-null.
        Cell cell = row.getCell(idxMap.get(sceneInfo));
        if (cell == null) {
            if (i == 0) {
                LOG.info("getFileImportExcelTempBean cell is null,"
                    + "sceneInfo={},idxMap={},idxMap.get(sceneInfo)={}", sceneInfo, idxMap,idxMap.get(sceneInfo));
                throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
            }
            return null;
        }
        // Cells are read as the sheet shows them, so a number typed as 101 reads "101", and a
        // formula reads its last result.
        DataFormatter dataFormatter = new DataFormatter();
        dataFormatter.setUseCachedValuesForFormulaCells(true);
        Cell sceneCell = row.getCell(idxMap.get(sceneInfo));
        String subSceneNum = sceneCell != null ? dataFormatter.formatCellValue(sceneCell) : "";
        // 压缩包
        Cell zipFileCell = row.getCell(idxMap.get("zipname"));
        String zipName = zipFileCell != null ? dataFormatter.formatCellValue(zipFileCell) : "";
        // 文件名称
        Cell fileNameCell = row.getCell(idxMap.get("filename"));
        String fileName = fileNameCell != null ? dataFormatter.formatCellValue(fileNameCell) : "";
        // 文件名称没有扩展名时视为不在压缩包内，否则扩展名转小写
        // 无文件名则生成uuid.zip作为文件名，且视为不在压缩包内
        Boolean isNotInZip = Boolean.FALSE;
        if (StringUtils.isNotEmpty(fileName)) {
            int idx = fileName.lastIndexOf(".");
            if (idx < 0) {
                isNotInZip = true;
            } else {
                // Only the extension is lowercased: "Photo.JPG" becomes "Photo.jpg", with
                // isNotInZip left false.
                fileName = fileName.substring(0,idx)+"."+fileName.substring(idx+1).toLowerCase();
            }
        } else {
            // 32 hex characters plus ".zip", so rows without a file name still get a unique name.
            fileName = getUuIdStr()+ ".zip";
            isNotInZip = true;
        }
        if (StringUtils.isEmpty(zipName)) {
            zipName = "";
        }
        FileImportExcelTempBean fileImportExcelTempBean =
            new FileImportExcelTempBean(subSceneNum, zipName, fileName);
        // Kept so the composed child file name and error messages can point at the spreadsheet
        // row.
        fileImportExcelTempBean.setRowNum(i + 1);
        fileImportExcelTempBean.setSceneNumber(fileImportConfigBo.getConfigNumber());
        fileImportExcelTempBean.setSceneName(fileImportConfigBo.getConfigName());
        fileImportExcelTempBean.setNotInZip(isNotInZip);
        // Fills the bean's dataMap from the columns chosen in getNumHeader.
        buildDataKeyFieldMap(dataKeyFieldMap, row, fileImportExcelTempBean, fileImportConfigBo);
        return fileImportExcelTempBean;
    }

    private static String getUuIdStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Reads A1, or B1 when A1 does not exist, expecting "name#number" with exactly one '#'. For
     * example, "Sample#S001" passes for config S001. "S001" alone, or "Name#" (split drops the
     * trailing empty part), gives one piece and a format error. A matching number stores the
     * config's number-to-name map under "sceneNumber".
     */
    private static void buildAndValidSceneNum(FileImportConfigBo fileImportConfigBo,
                                              Map<String, Object> retMap, Row row) {
        Cell cell = row.getCell(0);
        if (cell == null) {
            cell = row.getCell(1);
        }
        String cellValue = cell.getStringCellValue();
        if (StringUtils.isEmpty(cellValue)) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
        }
        String[] sceneInfoArr = cellValue.split("#");
        if (ObjectUtils.isEmpty(sceneInfoArr) || sceneInfoArr.length != 2) {
            throw new HDTCBizException(FileImportTipsEnum.EXCEL_SCENE_FORMAT_ERROR.getInfo());
        }
        // Both sides are trimmed, so spaces around the number in the sheet or the config do not
        // cause a mismatch.
        if (!StringUtils.equals(sceneInfoArr[1].trim(),
            fileImportConfigBo.getConfigNumber().trim())) {
            // excel与选择场景不一致.
            throw new HDTCBizException(MessageFormat.format(
                FileImportTipsEnum.EXCEL_WITH_SELECT_SCENE_ERROR.getInfo(),
                fileImportConfigBo.getConfigName()
                    + "(" + fileImportConfigBo.getConfigNumber() + ")",
                sceneInfoArr[0].trim() + "(" + sceneInfoArr[1].trim() + ")"));
        }
        retMap.put("sceneNumber",
            ImmutableMap.of(fileImportConfigBo.getConfigNumber(), fileImportConfigBo.getConfigName()));
    }

    /*
     * 根据字段编码获取关键字段的数据类型
     */
    private static Class<?> dataType(FileImportConfigBo fileImportConfigBo, String dataKeyFieldNumber) {
        // Linear search by full field number. It returns null for non-key columns, which then fall
        // back to reading by cell type.
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        for (FileImportFieldBo fileImportFieldBo : keyFieldSet) {
            if (StringUtils.equals(dataKeyFieldNumber, fileImportFieldBo.getFullFiledNumber())) {
                return fileImportFieldBo.getDataType();
            }
        }
        return null;
    }

    /**
     * Writes one dataMap entry per existing cell whose column has a field code. Blank, boolean and
     * formula cells are stored as null values, not skipped.
     */
    private static void buildDataKeyFieldMap(LinkedHashMap<Integer, String> dataKeyFieldMap, Row row,
                                             FileImportExcelTempBean fileImportExcelTempBean,
                                             FileImportConfigBo fileImportConfigBo) {
        LinkedHashMap<String, Object> dataMap = fileImportExcelTempBean.getDataMap();
        int lastCellNum = row.getLastCellNum();
        for (int j = 0; j < lastCellNum; j++) {
            Cell cell = row.getCell(j);
            if (cell != null) {
                Object cellValue = null;
                Class<?> dataType = dataType(fileImportConfigBo, dataKeyFieldMap.get(j));
                // 日期类型字段按日期读取并格式化
                if (dataType != null && StringUtils.equals(dataType.getName(),
                    "java.util.Date")) {
                    try {
                        cellValue = DateTimeUtils.format(cell.getDateCellValue(), "yyyy-MM-dd HH:mm:ss.SSS");
                    } catch (Exception exception) {
                        // 设置成字符串内容
                        cellValue = cell.getStringCellValue();
                    }
                } else {
                    switch (cell.getCellType()) {
                        case STRING:
                            cellValue = cell.getStringCellValue();
                            break;
                        case NUMERIC:
                            // Numeric cells are stored as the sheet shows them, so 12 stays 12 in
                            // composed file names.
                            cellValue = new DataFormatter().formatCellValue(cell);
                            break;
                        default:
                            break;
                    }
                }
                String dataKeyField = dataKeyFieldMap.get(j);
                if (StringUtils.isNotEmpty(dataKeyField)) {
                    dataMap.put(dataKeyField, cellValue);
                }
            }
        }
    }

    /**
     * Maps every header text to its column index; a repeated header keeps the later index. The i
     * == 2 test repeats the caller's check.
     */
    private static void getNumHeader(Map<String, Integer> idxMap, Set<String> notDataKeySet,
                                     LinkedHashMap<Integer, String> dataKeyFieldMap, int i, Row row) {
        int lastCellNum = row.getLastCellNum();
        if (i == 2) {
            for (int j = 0; j < lastCellNum; j++) {
                Cell cell = row.getCell(j);
                String cellValue = cell.getStringCellValue();
                idxMap.put(cellValue, j);
                if (!notDataKeySet.contains(cellValue) && !StringUtils
                    .equals("failMsg", cellValue)) {
                    dataKeyFieldMap.put(j, cellValue);
                }
            }
        }
    }

    /**
     * 获取数据表头所对应的序号
     */
    public static LinkedHashMap<String, Integer> getHeaderNumIdxMap(Row row) {
        // Covers all columns, including control ones. For a repeated header, the key keeps its
        // first position in order but holds the later index.
        LinkedHashMap<String, Integer> headerNumIdxMap = new LinkedHashMap<>(16);
        int lastCellNum = row.getLastCellNum();
        for (int j = 0; j < lastCellNum; j++) {
            Cell cell = row.getCell(j);
            String cellValue = cell.getStringCellValue();
            headerNumIdxMap.put(cellValue, j);
        }
        return headerNumIdxMap;
    }

    /**
     * 解压全部zip包至本地路径
     *
     * @param allZipFileInfoList 所有压缩包
     * @param configNumber       场景编码
     * @param pkId               主表ID
     */
    public static void fileImportUnZip(List<FileImportAttachmentInfo> allZipFileInfoList, String configNumber,
                                       Object pkId) {
        // 解压zip包
        for (FileImportAttachmentInfo fileImportAttachmentInfo : allZipFileInfoList) {
            // Only names ending in lowercase ".zip" are handled ("A.ZIP" is skipped). Each
            // archive's folder for this scene, prefix and pkId is deleted before unpacking, so
            // files left over from an earlier run are not listed as children.
            if (!fileImportAttachmentInfo.getFileName().endsWith(".zip")) {
                continue;
            }

            //1、删除本地临时目录的已解压文件夹
            FileImportUtils.deleteLocalDirFile(configNumber,
                FileImportFileNameUtils.getFilePrefixName(fileImportAttachmentInfo.getFileName()),
                pkId);

            //2、解压当前附件
            FileImportUtils.unzipFileToLocal(fileImportAttachmentInfo.getFileUrl(), configNumber,
                FileImportFileNameUtils.getFilePrefixName(fileImportAttachmentInfo.getFileName()),
                pkId, true);
        }
    }

    /**
     * 构建全部导入子文件列表
     *
     * @param fileImportConfigBo            场景配置
     * @param allChildFileInfoList          子文件字段信息
     * @param excelFileImportAttachmentInfo Excel数据模板文件
     * @param fileImportExcelTempBeanList   excel中信息
     * @param pkId                          主表pkId
     */
    public static void buildAllChildFileInfoList(FileImportConfigBo fileImportConfigBo,
                                                 List<FileInfo> allChildFileInfoList,
                                                 FileImportAttachmentInfo excelFileImportAttachmentInfo,
                                                 List<FileImportExcelTempBean> fileImportExcelTempBeanList,
                                                 Object pkId) {
        // 子文件名称连接符
        String defFileComma = fileImportConfigBo.getDefFileComma();
        // Each row gets a fresh listing of its zip folder, even when rows share a zip. The listing
        // leaves out the Excel template by exact name and is keyed as zip name + connector + name
        // with a lowercased extension. For example, "photos" + "_" + "A.JPG" gives the key
        // "photos_A.jpg".
        for (FileImportExcelTempBean fileImportExcelTempBean : fileImportExcelTempBeanList) {
            List<FileInfo> childFileInfoList = getChildFileInfoList(fileImportConfigBo.getConfigNumber(),
                fileImportExcelTempBean.getZipFileName(),
                pkId);
            // 排除当前导入场景的Excel文件
            List<FileInfo> fileInfoList = childFileInfoList.stream().filter(
                childFileInfo -> !StringUtils
                    .equals(excelFileImportAttachmentInfo.getFileName(), childFileInfo.getFileName())
            ).collect(Collectors.toList());
            // Keys that collide after lowercasing, such as "a.JPG" and "a.jpg", keep only the last
            // listed file.
            LinkedHashMap<String, FileInfo> fileInfoLinkedHashMap = new LinkedHashMap<>(16);
            fileInfoList.forEach(childFileInfo -> {
                FileInfo info = fileInfoLinkedHashMap
                    .put(childFileInfo.getZipName() + fileImportConfigBo.getDefFileComma()
                            + getFileNameByIgnoreExtension(childFileInfo.getFileName()),
                        childFileInfo);
            });

            String zipFileName = fileImportExcelTempBean.getZipFileName();
            String fileName = fileImportExcelTempBean.getFileName();
            FileInfo fileInfo =
                getFileInfoByZipAndFileName(fileImportExcelTempBean, fileInfoLinkedHashMap, zipFileName, fileName,
                    defFileComma);
            // One FileInfo is appended per row whether or not the file was found, so the output
            // grows by exactly the bean count.
            allChildFileInfoList.add(buildChildFileInfo(fileImportExcelTempBean, fileInfo, fileImportConfigBo));
        }
    }

    /**
     * Looks up the same key shape built in buildAllChildFileInfoList. A hit returns the listed
     * FileInfo renamed to the sheet's spelling. A miss creates a FileInfo flagged as not existing
     * in the zip, adding ".zip" to the zip name when the bean reports it without a suffix.
     */
    private static FileInfo getFileInfoByZipAndFileName(FileImportExcelTempBean fileImportExcelTempBean,
                                                        LinkedHashMap<String, FileInfo> fileInfoLinkedHashMap,
                                                        String zipFileName, String fileName, String defFileComma) {
        String fileNameFormat = getFileNameByIgnoreExtension(fileName);
        FileInfo fileInfo = fileInfoLinkedHashMap.get(zipFileName + defFileComma + fileNameFormat);
        if (fileInfo == null) {
            // 文件未找到，初始化未找到的文件信息
            if (StringUtils.isNotEmpty(fileImportExcelTempBean.getZipFileName())
                && fileImportExcelTempBean.getZipFileNotSuffix()) {
                fileInfo = new FileInfo(
                    fileImportExcelTempBean.getZipFileName() + ".zip",
                    fileImportExcelTempBean.getFileName());
            } else {
                fileInfo = new FileInfo(fileImportExcelTempBean.getZipFileName(), fileImportExcelTempBean.getFileName());
            }
            fileInfo.setExistInZip(false);
        } else {
            // 文件找到，设置完整的文件名
            fileInfo.setFileName(fileName);
        }
        return fileInfo;
    }

    /**
     * Mutates the given FileInfo in place and returns it. The name becomes sub-scene + connector,
     * then each key field value in key-set order ("NULL" when empty) followed by the connector,
     * then the row number, connector and file name. With "_", sub-scene S1, values E01 and empty,
     * row 5 and "Photo.JPG", this gives "S1_E01_NULL_5_Photo.jpg".
     */
    private static FileInfo buildChildFileInfo(FileImportExcelTempBean fileImportExcelTempBean, FileInfo fileInfo,
                                               FileImportConfigBo fileImportConfigBo) {
        // 子文件名称：子场景编码、关键字段值、行号、文件名按连接符拼接
        String fileName = fileInfo.getFileName();
        fileInfo.setSourceFileName(fileName);
        LinkedHashMap<String, Object> dataMap = fileImportExcelTempBean.getDataMap();
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        StringBuilder dataKeyFieldSb = new StringBuilder(fileImportExcelTempBean.getSubSceneNum());
        // 子文件明名称连接符
        String defFileComma = fileImportConfigBo.getDefFileComma();
        dataKeyFieldSb.append(defFileComma);
        // With an empty dataMap the key segment is left out, so the example would become
        // "S1_5_Photo.jpg".
        if (!ObjectUtils.isEmpty(dataMap)) {
            for (FileImportFieldBo fileImportFieldBo : keyFieldSet) {
                String fullFiledNumber = fileImportFieldBo.getFullFiledNumber();
                Object keyFieldValue = dataMap.get(fullFiledNumber);
                if (ObjectUtils.isEmpty(keyFieldValue)) {
                    keyFieldValue = "NULL";
                }
                dataKeyFieldSb.append(keyFieldValue).append(defFileComma);
            }
        }
        // 文件扩展名转小写
        if (StringUtils.isNotEmpty(fileName)) {
            fileName = getFileNameByIgnoreExtension(fileName);
        }
        dataKeyFieldSb.append(fileImportExcelTempBean.getRowNum())
            .append(defFileComma)
            .append(fileName);
        // 不在压缩包内的文件不设置源文件名
        fileInfo.setSourceFileName(fileImportExcelTempBean.getNotInZip() ? "" : fileName);
        fileInfo.setFileName(dataKeyFieldSb.toString());
        fileInfo.setRowNum(fileImportExcelTempBean.getRowNum());

        // 压缩包名称未带zip扩展名后缀时，自动加上zip后缀
        if (StringUtils.isNotEmpty(fileImportExcelTempBean.getZipFileName())
            && fileImportExcelTempBean.getZipFileNotSuffix()) {
            // Keeps the zip name consistent with the ".zip" suffix added for unfound files in
            // getFileInfoByZipAndFileName.
            fileInfo.setZipName(
                fileImportExcelTempBean.getZipFileName() + ".zip");
        }

        return fileInfo;
    }
}
