/*
 * Static helpers that read and reshape configuration-item entity data held as nested
 * RowDataBo/FieldBo trees. A field's value in these trees may be a fastjson JSONArray, a
 * JSONObject or an already built Java list, depending on how the data was loaded. Lookup methods
 * walk the trees by field name and by type string from EntityPropertyTypeEnum, descend into entry
 * and sub-entry rows, and unwrap single and multi-select references through their nested "id" and
 * "fbasedataid" fields. Metadata helpers query MainEntityType properties and build reference-check
 * messages. buildMicroserviceRowDataBeanList converts the tree into RowDataBean/FieldBean form,
 * and polymerizationRowDataBo copies custom values back by row pk and field name.
 * getConfItemImportData downloads an uploaded .json or .zip file, parses it into one MainEntityBo
 * and always deletes its temporary files.
 */
package kd.hdtc.hrcc.business.common.utils.confItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 配置项工具类，也可以放一些非常量比较集中的工具方法
 **/
public class ConfItemUtils {

    /**
     * Logger for import failures and cleanup errors; apart from it and the constants the class
     * keeps no state, so every method is a stateless static call.
     */
    private static final Log LOG = LogFactory.getLog(ConfItemUtils.class);


    /**
     * Suffix used both to send a downloaded file down the JSON branch and to pick JSON files out
     * of an unzipped archive.
     */
    private static final String JSON_FILE_EXT_KEY = ".json";
    /**
     * Millisecond timestamp pattern that names each unzip directory, so imports started in
     * different milliseconds extract into separate folders.
     */
    private static final String YYYY_MM_DD_HH_MM_MS_PURE = "yyyyMMddHHmmssSSS";

