/*
 * One field of a file-import configuration, addressed by its entity number and its field number
 * within that entity (which may run through a reference or an entry, e.g. "entryentity.pic").
 * The full number "entity.field" is the key under which key values, show values and query
 * conditions are exchanged. It also carries the property's data type, its display name and, when
 * used for one record, that record's value. Lists of these are stored as JSON on sub-tasks and
 * read back with fastjson, so the bean keeps a no-argument constructor and setters, and the data
 * type is written as its class name and read back through DataTypeDeserializer.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入字段信息
 */
public class FileImportFieldBo implements Serializable {

    private static final long serialVersionUID = -2270394880711425893L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 字段编码（不含实体编码）
     */
    private String filedNumber;

    /**
     * 字段全称（显示名称）
     */
    private String fullFiledName;

    /**
     * 字段属性类型
     */
    private Class<?> dataType;

    /**
     * 字段值
     */
    private String value;

    public FileImportFieldBo() {
    }

    /**
     * Splits a full number at its first dot: "hrpi_x.entryentity.pic" gives entity "hrpi_x" and
     * field "entryentity.pic". A number without a dot is taken as the field number alone.
     */
    public FileImportFieldBo(String fullFieldNumber) {
        if (fullFieldNumber == null) {
            return;
        }
        int idx = fullFieldNumber.indexOf('.');
        if (idx < 0) {
            this.filedNumber = fullFieldNumber;
            return;
        }
        this.entityNumber = fullFieldNumber.substring(0, idx);
        this.filedNumber = fullFieldNumber.substring(idx + 1);
    }

    public FileImportFieldBo(String entityNumber, String filedNumber) {
        this.entityNumber = entityNumber;
        this.filedNumber = filedNumber;
    }

    /**
     * Joins two parts of a field number with a dot, e.g. ("hrpi_x", "pic") gives "hrpi_x.pic".
     */
    public static String buildLongNumber(String prefix, String name) {
        return prefix + "." + name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    /**
     * "entity.field"; just the field number when no entity number is known.
     */
    public String getFullFiledNumber() {
        if (StringUtils.isEmpty(entityNumber)) {
            return filedNumber;
        }
        return buildLongNumber(entityNumber, filedNumber);
    }

    public String getFullFiledName() {
        return fullFiledName;
    }

    public void setFullFiledName(String fullFiledName) {
        this.fullFiledName = fullFiledName;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    @JSONField(deserializeUsing = DataTypeDeserializer.class)
    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Reads a data type written as a class name ("java.util.Date", "long", ...) back into the
     * class. The class is only looked up, never initialised; a name that no longer resolves gives
     * null, as does a null value.
     */
    public static class DataTypeDeserializer implements ObjectDeserializer {

        private static final Map<String, Class<?>> PRIMITIVE_TYPE_MAP = ImmutableMap.<String, Class<?>>builder()
                .put("boolean", boolean.class).put("byte", byte.class).put("char", char.class)
                .put("short", short.class).put("int", int.class).put("long", long.class)
                .put("float", float.class).put("double", double.class).build();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object typeName = parser.parse();
            if (typeName == null || StringUtils.isEmpty(typeName.toString())) {
                return null;
            }
            String className = typeName.toString();
            Class<?> primitiveType = PRIMITIVE_TYPE_MAP.get(className);
            if (primitiveType != null) {
                return (T) primitiveType;
            }
            try {
                return (T) Class.forName(className, false, FileImportFieldBo.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public int getFastMatchToken() {
            return 0;
        }
    }
}
