/*
 * Builds combo-box option lists from an entity's runtime metadata for file-import configuration,
 * and turns dotted field paths back into properties and display names. The combo builders walk the
 * main entity's properties and go one level down into entry properties that are not sub-entries.
 * They add one ComboItem per field to a shared list and can pass each field to a caller-supplied
 * callback, so the caller can index the same keys it shows. The general lists filter fields
 * through filterPropExcludeType, while the picture and attachment builders filter by property type
 * themselves. The lookup methods split a path at its first dot to choose between a top-level
 * field, an entry field and a basedata field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.utils.EntityFieldUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 对于字段的处理工具类
 */
public class EntityFieldDealUtils {

    /**
     * 过滤一些不需要的场景
     *
     * @param properties 属性集合
     * @return 结果
     */
    private static List<? extends IDataEntityProperty> filterPropExcludeType(final DataEntityPropertyCollection properties) {
        // Keeps a property only if it passes every filter: its name does not end with _id, it is
        // neither a SubEntryProp nor a MulBasedataProp, it has a non-empty alias or is an
        // EntryProp, and it is not a LongProp flagged as a reference id. Entries pass even without
        // an alias so callers can go down into their fields. The result is a new list, and the
        // source collection is only streamed.
        return properties.stream()
                .filter(pro -> !pro.getName().endsWith("_id")).filter(pro -> !(pro instanceof SubEntryProp))
                .filter(pro -> StringUtils.isNotEmpty(pro.getAlias()) || pro instanceof EntryProp)
                .filter(pro -> !(pro instanceof MulBasedataProp))
                .filter(pro -> !(pro instanceof LongProp) || !((LongProp) pro).isRefId())
                .collect(Collectors.toList());
    }