    /**
     * 基础资料、业务实体类型
     *
     * @param entityNumber 实体编码
     * @param propName     业务名称
     * @return
     */
    public static String getRelFieldKeyType(String entityNumber, String propName) {
        // An unknown entity number gives null here, and the method then returns null rather than
        // throwing.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        if (mainEntityType == null) {
            return null;
        }
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // The search ignores case and also descends into entry and sub-entry item types, so a
        // field that exists only inside an entry is still found.
        IDataEntityProperty type = findPropertyByName(properties, propName);
        if (type == null) {
            return null;
        }
        // Reference and container properties map to the enum's type strings; any other property
        // yields its own name, e.g. a text property named remark returns "remark".
        return convertPropToTypeStr(type);
    }

    /**
     * Returns null when neither this collection nor any nested entry holds a property with the
     * name.
     */
    private static IDataEntityProperty findPropertyByName(DataEntityPropertyCollection props, String propName) {
        // A null collection ends this branch of the recursion.
        if (props == null) {
            return null;
        }
        // Depth-first in declaration order: each property is compared before its children are
        // searched and the first match wins, so a top-level field shadows a same-named field in a
        // later entry, while an entry's child shadows a top-level field declared after that entry.
        for (IDataEntityProperty prop : props) {
            if (propName.equalsIgnoreCase(prop.getName())) {
                return prop;
            }
            // 递归检查子实体集合（如分录/子分录）
            DataEntityPropertyCollection childProps = getEntryChildProps(prop);
            if (childProps != null) {
                IDataEntityProperty childResult = findPropertyByName(childProps, propName);
                if (childResult != null) {
                    return childResult;
                }
            }
        }
        return null;
    }

    private static DataEntityPropertyCollection getEntryChildProps(IDataEntityProperty prop) {
        // The sub-entry test runs first, so a property passing both tests is read through
        // SubEntryProp; any other property returns null and stops the recursion.
        if (prop instanceof SubEntryProp) {
            return ((SubEntryProp) prop).getItemType().getProperties();
        }
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getItemType().getProperties();
        }
        return null;
    }

    private static String convertPropToTypeStr(IDataEntityProperty type) {
        // Branches are tested top to bottom and the first matching instanceof wins, so reordering
        // them can change the string returned for a property that is an instance of several of
        // these classes.
        if (type instanceof ItemClassProp) {
            return EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType();
        } else if (type instanceof MulBasedataProp) {
            return EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType();
        } else if (type instanceof BasedataProp) {
            return EntityPropertyTypeEnum.BASE_DATA_PROP.getByType();
        } else if (type instanceof SubEntryProp) {
            return EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType();
        } else if (type instanceof EntryProp) {
            return EntityPropertyTypeEnum.ENTRY_PROP.getByType();
        } else if (type instanceof MuliLangTextProp) {
            return EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType();
        }
        // Fallback for every other property kind: the property name, not a type string.
        return type.getName();
    }

    /**
     * 获取关联资料的关联字段
     *
     * @param rowDataBoList 单据/基础资料/业务实体数据
     * @param proName       字段名称
     * @return 关联字段
     */
    public static List<FieldBo> getRelF7FieldBoByPropName(List<RowDataBo> rowDataBoList, String proName) {
        // Always returns a list, never null; empty input gives an empty list.
        List<FieldBo> relF7FieldBoList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return relF7FieldBoList;
        }

        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // Only a row's top-level fields are scanned here; entry contents go to
            // analysisEntryRelF7FieldBo below.
            for (FieldBo fieldBo : fieldBoList) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                // 预防异常数据
                if (StringUtils.isBlank(fieldType)) {
                    continue;
                }
                // A single-select or item-class match is added as it stands, and the break ends
                // the scan of this row, so entry fields after it in the same row are not searched;
                // the next row is still scanned.
                if (proName.equals(fieldName) && (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType) ||
                        EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(fieldType))) {
                    relF7FieldBoList.add(fieldBo);
                    break;
                } else if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    // A multi-select match is expanded into one FieldBo per selected item by
                    // handleRelMulF7, and scanning goes on with the row's next field.
                    handleRelMulF7(proName, relF7FieldBoList, fieldBo);
                    continue;
                }
                // 分录、子分录中的关联字段
                else if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    analysisEntryRelF7FieldBo(proName, fieldBo, relF7FieldBoList);
                }
            }
        }
        return relF7FieldBoList;
    }

    /**
     * 获取指定名称的字段值
     *
     * @param fieldBoList 字段数据
     * @param proName     字段名称
     * @return 字段值
     */
    public static Object getFieldValueByPropName(List<FieldBo> fieldBoList, String proName) {
        // Null or empty input gives null, the same result as "not found".
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return null;
        }
        // Only the given level is searched; entry and sub-entry rows are not descended into.
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();
            // A single-select value is the nested field list of the referenced record, and the
            // value of its nested "id" field is returned; an unset reference gives null.
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                return getSingleF7IdVal(fieldBo.getFieldValue());
            } else if (proName.equals(fieldName) && !EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                return fieldBo.getFieldValue();
            } else if (proName.equals(fieldName)) {
                return fieldBo.getFieldValue();
            }
        }
        return null;
    }

    /**
     * 获取字段所在分录名称
     *
     * @param dataEntityType 实体类型
     * @param proName        字段名称
     * @param entryName      当前分录名称
     * @return 分录名称
     */
    public static String getFieldEntryName(EntityType dataEntityType, String proName, String entryName) {
        // With no field name or no entity type, the caller's current entry name is passed back
        // unchanged.
        if (StringUtils.isEmpty(proName) || ObjectUtils.isEmpty(dataEntityType)) {
            return entryName;
        }

        String retEntryName = null;
        // Example: for a field inside entry E, the recursive call with entryName "E" reaches the
        // property and returns "E"; on the first call entryName is null, so a match on the main
        // entity is not returned and a main-entity field yields null.
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            // Only EntryProp branches recurse, and the entry property's own name is never compared
            // with proName.
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntityType entryProType = (EntityType) entryProp.getItemType();
                retEntryName = getFieldEntryName(entryProType, proName, entryProp.getName());
                // The first entry whose item type holds the field wins.
                if (StringUtils.isNotEmpty(retEntryName)) {
                    return retEntryName;
                }
            } else if (StringUtils.equals(proName, property.getName()) && StringUtils.isNotEmpty(entryName)) {
                return entryName;
            }
        }
        // Reaching this point means no entry matched, so this holds the last recursive result,
        // which is null when the field was not found.
        return retEntryName;
    }

    /**
     * 获取指定名称的字段值
     *
     * @param fieldBoList 字段数据
     * @param proName     字段名称
     * @return 字段值
     */
    public static List<Object> getFieldValueListByPropName(List<FieldBo> fieldBoList, String proName, List<Object> proValList) {
        // Values are appended to the caller's proValList, which is also returned; a null list
        // makes the call a no-op that returns null.
        if (CollectionUtils.isEmpty(fieldBoList) || proValList == null) {
            return proValList;
        }
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();
            // 单选关联资料，直接取关联资料的id值
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                Map<String, Object> singleF7Map = getSingleF7Map(fieldBo.getFieldValue());
                proValList.add(singleF7Map.get("id"));
                return proValList;
            } else if (proName.equals(fieldName) && !EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                proValList.add(fieldBo.getFieldValue());
                return proValList;
            } else if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                // 分录字段
                List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo entryRowDataBo : entryRowDataBoList) {
                    getFieldValueListByPropName(entryRowDataBo.getFieldBoList(), proName, proValList);
                }
            } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                // 子分录字段
                List<RowDataBo> subRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo subEntryRowDataBo : subRowDataBoList) {
                    getFieldValueListByPropName(subEntryRowDataBo.getFieldBoList(), proName, proValList);
                }
            } else if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                List<RowDataBo> rowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo rowDataBo : rowDataBoList) {
                    List<FieldBo> mulFieldBoList = rowDataBo.getFieldBoList().stream().filter(fBo -> "fbasedataid".equals(fBo.getFieldName())).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(mulFieldBoList)) {
                        continue;
                    }
                    for (FieldBo mulFieldBo : mulFieldBoList) {
                        // 多选关联资料，取所有关联资料的id值
                        proValList.add(getSingleF7IdVal(mulFieldBo.getFieldValue()));
                    }
                }
            }
        }
        return proValList;
    }

    /**
     * 判断字段是否分录字段中
     *
     * @param rowDataBoList 分录数据
     * @param proName       字段名称
     * @return 是否包含
     */
    public static boolean isContainProNameInEntryField(List<RowDataBo> rowDataBoList, String proName) {
        // A null or empty row list means not found.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return false;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // Rows without fields are skipped rather than treated as errors.
            if (CollectionUtils.isEmpty(fieldBoList)) {
                continue;
            }
            for (FieldBo fieldBo : fieldBoList) {
                // A name match at any depth counts, whatever the field type.
                if (proName.equals(fieldBo.getFieldName())) {
                    return true;
                } else {
                    String fieldType = fieldBo.getFieldType();
                    // Non-matching container fields are searched recursively, giving a depth-first
                    // search over entries and sub-entries; the first hit short-circuits every
                    // level.
                    if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                        List<RowDataBo> subEntryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                        if (isContainProNameInEntryField(subEntryRowDataBoList, proName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * 获取指定名称的字段值
     *
     * @param fieldBoList 字段数据
     * @param proName     字段名称
     * @return 字段值
     */
    public static List<Object> getFieldIdValueByPropName(List<FieldBo> fieldBoList, String proName) {
        // Each call builds its own list, and recursive results are merged with addAll, so a deep
        // match reaches the top-level result.
        List<Object> fieldValueList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return fieldValueList;
        }
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();
            // 单选关联资料，直接取关联资料的id值
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                Map<String, Object> singleF7Map = getSingleF7Map(fieldBo.getFieldValue());
                fieldValueList.add(singleF7Map.get("id"));
                return fieldValueList;
            } else if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                // 多选关联资料，取所有关联资料的id值
                fieldValueList.addAll(getMulF7ValList(fieldBo));
                return fieldValueList;
            } else if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)) {
                // 分录字段
                List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo entryRowDataBo : entryRowDataBoList) {
                    fieldValueList.addAll(getFieldIdValueByPropName(entryRowDataBo.getFieldBoList(), proName));
                }
            } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                // 子分录字段
                List<RowDataBo> subEntryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo subEntryRowDataBo : subEntryRowDataBoList) {
                    fieldValueList.addAll(getFieldIdValueByPropName(subEntryRowDataBo.getFieldBoList(), proName));
                }
            } else if (proName.equals(fieldName)) {
                fieldValueList.add(fieldBo.getFieldValue());
            }
        }
        return fieldValueList;
    }

    /**
     * 获取多选关联资料的id值集合
     *
     * @param fieldBo 多选关联资料
     * @return id值集合
     */
    private static List<Object> getMulF7ValList(FieldBo fieldBo) {
        // A field without a value gives an empty list.
        List<Object> f7ValList = new ArrayList<>(10);
        List<RowDataBo> mulF7RowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
        // Each row is one selected item; its "fbasedataid" field holds the referenced record as a
        // nested field list.
        for (RowDataBo rowDataBo : mulF7RowDataBoList) {
            // 获取关联资料中的字段
            for (FieldBo f7FieldBo : rowDataBo.getFieldBoList()) {
                if (!"fbasedataid".equals(f7FieldBo.getFieldName())) {
                    continue;
                }
                Map<String, Object> singleF7Map = getSingleF7Map(f7FieldBo.getFieldValue());
                // A record without an "id" field adds null rather than being skipped.
                f7ValList.add(singleF7Map.get("id"));
            }
        }
        return f7ValList;
    }

    /**
     * 检查数据是否被引用
     *
     * @param baseEntityType 基础资料类型
     * @param objIds         id列表
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] objIds) {
        // A new checker is built on every call; the result map comes straight from the platform
        // checker, and this method adds only the draft-reference setting.
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        return checker.checkRef(baseEntityType, objIds);
    }

    /**
     * 组织数据被引用的提示
     *
     * @param baseDataCheckRefrenceResult 数据被引用的结果实体
     * @return
     */
    public static String buildRefMessage(BaseDataCheckRefrenceResult baseDataCheckRefrenceResult) {
        // An empty result means there is nothing to report, so null is returned instead of a
        // message.
        if (ObjectUtils.isEmpty(baseDataCheckRefrenceResult)) {
            return null;
        }
        // The referencing entity is resolved from the result's key, and its display name fills the
        // first placeholder.
        MainEntityType refMainType = (MainEntityType) EntityMetadataCache
                .getDataEntityType(baseDataCheckRefrenceResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();
        // Table and column start as raw database identifiers; the loop replaces the column with a
        // field display name when a field matches, otherwise the raw column name appears in the
        // message.
        String tableName = baseDataCheckRefrenceResult.getRefenceKey().getRefTable();
        String fieldName = baseDataCheckRefrenceResult.getRefenceKey().getRefCol();
        // Every field of the referencing entity is tried, and the first one matching as a plain
        // field or as a multi-select item table ends the search.
        Iterator relFieldValIt = refMainType.getAllFields().values().iterator();
        while (relFieldValIt.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty) relFieldValIt.next();
            if (equalsFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
            if (equalsMulBaseDataFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
        }
        // The loaded resource template takes the entity display name and the field name as
        // positional arguments.
        String msg = String.format(
                ResManager.loadKDString("%1$s的字段%2$s引用了此数据",
                        "ConfItemUtils_0", "hdtc-hrcc-business", new Object[0]),
                billName, fieldName);
        return msg;
    }

    /**
     * Matches a plain field against the reference's table and column.
     */
    private static boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        // Only field handles whose parent has an alias can match; anything else returns false.
        if (!(property instanceof IFieldHandle)) {
            return false;
        } else if (property.getParent() != null && property.getParent().getAlias() != null) {
            // The reference column must equal the property alias, ignoring case.
            if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
                return false;
            } else {
                String propTableName = property.getParent().getAlias();
                // A table group places the field in a side table named parent alias, "_" and
                // group; e.g. parent alias "T_A" with group "B" must match reference table
                // "T_A_B".
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(property.getTableGroup())) {
                    propTableName +=  "_" + property.getTableGroup();
                }
                return StringUtils.equalsIgnoreCase(propTableName, tableName);
            }
        } else {
            return false;
        }
    }

    /**
     * 判断是否为多选字段
     * @param property 字段对应元类型对象
     * @param tableName 关联表编码
     * @param fieldName 关联字段名称
     * @return 是否为多选字段
     */
    private static boolean equalsMulBaseDataFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        // Multi-select values sit in their own item table, so a match needs column "fbasedataid"
        // and a reference table equal to the item type's alias.
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }
        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        // Without an item type alias there is no table to compare, so there is no match.
        if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType().getAlias() == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid") && StringUtils.equalsIgnoreCase(tableName, ((MulBasedataProp) property).getItemType().getAlias());
    }

    /**
     * 处理关联数据中的多选字段
     *
     * @param proName           字段名称
     * @param relF7FieldBoList  关联关联字段
     * @param fieldBo           基准字段
     */
    private static void handleRelMulF7(String proName, List<FieldBo> relF7FieldBoList, FieldBo fieldBo) {
        // The multi-select value is read as rows, one per selected item.
        Object fieldValueObj = fieldBo.getFieldValue();
        List<RowDataBo> mulBaseRowDataBoList = getRowDataBoList(fieldValueObj);
        // 获取所有的关联字段
        List<FieldBo> allMulBaseDataFieldBoList = new ArrayList<>(10);
        for (RowDataBo mulBaseRowDataBo : mulBaseRowDataBoList) {
            allMulBaseDataFieldBoList.addAll(mulBaseRowDataBo.getFieldBoList().stream().filter(bo -> "fbasedataid".equals(bo.getFieldName())).collect(Collectors.toList()));
        }
        for (FieldBo mulBaseFieldBo : allMulBaseDataFieldBoList) {
            // 获取关联字段中的值
            Object mulBaseFieldValue = mulBaseFieldBo.getFieldValue();
            // Each "fbasedataid" value is the referenced record as a field list.
            List<FieldBo> f7MulBaseBoList = getFieldBoList(mulBaseFieldValue);
            FieldBo f7Bo = new FieldBo();
            // The nested "id" goes into relF7IdVal; without one, relF7IdVal stays unset.
            for (FieldBo bo : f7MulBaseBoList) {
                if ("id".equals(bo.getFieldName())) {
                    f7Bo.setRelF7IdVal(bo.getFieldValue());
                    break;
                }
            }
            // 组织关联资料字段数据
            f7Bo.setFieldType(mulBaseFieldBo.getFieldType()).setFieldName(proName).setFieldValue(f7MulBaseBoList);
            relF7FieldBoList.add(f7Bo);
        }
    }

    /**
     * 获取字段-实体数据
     *
     * @param fieldValue 字段值
     * @return 字段-实体数据
     */
    public static List<FieldBo> getFieldBoList(Object fieldValue) {
        // Null becomes a new empty list, so callers can iterate without a null check.
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<FieldBo> retFieldBoList;
        // A JSON array is serialized again and parsed into FieldBo objects.
        if (fieldValue instanceof JSONArray) {
            retFieldBoList = JSONArray.parseArray(fieldValue.toString(), FieldBo.class);
        } else if (fieldValue instanceof JSONObject) {
            JSONObject jsonObject = JSONObject.parseObject(fieldValue.toString());
            retFieldBoList = JSONArray.parseArray(jsonObject.getString("fieldBoList"), FieldBo.class);
        } else {
            // Any other value is cast without checking: a non-List value throws ClassCastException
            // here, and wrong element types fail only when elements are read.
            retFieldBoList = (List<FieldBo>) fieldValue;
        }
        return retFieldBoList;
    }

    /**
     * 设置字段值
     *
     * @param fieldBoList 实体字段
     * @param proName     字段名称
     * @param val         字段值
     */
    public static void setFieldValByName(List<FieldBo> fieldBoList, String proName, Object val) {
        // An empty list, an empty name or a null value leaves the fields untouched, so null can
        // never be written through this method.
        if (CollectionUtils.isEmpty(fieldBoList) || StringUtils.isEmpty(proName) || val == null) {
            return;
        }
        // Every field with the name is updated, not only the first, and only this level is
        // searched.
        for (FieldBo fieldBo : fieldBoList) {
            if (proName.equals(fieldBo.getFieldName())) {
                fieldBo.setFieldValue(val);
            }
        }
    }

    /**
     * 获取单值关联资料的map
     *
     * @param fieldValue 关联资料的字段值
     * @return map
     */
    public static Map<String, Object> getSingleF7Map(Object fieldValue) {
        // Empty input gives a new mutable map.
        Map<String, Object> retMap = new HashMap<>();
        if (fieldValue == null) {
            return retMap;
        }
        List<FieldBo> fieldBoList = getFieldBoList(fieldValue);
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return retMap;
        }
        // Keys are the nested field names, e.g. fields id=7 and number=A1 give {id=7, number=A1};
        // a repeated field name makes Collectors.toMap throw IllegalStateException.
        return fieldBoList.stream().collect(Collectors.toMap(FieldBo::getFieldName, FieldBo::getFieldValue));
    }

    /**
     * 获取单值关联资料的id
     *
     * @param fieldValue 关联资料的字段值
     * @return id值
     */
    public static Object getSingleF7IdVal(Object fieldValue) {
        // Null when the value is null, holds no fields or has no "id" field.
        return getSingleF7Map(fieldValue).get("id");
    }

    /**
     * 获取分录的实体数据
     *
     * @param fieldValue 分录的值
     * @return 分录的实体数据
     */
    public static List<RowDataBo> getRowDataBoList(Object fieldValue) {
        // Null gives an empty list.
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<RowDataBo> rowDataBoList;
        // Only JSON arrays are parsed; unlike getFieldBoList a JSON object is not unwrapped, and
        // any other value is cast to a row list without checking.
        if (fieldValue instanceof JSONArray) {
            rowDataBoList = JSONArray.parseArray(fieldValue.toString(), RowDataBo.class);
        } else {
            rowDataBoList = (List<RowDataBo>) fieldValue;
        }
        return rowDataBoList;
    }

    /**
     * 获取分录的实体数据
     *
     * @param fieldValue 分录的值
     * @return 分录的实体数据
     */
    public static List<RowDataBean> getMicroRowDataBeanList(Object fieldValue) {
        // Same conversion as getRowDataBoList, but into RowDataBean for data already in bean form.
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<RowDataBean> rowDataBoList;
        if (fieldValue instanceof JSONArray) {
            rowDataBoList = JSONArray.parseArray(fieldValue.toString(), RowDataBean.class);
        } else {
            rowDataBoList = (List<RowDataBean>) fieldValue;
        }
        return rowDataBoList;
    }

    /**
     * 分录及子分录中的关联字段
     *
     * @param proName    字段名称
     * @param fieldBo    分录或子分录字段
     * @param relF7FieldBoList  获取的关联资料字段
     */
    private static void analysisEntryRelF7FieldBo(String proName, FieldBo fieldBo, List<FieldBo> relF7FieldBoList) {
        // The container field's value is read as its rows.
        Object fieldValue = fieldBo.getFieldValue();
        List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldValue);
        for (RowDataBo entryRowBo : entryRowDataBoList) {
            for (FieldBo entryFbo : entryRowBo.getFieldBoList()) {
                String entryFboType = entryFbo.getFieldType();
                // Single-select and item-class matches are copied into a new FieldBo carrying only
                // value, name, type, parentId and relF7IdVal, so the copy keeps no link to the
                // entry it came from.
                if ((EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(entryFboType) ||
                        EntityPropertyTypeEnum.ITEM_CLASS_PROP.getByType().equals(entryFboType)) && proName.equals(entryFbo.getFieldName())) {
                    // 重新构造关联字段信息，将分录信息移除
                    FieldBo fieldBoNew = new FieldBo();
                    fieldBoNew.setFieldValue(entryFbo.getFieldValue()).setFieldName(entryFbo.getFieldName()).setFieldType(entryFbo.getFieldType()).setParentId(entryFbo.getParentId());
                    fieldBoNew.setRelF7IdVal(entryFbo.getRelF7IdVal());
                    relF7FieldBoList.add(fieldBoNew);
                } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(entryFboType) && proName.equals(entryFbo.getFieldName())) {
                    List<RowDataBo> rowDataBoList = getRowDataBoList(entryFbo.getFieldValue());
                    rowDataBoList.forEach(rowDataBo -> {
                        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                        List<FieldBo> newFieldBoList = fieldBoList.stream().filter(fBo -> "fbasedataid".equals(fBo.getFieldName())).collect(Collectors.toList());
                        relF7FieldBoList.addAll(newFieldBoList);
                    });
                } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(entryFboType)) {
                    List<RowDataBo> subRowDataBoList = getRowDataBoList(entryFbo.getFieldValue());
                    subRowDataBoList.forEach(rowDataBo -> {
                        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                        List<FieldBo> newFieldBoList = fieldBoList.stream().filter(fBo -> proName.equals(fBo.getFieldName())).collect(Collectors.toList());
                        relF7FieldBoList.addAll(newFieldBoList);
                    });
                }
            }
        }
    }

    /**
     * 判断实体中是否包含编码字段
     *
     * @param dataEntityType 实体类型
     * @return
     */
    public static boolean entityContainsNumber(MainEntityType dataEntityType) {
        // Present means a property called "number" exists and has a non-empty alias; a property
        // without an alias counts as missing.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty numberProp = properties.get("number");
        return Objects.nonNull(numberProp) && StringUtils.isNotEmpty(numberProp.getAlias());
    }

    /**
     * 判断实体中是否包含指定字段
     *
     * @param dataEntityType 实体类型
     * @return
     */
    public static boolean entityContainsProName(MainEntityType dataEntityType, String proName) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Same rule as entityContainsNumber for any property name; only top-level properties are
        // looked up.
        IDataEntityProperty numberProp = properties.get(proName);
        return Objects.nonNull(numberProp) && StringUtils.isNotEmpty(numberProp.getAlias());
    }

    /**
     * 判断实体中是否包含指定字段列表
     *
     * @param dataEntityType 实体类型
     * @param proNameList 字段编码列表
     * @return {@link boolean}
     */
    public static boolean entityContainsAllProName(MainEntityType dataEntityType, List<String> proNameList) {
        // A null or empty list is reported as false rather than as vacuously true.
        if (CollectionUtils.isEmpty(proNameList)) {
            return false;
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (String proName : proNameList) {
            // Blank names are ignored, so a list holding only blank names returns true.
            if (StringUtils.isEmpty(proName)) {
                continue;
            }
            IDataEntityProperty numberProp = properties.get(proName);
            // A single missing property or empty alias fails the whole check at once.
            if (Objects.isNull(numberProp) || StringUtils.isEmpty(numberProp.getAlias())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取实体数据唯一标识
     *
     * @param isContainNameField   是否包含名称字段
     * @param isContainNumberField 是否包含编码字段
     * @param fieldBoList           字段集合
     * @return
     */
    public static String getEntityDataIde(boolean isContainNameField, boolean isContainNumberField, List<FieldBo> fieldBoList) {
        // The identifier is chosen in this order: name in the current language, then number, then
        // id; an empty field list gives the empty string.
        String entityDataIde = "";
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return entityDataIde;
        }
        // Name of the current request's language, compared with the entry names inside the
        // multilingual name value.
        String langName = RequestContext.get().getLang().name();
        for (FieldBo fieldBo : fieldBoList) {
            // Every "name" field is examined without a break, so the last one holding a value for
            // the current language wins.
            if (isContainNameField && "name".equals(fieldBo.getFieldName())) {
                List<FieldBo> mulLangFieldBoList = getFieldBoList(fieldBo.getFieldValue());
                Optional<FieldBo> boOptional  = mulLangFieldBoList.stream().filter(bo -> langName.equals(bo.getFieldName())).findAny();
                if (!boOptional.isPresent()) {
                    continue;
                }
                FieldBo localFieldBo = boOptional.get();
                entityDataIde = (String)localFieldBo.getFieldValue();
            }
        }
        // The number fallback runs only when no name was found and the caller says the entity has
        // a number field; here too the last "number" field wins.
        if (StringUtils.isEmpty(entityDataIde)  && isContainNumberField) {
            for (FieldBo fieldBo : fieldBoList) {
                if ("number".equals(fieldBo.getFieldName())) {
                    entityDataIde = (String)fieldBo.getFieldValue();
                }
            }
        }
        // The id is the last resort; a null id concatenated with "" becomes the text "null".
        if (StringUtils.isEmpty(entityDataIde)) {
            entityDataIde = getFieldValueByPropName(fieldBoList, "id") + "";
        }
        return entityDataIde;
    }

    /**
     * 构建微服务实体数据
     *
     * @param entityRowDataBoList 实体数据
     * @return 实体数据
     */
    public static List<RowDataBean> buildMicroserviceRowDataBeanList(List<RowDataBo> entityRowDataBoList) {
        // Never null; empty input gives an empty list.
        List<RowDataBean> rowDataBeanList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return rowDataBeanList;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            // Row identity (bo id, index, pk, struct long id, parent id) is copied onto the bean;
            // polymerizationRowDataBo later pairs rows and beans by this pk.
            RowDataBean targetBean = new RowDataBean();
            targetBean.setBoId(rowDataBo.getBoId());
            targetBean.setIndex(rowDataBo.getIndex());
            targetBean.setRowPkId(rowDataBo.getPkId());
            targetBean.setStructLongId(rowDataBo.getStructLongId());
            targetBean.setParentId(rowDataBo.getParentId());
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            List<FieldBean> fieldBeanList = new ArrayList<>(10);
            for (FieldBo fieldBo : fieldBoList) {
                // Type, parent id and relF7IdVal are copied for every field, and the value is
                // converted by type below.
                FieldBean fieldBean = new FieldBean(fieldBo.getFieldName());
                String fieldType = fieldBo.getFieldType();
                fieldBean.setFieldType(fieldBo.getFieldType());
                fieldBean.setParentId(fieldBo.getParentId());
                fieldBean.setRelF7IdVal(fieldBo.getRelF7IdVal());
                // 分录字段
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    List<RowDataBo> rowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                    List<RowDataBean> entryRowDataBeanList = buildEntryRowData(rowDataBoList);
                    fieldBean.setFieldValue(entryRowDataBeanList);
                } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                    List<FieldBean> baseFieldBeanList = buildBaseDataBeanList(fieldBo);
                    fieldBean.setFieldValue(baseFieldBeanList);
                    fieldBean.setCustomValue(fieldBo.getCustomValue());
                } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    fieldBean.setFieldValue(buildMulBaseRowDataBeanList(fieldBo));
                    fieldBean.setCustomValue(fieldBo.getCustomValue());
                } else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldType)) {
                    fieldBean.setFieldValue(buildMulTextFieldBeanList(fieldBo));
                    fieldBean.setCustomValue(fieldBo.getCustomValue());
                } else {
                    fieldBean.setCustomValue(fieldBo.getCustomValue());
                    fieldBean.setFieldValue(fieldBo.getFieldValue());
                }
                fieldBeanList.add(fieldBean);
            }
            targetBean.setFieldBeanList(fieldBeanList);
            rowDataBeanList.add(targetBean);
        }
        return rowDataBeanList;
    }

    /**
     * Converts a single-select value into FieldBeans, one per field of the referenced record.
     */
    private static List<FieldBean> buildBaseDataBeanList(FieldBo fieldBo) {
        List<FieldBean> baseFieldBeanList = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(fieldBo)) {
            return baseFieldBeanList;
        }
        List<FieldBo> baseFieldBoList = getFieldBoList(fieldBo.getFieldValue());
        // Each nested value is written into both fieldValue and customValue of the new bean.
        for (FieldBo baseFieldBo : baseFieldBoList) {
            FieldBean baseFieldBean = new FieldBean(baseFieldBo.getFieldName());
            baseFieldBean.setFieldValue(baseFieldBo.getFieldValue());
            baseFieldBean.setCustomValue(baseFieldBo.getFieldValue());
            baseFieldBeanList.add(baseFieldBean);
        }
        return baseFieldBeanList;
    }

    private static List<FieldBean> buildMulTextFieldBeanList(FieldBo fieldBo) {
        List<FieldBean> mulFieldBeanList = new ArrayList<>(10);
        if (fieldBo == null) {
            return mulFieldBeanList;
        }
        // Each language entry is copied, with its text in both fieldValue and customValue.
        List<FieldBo> mulFieldBoList = getFieldBoList(fieldBo.getFieldValue());
        for (FieldBo bo : mulFieldBoList) {
            FieldBean mulFieldBean = new FieldBean(bo.getFieldName());
            mulFieldBean.setFieldValue(bo.getFieldValue());
            mulFieldBean.setCustomValue(bo.getFieldValue());
            mulFieldBeanList.add(mulFieldBean);
        }
        return mulFieldBeanList;
    }

    private static List<RowDataBean> buildMulBaseRowDataBeanList(FieldBo fieldBo) {
        List<RowDataBean> mulBaseRowDataBeanList = new ArrayList<>(10);
        if (fieldBo == null) {
            return mulBaseRowDataBeanList;
        }
        List<RowDataBo> mulBaseRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
        for (RowDataBo dataBo : mulBaseRowDataBoList) {
            // Fields are appended to the list returned by getFieldBeanList rather than set with
            // setFieldBeanList, and no row identity is copied for these item rows.
            RowDataBean mulBaseTargetBean = new RowDataBean();
            List<FieldBean> mulFieldBeanList = mulBaseTargetBean.getFieldBeanList();
            for (FieldBo bo : dataBo.getFieldBoList()) {
                FieldBean baseFieldBean = new FieldBean(bo.getFieldName());
                baseFieldBean.setFieldValue(bo.getFieldValue());
                baseFieldBean.setCustomValue(bo.getFieldValue());
                mulFieldBeanList.add(baseFieldBean);
            }
            mulBaseRowDataBeanList.add(mulBaseTargetBean);
        }
        return mulBaseRowDataBeanList;
    }

    private static List<RowDataBean> buildEntryRowData(List<RowDataBo> rowDataBoList) {
        // Same per-row conversion as buildMicroserviceRowDataBeanList, applied recursively so
        // entries at any depth are converted; empty input gives an empty list.
        List<RowDataBean> entryRowDataBeanList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return entryRowDataBeanList;
        }
        for (RowDataBo entryRowDataBo : rowDataBoList) {
            RowDataBean entryTargetBean = new RowDataBean();
            entryTargetBean.setRowPkId(entryRowDataBo.getPkId());
            entryTargetBean.setIndex(entryRowDataBo.getIndex());
            entryTargetBean.setBoId(entryRowDataBo.getBoId());
            entryTargetBean.setStructLongId(entryRowDataBo.getStructLongId());
            entryTargetBean.setParentId(entryRowDataBo.getParentId());
            List<FieldBean> entryFieldBeanList = new ArrayList<>(10);
            for (FieldBo entryFieldBo : entryRowDataBo.getFieldBoList()) {
                FieldBean entryFieldBean = new FieldBean(entryFieldBo.getFieldName());
                String fieldType = entryFieldBo.getFieldType();
                entryFieldBean.setFieldType(entryFieldBo.getFieldType());
                entryFieldBean.setParentId(entryFieldBo.getParentId());
                entryFieldBean.setRelF7IdVal(entryFieldBo.getRelF7IdVal());
                // 子分录中获取分录数据
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    List<RowDataBo> subRowDataBoList = getRowDataBoList(entryFieldBo.getFieldValue());
                    List<RowDataBean> rowDataBeans = buildEntryRowData(subRowDataBoList);
                    entryFieldBean.setFieldValue(rowDataBeans);
                } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldType)) {
                    List<FieldBean> baseFieldBeanList = buildBaseDataBeanList(entryFieldBo);
                    entryFieldBean.setFieldValue(baseFieldBeanList);
                    entryFieldBean.setCustomValue(entryFieldBo.getCustomValue());
                } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getByType().equals(fieldType)) {
                    entryFieldBean.setFieldValue(buildMulBaseRowDataBeanList(entryFieldBo));
                    entryFieldBean.setCustomValue(entryFieldBo.getCustomValue());
                } else if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getByType().equals(fieldType)) {
                    entryFieldBean.setFieldValue(buildMulTextFieldBeanList(entryFieldBo));
                    entryFieldBean.setCustomValue(entryFieldBo.getCustomValue());
                } else {
                    entryFieldBean.setCustomValue(entryFieldBo.getCustomValue());
                    entryFieldBean.setFieldValue(entryFieldBo.getFieldValue());
                }
                entryFieldBeanList.add(entryFieldBean);
            }
            entryTargetBean.setFieldBeanList(entryFieldBeanList);
            entryRowDataBeanList.add(entryTargetBean);
        }
        return entryRowDataBeanList;
    }

    /**
     * 合并数据
     *
     * @param entityRowDataBoList 单据实体字段
     * @param rowDataBeanList 微服务字段
     */
    public static void polymerizationRowDataBo(List<RowDataBo> entityRowDataBoList, List<RowDataBean> rowDataBeanList) {
        // With either side empty there is nothing to merge; the rows are changed in place and
        // nothing is returned.
        if (CollectionUtils.isEmpty(entityRowDataBoList) || CollectionUtils.isEmpty(rowDataBeanList)) {
            return;
        }

        // Beans are indexed by row pk; two beans with the same pk make Collectors.toMap throw
        // IllegalStateException.
        Map<Object, RowDataBean> rowDataBeanMap = rowDataBeanList.stream().collect(Collectors.toMap(RowDataBean::getRowPkId, Function.identity()));
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object pkId = rowDataBo.getPkId();
            // Each row is paired with the bean whose pk equals its own, so both lists must
            // describe the same rows.
            RowDataBean rowDataBean = rowDataBeanMap.get(pkId);
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();

            // Rows where either side has no fields are skipped.
            if (CollectionUtils.isEmpty(fieldBeanList) || CollectionUtils.isEmpty(fieldBoList)) {
                continue;
            }
            // Field beans are indexed by name; duplicate names throw IllegalStateException.
            Map<String, FieldBean> fieldBeanMap = fieldBeanList.stream().collect(Collectors.toMap(FieldBean::getFieldName, Function.identity()));
            for (FieldBo fieldBo : fieldBoList) {
                String fieldType = fieldBo.getFieldType();
                String fieldName = fieldBo.getFieldName();
                FieldBean fieldBean = fieldBeanMap.get(fieldName);
                // Containers recurse with their nested row and bean lists, so custom values are
                // copied back at every depth.
                if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                    List<RowDataBean> entryRowDataBeanList = getMicroRowDataBeanList(fieldBean.getFieldValue());
                    List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                    polymerizationRowDataBo(entryRowDataBoList, entryRowDataBeanList);
                } else if (!ObjectUtils.isEmpty(fieldBean.getCustomValue())) {
                    fieldBo.setCustomValue(fieldBean.getCustomValue());
                }
            }
        }
    }

    /**
     * 找出所有的附件字段属性名称
     *
     * @param properties                  属性集合
     * @param allFieldAttachmentPropertySet 所有字段（不含字段容器）的附件型字段编码容器
     */
    public static void findAllFieldAttachmentPropertyName(DataEntityPropertyCollection properties, Set<String> allFieldAttachmentPropertySet) {
        // A null set makes the call a no-op; the set is the output and is only ever added to.
        if (allFieldAttachmentPropertySet == null) {
            return;
        }

        for (IDataEntityProperty property : properties) {
            // Entries are searched recursively, and the entry property itself is then also checked
            // below.
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                DataEntityPropertyCollection entryProperties = entryProp.getItemType().getProperties();
                findAllFieldAttachmentPropertyName(entryProperties, allFieldAttachmentPropertySet);
            }
            // 别名不为空的附件字段
            if (StringUtils.isNotEmpty(property.getAlias())) {
                if (property instanceof AttachmentProp) {
                    allFieldAttachmentPropertySet.add(property.getName());
                }
            }
        }

    }

    /**
     * 将配置项关键字段串转成集合
     *
     * @param keyFields 配置项关键字段串
     * @return LinkedHashSet<String>
     */
    public static LinkedHashSet<String> getConfItemKeyFieldSet(String keyFields) {
        // Insertion order is kept and duplicates are dropped, e.g. "a,,b,a" gives [a, b].
        LinkedHashSet<String> keyFieldSet = new LinkedHashSet<>(16);
        if (HRStringUtils.isNotEmpty(keyFields)) {
            // Parts are not trimmed, so " b" and "b" become different keys.
            String[] keyFieldArr = keyFields.split(",");
            if (!ObjectUtils.isEmpty(keyFieldArr)) {
                Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).forEach(keyFieldSet::add);
            }
        }
        return keyFieldSet;
    }

    /**
     * 获取当前语言的字段内容
     * @param fieldValue 当前语言字段
     * @return 基于当前语言的字段内容
     */
    public static Object getCurLangFieldValue(Object fieldValue) {
        // The input value is returned unchanged when no entry matches the current language.
        Object curValue = fieldValue;
        String curLang = Lang.get().toString();

        // The value must be null, a JSON array or object, or a FieldBo list; null gives no entries
        // and null is returned.
        List<FieldBo> mulLangFieldBoList = getFieldBoList(fieldValue);
        // There is no break, so the last entry matching the language wins.
        for (FieldBo mulLangFieldBo : mulLangFieldBoList) {
            if (StringUtils.equals(curLang, mulLangFieldBo.getFieldName())) {
                curValue = mulLangFieldBo.getFieldValue();
            }

        }

        return curValue;
    }

    /**
     * 获取配置项导入的配置项数据
     * @param fileUrl 导入配置项文件
     * @param confItemEntityNumber 配置项实体编码
     * @return 配置项数据
     */
    public static MainEntityBo getConfItemImportData(String fileUrl, String confItemEntityNumber) {
        // Both paths are declared outside the try so the finally block can delete whatever was
        // created, even when parsing throws.
        String zipFilePath = null;
        String unZipPath = null;
        MainEntityBo confItemBo = null;
        try {
            // The stored URL is resolved to a real path before the download.
            fileUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
            String fileName = FilenameUtils.getName(fileUrl);
            // The extension is taken from the last dot and keeps it (e.g. "conf.zip" gives
            // ".zip"); it is the temporary file's suffix and picks the branch.
            String fileExtName = fileName.substring(fileName.lastIndexOf("."));
            File downloadFile = FileUtils.downloadPermanentFile(fileUrl, fileExtName);
            // zipFilePath holds the downloaded file in both branches, so a downloaded .json file
            // is deleted in finally as well.
            zipFilePath = downloadFile.getAbsolutePath();
            if (fileExtName.contains(".zip")) {
                // The archive is extracted into a fresh directory, one level of nested archives
                // included.
                unZipPath = unzipConfItemZipFile(zipFilePath, confItemEntityNumber);
                List<File> fileList = getConItemJsonFile(unZipPath, confItemEntityNumber);
                // Without a matching JSON file, an empty MainEntityBo built from the entity number
                // with FALSE is returned rather than null, and finally still cleans up.
                if (CollectionUtils.isEmpty(fileList)) {
                    return new MainEntityBo(confItemEntityNumber, confItemEntityNumber, Boolean.FALSE);
                }

                // The first parsed file becomes the result and every later file's rows and related
                // entities are appended to it, so the merged order follows the directory listing
                // order.
                for (File file : fileList) {
                    if (file == null || !file.exists()) {
                        continue;
                    }
                    // Any failure reading or parsing one file is logged and rethrown as
                    // KDBizException naming that file, which ends the whole import; it is not an
                    // IOException, so the outer catch does not wrap it again.
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        String confDataStr = FileUtils.inputStreamToString(fileInputStream);
                        MainEntityBo mainEntityBo = JSON.parseObject(confDataStr, MainEntityBo.class);
                        if (confItemBo == null) {
                            confItemBo = mainEntityBo;
                        } else {
                            mergeMainEntityBo(confItemBo, mainEntityBo);
                        }
                    } catch (Exception e) {
                        LOG.error("Failed to read JSON file: {}", file.getName(), e);
                        throw new KDBizException(e, new ErrorCode("getConfItemImportData,filename=" + file.getName(), e.getMessage()));
                    }
                }
            } else if (fileExtName.contains(JSON_FILE_EXT_KEY)) {
                File conItemJsonFile = downloadFile;
                try (FileInputStream fileInputStream = new FileInputStream(conItemJsonFile)) {
                    String confDataStr = FileUtils.inputStreamToString(fileInputStream);
                    confItemBo = JSON.parseObject(confDataStr, MainEntityBo.class);
                } catch (IOException e) {
                    LOG.error("解析文件错误，file: {}", conItemJsonFile.getName(), e);
                    throw new KDBizException(e, new ErrorCode("getConfItemImportData,filename=" + conItemJsonFile.getName(), e.getMessage()));
                }
            }
        } catch (IOException e) {
            LOG.error("getConfItemImportData failed, fileUrl={}", fileUrl, e);
            throw new KDBizException(e, new ErrorCode("getConfItemImportData failed", "获取配置项导入数据失败"));
        } finally {
            afterHandleFile(zipFilePath, unZipPath);
        }
        // For any extension other than .zip or .json neither branch runs and null is returned.
        return confItemBo;
    }

    private static String unzipConfItemZipFile(String zipFilePath, String confItemEntityNumber) throws IOException {
        // The target directory is a fresh local path plus a timestamp folder.
        String unZipPath = FileUtils.generateLocalPath();
        unZipPath = unZipPath + File.separator + DateTimeUtils.format(DateTimeUtils.getNowDateTime(),
                ConfItemUtils.YYYY_MM_DD_HH_MM_MS_PURE);
        // First-level extraction; the loop below handles one further level of nesting.
        FileUtils.unzip(zipFilePath, unZipPath);
        // Paths containing this segment are left out of the nested-archive check.
        String attachFileTempPath = File.separator + "attach";
        File dirFile = new File(unZipPath);
        if (dirFile.exists()) {
            File[] subFiles = dirFile.listFiles();
            if (ObjectUtils.isEmpty(subFiles)) {
                return unZipPath;
            }
            for (File subFile : subFiles) {
                String subFileName = subFile.getName();
                String subFileAbsolutePath = subFile.getAbsolutePath();
                // Only top-level regular files ending in .zip, whose name contains the entity
                // number and whose path lacks the attach segment, count as nested archives; each
                // is extracted into the same directory and then deleted, so only its contents
                // remain.
                if (!subFile.isDirectory() && !subFileAbsolutePath.contains(attachFileTempPath)
                        && subFileName.endsWith(".zip") && subFile.isFile()
                        && subFileName.contains(confItemEntityNumber)) {
                    // 假如是二次压缩的文件，则继续解压
                    FileUtils.unzip(subFileAbsolutePath, unZipPath);
                    // 删除二次压缩的文件
                    FileUtils.deleteLocalFile(subFile);
                }
            }
        }
        return unZipPath;
    }

    /**
     * 合并配置项主体实体
     * @param target 目标
     * @param source 来源
     */
    private static void mergeMainEntityBo(MainEntityBo target, MainEntityBo source) {
        // Only the row data and related-entity lists are merged, and the rest of source is
        // dropped; target's lists must be non-null wherever source has data.
        if (source.getRowDataBoList() != null) {
            target.getRowDataBoList().addAll(source.getRowDataBoList());
        }
        if (source.getRelEntityBoList() != null) {
            target.getRelEntityBoList().addAll(source.getRelEntityBoList());
        }
    }

    /**
     * 文件解析后处理逻辑
     * @param zipFilePath zip压缩包路径
     * @param unZipPath zip解压路径
     */
    private static void afterHandleFile(String zipFilePath, String unZipPath) {
        // Cleanup errors are logged and swallowed, so they never replace the import result or the
        // exception already thrown.
        try {
            // The extraction directory goes first, then the downloaded file; either path may be
            // null when the import failed early.
            if (StringUtils.isNotEmpty(unZipPath)) {
                FileUtils.deleteLocalFile(new File(unZipPath));
            }
            if (StringUtils.isNotEmpty(zipFilePath)) {
                FileUtils.deleteLocalFile(new File(zipFilePath));
            }
        } catch (Exception ex) {
            LOG.error("Cleanup temporary files failed.", ex);
        }
    }

    /**
     * 获取配置项json文件
     *
     * @param unZipPath            unZip路径
     * @param confItemEntityNumber 实体编号
     * @return {@link List}<{@link File}>
     */
    private static List<File> getConItemJsonFile(String unZipPath, String confItemEntityNumber) {
        List<File> confItemJsonFileList = new ArrayList<>(10);
        File dirFile = new File(unZipPath);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            // An empty or unreadable directory returns null rather than an empty list.
            if (ObjectUtils.isEmpty(files)) {
                return null;
            }
            // Only the top level and one level of subdirectories are searched; deeper files are
            // ignored.
            for (File file : files) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File[] subFiles = file.listFiles();
                        if (subFiles == null) {
                            continue;
                        }
                        for (File subFile : subFiles) {
                            getJsonFile(confItemEntityNumber, confItemJsonFileList, subFile);
                        }
                    }
                    // Directories reach getJsonFile as well, which rejects them through its isFile
                    // check.
                    getJsonFile(confItemEntityNumber, confItemJsonFileList, file);
                }
            }
        }
        return confItemJsonFileList;
    }

    /**
     * json文件获取
     *
     * @param confItemEntityNumber 实体编号
     * @param confItemJsonFileList 配置项列表
     * @param subFile              子文件
     */
    private static void getJsonFile(String confItemEntityNumber, List<File> confItemJsonFileList, File subFile) {
        String fileName = subFile.getName();
        // A file is accepted only if it is a regular file ending in .json whose name contains the
        // entity number.
        if (subFile.isFile() && subFile.exists() && fileName.endsWith(ConfItemUtils.JSON_FILE_EXT_KEY) && fileName.contains(confItemEntityNumber)) {
            confItemJsonFileList.add(subFile);
        }
    }

    /**
     * 获取所有关联资料类字段
     * @param mainEntityType 单据对应实体
     * @return <key : 关联字段属性名, value : 关联基础数据注册entityId> 的关联关系
     */
    public static Map<String, String> getAllRelF7ProKey(MainEntityType mainEntityType) {
        // Never null; a null entity type gives an empty map.
        Map<String, String> allRelF7ProKeyMap = new HashMap<>(16);
        if (mainEntityType == null) {
            return allRelF7ProKeyMap;
        }

        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            // Entry fields are read from the entry's item type; sub-entries nested in an entry are
            // not scanned.
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty entryPro : itemType.getProperties()) {
                    // Fields with an empty alias are skipped in both branches.
                    if (StringUtils.isEmpty(entryPro.getAlias())) {
                        continue;
                    }
                    if (entryPro instanceof BasedataProp) {
                        BasedataProp entryBaseProp = (BasedataProp) entryPro;
                        // Keys are property names only, so a field with the same name found later
                        // in property order overwrites the earlier mapping.
                        allRelF7ProKeyMap.put(entryBaseProp.getName(), entryBaseProp.getBaseEntityId());
                    }
                }
            } else {
                if (StringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                // Top-level base data fields map to their base entity id in the same way.
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    allRelF7ProKeyMap.put(property.getName(), basedataProp.getBaseEntityId());
                }
            }
        }
        return allRelF7ProKeyMap;
    }


}
