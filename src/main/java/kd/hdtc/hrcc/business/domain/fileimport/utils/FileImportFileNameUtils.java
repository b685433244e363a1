/*
 * Reads the names the file import works with. getFilePrefixName drops a file's extension, which
 * names a zip's unpack folder. buildMapByKey takes apart a composed child file name, made of the
 * sub-scene's special identifier, one value per key field, a row number (upload) or file uid
 * (migration) and the original file name, all joined by the configured separator, e.g.
 * "S1@___@E01@___@5@___@photo.jpg" for one key field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Pattern;

import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入文件名工具类
 */
public class FileImportFileNameUtils {

    /**
     * Key of the special identifier (first part) in the map of buildMapByKey.
     */
    private static final String SPACIAL_IDE = "spacialIde";

    /**
     * Key of the part that names the target record within a sub-scene: the special identifier and
     * the key values, joined as in the file name.
     */
    private static final String VALIDATE_NAME = "validate_name";

    private FileImportFileNameUtils() {
    }

    /**
     * The name without its extension: "photos.zip" gives "photos", a name without a dot is
     * returned as it is.
     */
    public static String getFilePrefixName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        int idx = fileName.lastIndexOf('.');
        return idx > 0 ? fileName.substring(0, idx) : fileName;
    }

    /**
     * Splits a composed child file name on the literal separator. The map holds the special
     * identifier under "spacialIde", each key value under its key field's full number (in the
     * set's order) and the special identifier with the key values under "validate_name". The last
     * part, the original file name, is kept whole even when it contains the separator. A name
     * with fewer parts than key fields + 3 gives null.
     */
    public static Map<String, String> buildMapByKey(String fileName, LinkedHashSet<String> keyFieldFullSet, String separator) {
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(separator)) {
            return null;
        }
        int keyCount = keyFieldFullSet == null ? 0 : keyFieldFullSet.size();
        int partCount = keyCount + 3;
        String[] parts = fileName.split(Pattern.quote(separator), partCount);
        if (parts.length < partCount) {
            return null;
        }
        Map<String, String> valueMap = new HashMap<>(keyCount + 4);
        valueMap.put(SPACIAL_IDE, parts[0]);
        int i = 1;
        if (keyFieldFullSet != null) {
            for (String keyFieldFullNumber : keyFieldFullSet) {
                valueMap.put(keyFieldFullNumber, parts[i++]);
            }
        }
        valueMap.put(VALIDATE_NAME, String.join(separator, Arrays.copyOfRange(parts, 0, keyCount + 1)));
        return valueMap;
    }
}