    /**
     * 基于实体的主属性，初始化下拉框一级字段
     *
     * @param entityNumber 实体号
     * @param callback     回传参数
     * @return 下拉数据集
     */
    public static List<ComboItem> initComboFieldVal(final String entityNumber, Consumer<FileImportConfPropBean> callback) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        List<? extends IDataEntityProperty> props = filterPropExcludeType(properties);
        String mainName = mainEntityType.getName();
        // Items follow the filtered property order, and each top-level value key is the bare
        // property name. initComboFullFieldVal differs here because it prefixes the entity number.
        props.forEach(pro -> {
            String valueKey = pro.getName();
            if (pro instanceof BasedataProp) {
                // Basedata fields hand item creation to EntityFieldUtils with no entry and no
                // prefixes, and the callback still gets the bare property name as its key.
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, (BasedataProp) pro, null, null, null);
                if (callback != null) {
                    callback.accept(new FileImportConfPropBean(valueKey, pro, null));
                }
            } else if (!(pro instanceof SubEntryProp) && pro instanceof EntryProp) {
                buildEntryComboItems(mainName, comboItems, pro, callback);
            } else {
                // A null entry means the caption is just the field's display name and the value is
                // the bare name.
                buildOtherTypeToComboItems(comboItems, pro, valueKey, null);
                if (callback != null) {
                    callback.accept(new FileImportConfPropBean(valueKey, pro, null));
                }
            }
        });
        return comboItems;
    }

    /**
     * 处理分录属性对应的下拉数据集
     *
     * @param mainName      主实体名称
     * @param comboItems    结果下拉数据集
     * @param pro           当前分录属性
     * @param callback      回传参数
     */
    private static void buildEntryComboItems(String mainName, List<ComboItem> comboItems, IDataEntityProperty pro, Consumer<FileImportConfPropBean> callback) {
        EntryProp entryPro = (EntryProp) pro;
        List<? extends IDataEntityProperty> entryProps = filterPropExcludeType(entryPro.getItemType().getProperties());
        // The entry-level key joins the main entity name and the entry name through
        // buildLongNumber.
        String valueKey = FileImportFieldBo.buildLongNumber(mainName, pro.getName());
        for (IDataEntityProperty entryProperty : entryProps) {
            // The filter lets an EntryProp through even with an empty alias, so nested entries
            // without an alias reach this loop and are skipped here.
            if (StringUtils.isEmpty(entryProperty.getAlias())) {
                continue;
            }
            String entryValueKey = FileImportFieldBo.buildLongNumber(valueKey, entryProperty.getName());
            if (entryProperty instanceof BasedataProp) {
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, (BasedataProp) entryProperty, entryPro, null, null);
            } else {
                // Passes the bare field name, and buildOtherTypeToComboItems adds the entry
                // prefix: entry items with field qty gives the value items.qty.
                buildOtherTypeToComboItems(comboItems, entryProperty, entryProperty.getName(), entryPro);
            }
            if (callback != null) {
                // The callback gets the entry property itself as prop and no entryProp, once for
                // each kept entry field.
                callback.accept(new FileImportConfPropBean(entryValueKey, pro, null));
            }
        }
    }

    /**
     * 构建其它类型字段下拉
     *
     * @param comboItems 集合
     * @param pro        字段
     * @param valueKey   valueKey
     * @param entryPro   分录属性
     */
    private static void buildOtherTypeToComboItems(List<ComboItem> comboItems, IDataEntityProperty pro, String valueKey, EntryProp entryPro) {
        ComboItem comboItem = new ComboItem();
        String propDisplayName = getPropDisplayName(pro);
        // With an entry, both caption and value get the entry prefix. Entry display Lines, field
        // display Qty, entry name lines and key qty give the caption Lines.Qty and the value
        // lines.qty. Without an entry, both are used as given.
        if (entryPro != null) {
            propDisplayName = entryPro.getDisplayName() + "." + propDisplayName;
            valueKey = entryPro.getName() + "." + valueKey;
        }
        comboItem.setCaption(new LocaleString(propDisplayName));
        comboItem.setValue(valueKey);
        comboItems.add(comboItem);
    }

    /**
     * 基于实体的主属性，初始化下拉框全字段
     *
     * @param entityNumber 实体号
     * @param callback     回传参数
     * @return 下拉数据集
     */
    public static List<ComboItem> initComboFullFieldVal(final String entityNumber, Consumer<FileImportConfPropBean> callback) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>(10);
        List<? extends IDataEntityProperty> props = filterPropExcludeType(properties);
        String mainName = mainEntityType.getName();
        // The main display name is resolved in the current locale and becomes the caption prefix
        // for every item in this list.
        String mainDisplayName = mainEntityType.getDisplayName().getLocaleValue();
        props.forEach(pro -> {
            // Every top-level key is prefixed with the entity number through buildLongNumber, so
            // these keys differ from the bare names that initComboFieldVal produces.
            String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
            if (pro instanceof BasedataProp) {
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, (BasedataProp) pro, mainDisplayName, mainName);
                if (callback != null) {
                    callback.accept(new FileImportConfPropBean(valueKey, pro, null));
                }
            } else if (!(pro instanceof SubEntryProp) && pro instanceof EntryProp) {
                // Entries add no item themselves, and their fields are expanded with full prefixes
                // by the helper.
                initComboFullFieldValInEntryPro(comboItems, mainName, mainDisplayName, (EntryProp) pro, callback);
            } else {
                EntityFieldUtils.buildOtherTypeComboItemList(comboItems, pro, valueKey, mainDisplayName, null);
                if (callback != null) {
                    callback.accept(new FileImportConfPropBean(valueKey, pro, null));
                }
            }
        });
        return comboItems;
    }

    /**
     * 把分录属性转换为下拉
     *
     * @param comboItems         当前的结果集
     * @param mainName           主实体名称
     * @param mainDisplayName    主实体显示值
     * @param pro                分录属性
     * @param callback           回调对象
     */
    private static void initComboFullFieldValInEntryPro(List<ComboItem> comboItems, String mainName, String mainDisplayName, EntryProp pro, Consumer<FileImportConfPropBean> callback) {
        IDataEntityType entryPropItemType = pro.getItemType();
        // The caption prefix chains the main display name and the entry row type's display name,
        // for example Order.Lines. The value prefix for basedata items is mainName.entryName.
        String prefixDisplayName = mainDisplayName + "." + entryPropItemType.getDisplayName().getLocaleValue();
        String prefixDisplayValue = mainName + "." + pro.getName();
        List<? extends IDataEntityProperty> entryProps = filterPropExcludeType(entryPropItemType.getProperties());
        // Entry field keys are built on mainName here, while the caller's top-level keys are built
        // on the entityNumber argument.
        String valueKey = FileImportFieldBo.buildLongNumber(mainName, pro.getName());
        for (IDataEntityProperty entryPro : entryProps) {
            if (StringUtils.isEmpty(entryPro.getAlias())) {
                continue;
            }
            String entryValueKey = FileImportFieldBo.buildLongNumber(valueKey, entryPro.getName());
            if (entryPro instanceof BasedataProp) {
                EntityFieldUtils.buildBaseDataPropItemList(comboItems, (BasedataProp) entryPro, prefixDisplayName, prefixDisplayValue);
            } else {
                EntityFieldUtils.buildOtherTypeComboItemList(comboItems, entryPro, entryValueKey, prefixDisplayName, null);
            }
            if (callback != null) {
                // Unlike the first-level builder, this callback gets the entry field as prop and
                // the entry as entryProp, so consumers can tell entry fields from top-level ones.
                callback.accept(new FileImportConfPropBean(entryValueKey, entryPro, pro));
            }
        }
    }

    /**
     * 基于实体的主属性，初始化下拉框图片字段
     *
     * @param entityNumber 实体号
     * @param callback     回传参数
     * @return 下拉数据集
     */
    public static List<ComboItem> getComboPictureVal(final String entityNumber, BiConsumer<String, PictureProp> callback) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        String mainDisplayName = mainEntityType.getDisplayName().getLocaleValue();
        // Scans the raw property collection instead of filterPropExcludeType, so only the alias
        // and PictureProp checks below decide which top-level fields appear.
        properties.stream().filter(pro -> !(pro instanceof SubEntryProp))
                .forEach(pro -> {
                    // Entries are handled first and the lambda returns, so an entry never reaches
                    // the picture check itself; only its picture fields are listed.
                    if (isEntryNotSubEntry(pro)) {
                        initCombPicValInEntryPro(entityNumber, callback, comboItems,
                                mainDisplayName, (EntryProp) pro);
                        return;
                    }
                    if (StringUtils.isEmpty(pro.getAlias()) || !(pro instanceof PictureProp)) {
                        return;
                    }
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    // The caption becomes MainDisplay.FieldDisplay and the value is the key
                    // prefixed with the entity number, which is also passed to the callback.
                    initComboValInOtherType(valueKey, mainDisplayName, comboItems, pro);
                    if (callback != null) {
                        callback.accept(valueKey, (PictureProp) pro);
                    }
        });
        return comboItems;
    }

    /**
     *  把图片属性分录下对象转换为下拉数据集
     *
     * @param entityNumber       实体标识
     * @param callback           回调对象
     * @param comboItems         当前结果集
     * @param mainDisplayName    主实体显示名称
     * @param pro                分录属性
     */
    private static void initCombPicValInEntryPro(String entityNumber, BiConsumer<String, PictureProp> callback,
                                                 List<ComboItem> comboItems, String mainDisplayName, EntryProp pro) {
        DataEntityPropertyCollection entryProperties = pro.getItemType().getProperties();
        // Entry key from the entity number and entry name, and each picture field's key is built
        // on top of it.
        String entryValueKey = FileImportFieldBo.buildLongNumber(entityNumber,
                pro.getName());
        for (IDataEntityProperty entryProperty : entryProperties) {
            if (StringUtils.isEmpty(entryProperty.getAlias()) || !(entryProperty instanceof PictureProp)) {
                continue;
            }
            String fieldValueKey = FileImportFieldBo.buildLongNumber(entryValueKey, entryProperty.getName());
            // The caption has three parts, taken from the main, entry and field display names, for
            // example Employee.Photos.Avatar.
            initComboValInOtherType(fieldValueKey, mainDisplayName + "." + pro.getDisplayName().getLocaleValue(), comboItems, entryProperty);
            if (callback != null) {
                callback.accept(fieldValueKey, (PictureProp) entryProperty);
            }
        }
    }

    /**
     *  在其它类型初始化下拉值
     *
     * @param valueKey          值
     * @param prefixDisplayName 前缀显示名称
     * @param comboItems        下拉
     * @param pro               属性
     */
    private static void initComboValInOtherType(String valueKey, String prefixDisplayName, List<ComboItem> comboItems,
                                                IDataEntityProperty pro) {
        ComboItem comboItem = new ComboItem();
        // Always joins the prefix and the field display name with a dot, so callers pass the
        // prefix without a trailing dot.
        comboItem.setCaption(new LocaleString(prefixDisplayName + "." + getPropDisplayName(pro)));
        comboItem.setValue(valueKey);
        comboItems.add(comboItem);
    }

    /**
     *  获取显示名称
     *
     * @param pro 属性对象
     */
    public static String getPropDisplayName(IDataEntityProperty pro) {
        // A property with no display name falls back to a localized resource string when it is
        // named id, and to its raw name otherwise.
        if (pro.getDisplayName() == null && StringUtils.equals("id", pro.getName())) {
            return ResManager.loadKDString("主键id", "EntityFieldDealUtils_0", "hdtc-hrcc-business", new Object[0]);
        }
        if (pro.getDisplayName() == null) {
            return pro.getName();
        }
        return pro.getDisplayName().getLocaleValue();
    }

    /**
     * 判断属性是否为分录且非子分录
     *
     * @param property 实体属性
     */
    private static boolean isEntryNotSubEntry(IDataEntityProperty property) {
        return !(property instanceof SubEntryProp) && property instanceof EntryProp;
    }

    /**
     * 基于实体的主属性，初始化下拉框附件字段
     *
     * @param entityNumber 实体号
     * @param callback     回传参数
     * @return 下拉数据集
     */
    public static List<ComboItem> getComboAttachmentVal(final String entityNumber, BiConsumer<String, AttachmentProp> callback) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        String mainDisplayName = mainEntityType.getDisplayName().getLocaleValue();
        // Same walk as getComboPictureVal but keeps AttachmentProp fields, so both methods produce
        // matching key and caption formats for their field types.
        properties.stream().filter(pro -> !(pro instanceof SubEntryProp))
                .forEach(pro -> {
                    if (isEntryNotSubEntry(pro)) {
                        initCombAttachmentValInEntryPro(entityNumber, callback, comboItems,
                                mainDisplayName, (EntryProp) pro);
                        return;
                    }
                    if (StringUtils.isEmpty(pro.getAlias()) || !(pro instanceof AttachmentProp)) {
                        return;
                    }
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    initComboValInOtherType(valueKey, mainDisplayName, comboItems, pro);
                    if (callback != null) {
                        callback.accept(valueKey, (AttachmentProp) pro);
                    }
                });
        return comboItems;
    }

    /**
     *  把分录中的附件属性转换为下拉数据集
     *
     * @param entityNumber         表单标识
     * @param callback             回调对象
     * @param comboItems           结果下拉数据集
     * @param mainDisplayName      主显示名称
     * @param pro                  分录属性实体
     */
    private static void initCombAttachmentValInEntryPro(String entityNumber, BiConsumer<String, AttachmentProp> callback,
                                                 List<ComboItem> comboItems, String mainDisplayName, EntryProp pro) {
        DataEntityPropertyCollection entryProperties = pro.getItemType().getProperties();
        String entryValueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
        for (IDataEntityProperty entryProperty : entryProperties) {
            if (StringUtils.isEmpty(entryProperty.getAlias()) || !(entryProperty instanceof AttachmentProp)) {
                continue;
            }
            String fieldValueKey = FileImportFieldBo.buildLongNumber(entryValueKey, entryProperty.getName());
            // The caption chains the main, entry and field display names, and the key extends the
            // entity-plus-entry key built above.
            initComboValInOtherType(fieldValueKey, mainDisplayName + "." + pro.getDisplayName().getLocaleValue(), comboItems, entryProperty);
            if (callback != null) {
                callback.accept(fieldValueKey, (AttachmentProp) entryProperty);
            }
        }
    }

    /**
     * 通过表单标识初始化附件下拉数据
     *
     * @param entityNumber      表单标识
     * @param callback          回调对象
     * @return 下拉数据集
     */
    public static List<ComboItem> getComboAttachmentApVal(final String entityNumber, BiConsumer<String, AttachmentPanelAp> callback) {
        // Works on form layout controls, not entity properties. It looks up the form id from the
        // number, reads the runtime form metadata and keeps every AttachmentPanelAp among the form
        // items.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();
        List<ComboItem> comboItems = new ArrayList<>();
        apList.stream()
                .filter(pro -> pro instanceof AttachmentPanelAp)
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getKey());
                    ComboItem comboItem = new ComboItem();
                    // The caption is the form's localized name plus the control name, for example
                    // Employee.Resume. The value key is built from the control key, which
                    // getAttachmentApInfo later matches against.
                    comboItem.setCaption(new LocaleString(new StringBuilder(formMeta.getName().getLocaleValue())
                            .append(".").append(pro.getName()).toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (callback != null) {
                        callback.accept(valueKey, (AttachmentPanelAp) pro);
                    }
                });
        return comboItems;
    }

    /**
     * 获取字段对应的附件对象，非分录，分录下的附件对象
     *
     * @param entityNumber         实体标识
     * @param fieldNumber          字段标识
     * @param callback             回调对象
     * @return 返回找到的附件字段
     */
    public static IDataEntityProperty getAttachmentFieldInfo(String entityNumber, String fieldNumber, Consumer<AttachmentProp> callback) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        IDataEntityProperty fieldProp = getFieldAttachmentProp(mainEntityType, fieldNumber);
        // The callback runs even when no attachment field matched; it then gets null, because
        // casting a null reference succeeds.
        if (callback != null) {
            callback.accept((AttachmentProp) fieldProp);
        }
        return fieldProp;
    }

    /**
     * Resolves a field path to an AttachmentProp, or null when nothing matches. A path with no
     * dot, or one starting with a dot, is looked up on the main entity. entry.field goes one level
     * into the entry's row type. If the first segment is itself an attachment, that property is
     * returned and the rest of the path is ignored.
     */
    private static IDataEntityProperty getFieldAttachmentProp(MainEntityType mainEntityType, String fieldNumber) {
        IDataEntityProperty fieldProp = null;
        int index = fieldNumber.indexOf(".");
        if (index > 0) {
            String caEntityNumber = fieldNumber.substring(0, index);
            DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
            if (property instanceof AttachmentProp) {
                fieldProp = property;
            } else if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                // Everything after the first dot is looked up as a single name, so items.files
                // looks up files on the entry's row type.
                String entryFieldNum = fieldNumber.substring(caEntityNumber.length() + 1);
                EntityType entryProType = (EntityType) entryProp.getItemType();
                DynamicProperty entryDynPro = entryProType.getProperty(entryFieldNum);
                if (entryDynPro instanceof AttachmentProp) {
                    fieldProp = entryDynPro;
                }
            }
        } else {
            DynamicProperty property = mainEntityType.getProperty(fieldNumber);
            if (property instanceof AttachmentProp) {
                fieldProp = property;
            }
        }
        return fieldProp;
    }

    /**
     * 根据附件标识获取附件的相关信息
     *
     * @param entityNumber 表单标识
     * @param fieldNumber  字段标识
     * @param callback     回调对象
     * @return 返回找到的字段信息
     */
    public static ControlAp<?> getAttachmentApInfo(String entityNumber, String fieldNumber,
                                                          Consumer<AttachmentPanelAp> callback) {
        FormMetadata formMeta =
                (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form),
                        MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();
        // Matches the exact key among AttachmentPanelAp controls and takes the first one if
        // several share a key.
        Optional<ControlAp<?>> prop = apList.stream().filter(pro -> pro instanceof AttachmentPanelAp)
                .filter(pro -> StringUtils.equals(pro.getKey(), fieldNumber)).findFirst();
        // Throws before the callback and get() run, so the Optional is present from here on.
        checkProExist(entityNumber, fieldNumber, prop.isPresent());
        if (callback != null) {
            callback.accept((AttachmentPanelAp) prop.get());
        }
        return prop.get();
    }

    /**
     * 获取全字段名称
     *
     * @param mainEntityType       实体
     * @param fullFieldName        值
     */
    public static String getFullFieldName(MainEntityType mainEntityType, String fullFieldName) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(fullFieldName)) {
            return "";
        }
        String entityNumber = mainEntityType.getName();
        StringBuilder displayNameSb = new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".");
        // Cuts the entity name length plus one separator from the front, so fullFieldName must be
        // longer than that. For entity hr_emp, the path hr_emp.items.qty leaves items.qty.
        String fullFieldNumber = fullFieldName.substring(entityNumber.length() + 1);
        int index = fullFieldNumber.indexOf(".");
        if (index > 0) {
            String caEntityNumber = fullFieldNumber.substring(0, index);
            DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
            displayNameSb.append(getPropDisplayName(property)).append(".");
            // For a basedata head, the rest of the path is looked up on the referenced base
            // entity, so dept.name gives Main.Department.Name.
            if (property instanceof BasedataProp) {
                BasedataProp baseProp = (BasedataProp) property;
                String baseEntityId = baseProp.getBaseEntityId();
                MainEntityType baseEntityType = MetadataUtils.getMainEntityType(baseEntityId);
                DynamicProperty baseEntityTypeProperty = baseEntityType.getProperty(fullFieldNumber.substring(caEntityNumber.length() + 1));
                displayNameSb.append(getPropDisplayName(baseEntityTypeProperty));
            } else if (property instanceof EntryProp) {
                String entryFieldNum = fullFieldNumber.substring(caEntityNumber.length() + 1);
                EntryProp entryProp = (EntryProp) property;
                EntityType entryProType = (EntityType) entryProp.getItemType();
                // Entry paths can go one step further, and only a basedata entry field is looked
                // up on its base entity. Otherwise the entry field's name ends the result.
                int entryIdx = entryFieldNum.indexOf(".");
                if (entryIdx > 0) {
                    String caEntryEntityNumber = entryFieldNum.substring(0, entryIdx);
                    DynamicProperty entryEntityProp = entryProType.getProperty(caEntryEntityNumber);
                    displayNameSb.append(getPropDisplayName(entryEntityProp)).append(".");
                    if (entryEntityProp instanceof BasedataProp) {
                        BasedataProp entryBaseProp = (BasedataProp) entryEntityProp;
                        String entryBaseEntityId = entryBaseProp.getBaseEntityId();
                        MainEntityType baseEntityType = MetadataUtils.getMainEntityType(entryBaseEntityId);
                        DynamicProperty baseEntityTypeProperty = baseEntityType.getProperty(entryFieldNum.substring(caEntryEntityNumber.length() + 1));
                        displayNameSb.append(getPropDisplayName(baseEntityTypeProperty));
                    }
                } else {
                    DynamicProperty entryDynPro = entryProType.getProperty(entryFieldNum);
                    displayNameSb.append(getPropDisplayName(entryDynPro));
                }
            }
        } else {
            // No dot means a plain top-level field, giving MainDisplay.FieldDisplay.
            displayNameSb.append(getPropDisplayName(mainEntityType.getProperty(fullFieldNumber)));
        }
        return displayNameSb.toString();
    }

    /**
     * 获取字段标识
     *
     * @param fullFiledNumber      全字段名称
     * @param mainEntityType       实体
     * @return 返回去掉前面的字段名称
     */
    public static String getFieldNumber(String fullFiledNumber, MainEntityType mainEntityType) {
        // Drops the first segment, so items.qty gives qty and qty stays qty. In the special case
        // items.id on an entry, the entry name items is returned, so an entry's id maps to the
        // entry itself.
        int index = fullFiledNumber.indexOf(".");
        if (index > 0) {
            String caEntityNumber = fullFiledNumber.substring(0, index);
            DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
            String fileNumber = fullFiledNumber.substring(caEntityNumber.length() + 1);
            if (property instanceof EntryProp && StringUtils.equals("id", fileNumber)) {
                return property.getName();
            }
            return fullFiledNumber.substring(caEntityNumber.length() + 1);
        }
        return fullFiledNumber;
    }

    /**
     * 获取字段标识所属的分录名称
     *
     * @param fieldNumber      字段标识
     * @param mainEntityType   实体类型
     * @return 返回分录名称，不属于分录时返回null
     */
    public static String getFieldEntryName(String fieldNumber, MainEntityType mainEntityType) {
        if (StringUtils.isEmpty(fieldNumber) || mainEntityType == null) {
            return null;
        }
        String entityNumber = mainEntityType.getName();
        // Strips a leading entity name and one separator if present, so hr_emp.items.qty and
        // items.qty are resolved the same way.
        if (fieldNumber.startsWith(entityNumber)) {
            fieldNumber = fieldNumber.substring(entityNumber.length() + 1);
        }
        int index = fieldNumber.indexOf(".");
        // A path with one segment is a top-level field, so it belongs to no entry.
        if (index < 0) {
            return null;
        }
        String caEntityNumber = fieldNumber.substring(0, index);
        DynamicProperty property = mainEntityType.getProperty(caEntityNumber);
        if (property instanceof EntryProp) {
            return property.getName();
        } else {
            return null;
        }
    }

    /**
     * 获取字段属性对应的显示名称
     *
     * @param mainEntityType  当前的实体类型
     * @param fieldNumber     字段标识
     * @param suffixDisplayName 前缀的显示名称
     * @return 返回字段对应的显示名称
     */
    public static String getFieldPropDisplayName(DynamicObjectType mainEntityType, String fieldNumber,
                                                 String suffixDisplayName) {
        // Recursive, and each call uses up the first segment. With no dot, or a leading dot, the
        // recursion ends with the field's display name, prefixed by the name built so far in
        // suffixDisplayName when that is not empty.
        int idx = fieldNumber.indexOf(".");
        if (idx <= 0){
            String proDisplayName = getPropDisplayName(mainEntityType.getProperty(fieldNumber));
            if (StringUtils.isNotEmpty(suffixDisplayName)) {
                proDisplayName = suffixDisplayName + "." + proDisplayName;
            }
            return proDisplayName;
        }
        String caEntityNumber = fieldNumber.substring(0, idx);
        DynamicProperty prop = mainEntityType.getProperty(caEntityNumber);
        if (prop == null) {
            return null;
        }
        // A basedata head adds its display name to the prefix and recurses into the referenced
        // entity, so dept.name with an empty prefix gives Department.Name.
        if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            String propDisplayName = getPropDisplayName(prop);
            if (StringUtils.isNotEmpty(suffixDisplayName)) {
                suffixDisplayName = suffixDisplayName + "." + propDisplayName;
            } else {
                suffixDisplayName = propDisplayName;
            }
            return getFieldPropDisplayName(MetadataUtils.getMainEntityType(basedataProp.getBaseEntityId()),
                    fieldNumber.substring(idx + 1), suffixDisplayName);
        }
        if (prop instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) prop;
            DynamicObjectType itemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
            // An entry head recurses into the entry's row type with only the entry's display name
            // as the new prefix, replacing any prefix built so far.
            return getFieldPropDisplayName(itemPropertyType, fieldNumber.substring(idx + 1), getPropDisplayName(prop));
        }
        // A head that is neither basedata nor an entry gives null, and so does an unknown head
        // (checked above).
        return null;
    }

    /**
     * 校验控件是存在的，不存在抛出异常
     *
     * @param entityNumber  表单标识
     * @param fieldNumber   字段标识
     * @param present       属性是否存在
     */
    private static void checkProExist(String entityNumber, String fieldNumber, boolean present) {
        if (!present) {
            // The message template comes from FileImportTipsEnum.CONTROL_NOT_PRESENT, with the
            // entity number as argument 0 and the field number as argument 1.
            throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.CONTROL_NOT_PRESENT.getInfo(), entityNumber, fieldNumber));
        }
    }
}
