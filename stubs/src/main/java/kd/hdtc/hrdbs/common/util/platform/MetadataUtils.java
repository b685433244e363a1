/*
 * Stand-in for the HR base library's metadata helpers, answered from the stand-in's entity
 * definitions (standin.Metadata) and the runtime entity types built from them:
 * - hisEntity: the definition flag "historyModel"; checkBaseDataCtrl: the flag "baseDataControl"
 *   (an unknown entity is a KDBizException, as on the platform);
 * - reference (F7) fields: every field that is an IBasedataField (basedata, parent and item-class
 *   references, multi-basedata), entry fields included, keyed by the field's own name; attachment
 *   fields are files, not references, and are left out;
 * - getFormMetadata: the controls of the entity's form, as the platform's metadata reader gives them;
 * - queryMetaEntityInfo: a row describing the entity (id, number, name, modeltype), null when the
 *   entity is unknown.
 */
package kd.hdtc.hrdbs.common.util.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import standin.Metadata;

public final class MetadataUtils {

    private static final String META_INFO_TYPE = "entitymetainfo";

    private MetadataUtils() {
    }

    /** Runtime type of the entity; null when the entity is unknown. */
    public static MainEntityType getMainEntityType(String entityNumber) {
        return entityNumber == null ? null : Metadata.type(entityNumber);
    }

    public static boolean isExist(String entityNumber) {
        return entityNumber != null && Metadata.exists(entityNumber);
    }

    public static boolean hisEntity(String entityNumber) {
        return entityNumber != null && known(entityNumber) && Metadata.flag(entityNumber, "historyModel");
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return entityNumber != null && known(entityNumber) && Metadata.flag(entityNumber, "baseDataControl");
    }

    /** True for a defined entity; an unknown one is a KDBizException, as reading its metadata is. */
    private static boolean known(String entityNumber) {
        if (!isExist(entityNumber)) {
            throw new KDBizException("entity " + entityNumber + " has no metadata");
        }
        return true;
    }

    /** Field name -> property of every reference field; empty for an unknown entity. */
    public static Map<String, IDataEntityProperty> getAllRefF7EntityProperty(String entityNumber) {
        Map<String, IDataEntityProperty> references = new LinkedHashMap<>();
        MainEntityType type = getMainEntityType(entityNumber);
        if (type == null) {
            return references;
        }
        for (Map.Entry<String, IDataEntityProperty> field : type.getAllFields().entrySet()) {
            if (isReference(field.getValue())) {
                references.put(field.getKey(), field.getValue());
            }
        }
        return references;
    }

    /**
     * Field name -> referenced entity number of every reference field with a fixed target (an
     * item-class field chooses its target per record and has none). An unknown entity is a
     * KDBizException.
     */
    public static Map<String, String> getEntityRefF7ProMap(String entityNumber) {
        if (!isExist(entityNumber)) {
            throw new KDBizException("entity " + entityNumber + " has no metadata");
        }
        Map<String, String> references = new LinkedHashMap<>();
        for (Map.Entry<String, IDataEntityProperty> field : getAllRefF7EntityProperty(entityNumber).entrySet()) {
            String baseEntity = ((IBasedataField) field.getValue()).getBaseEntityId();
            if (baseEntity != null && !baseEntity.isEmpty()) {
                references.put(field.getKey(), baseEntity);
            }
        }
        return references;
    }

    public static boolean isF7ItemClass(String entityNumber, String fieldName) {
        MainEntityType type = getMainEntityType(entityNumber);
        return type != null && getFieldEntityPropertyByFieldNum(type, fieldName) instanceof ItemClassProp;
    }

    /** Name of the field holding the entity number of an item-class field; null for other fields. */
    public static String getItemClassTypeProName(MainEntityType type, String fieldName) {
        IDataEntityProperty property = getFieldEntityPropertyByFieldNum(type, fieldName);
        return property instanceof ItemClassProp ? ((ItemClassProp) property).getTypePropName() : null;
    }

    /** Caption of a field (entry fields included), its name when it has none; null when unknown. */
    public static String getProDisplayName(String entityNumber, String fieldName) {
        MainEntityType type = getMainEntityType(entityNumber);
        IDataEntityProperty property = type == null ? null : getFieldEntityPropertyByFieldNum(type, fieldName);
        if (property == null) {
            return null;
        }
        LocaleString caption = property.getDisplayName();
        String text = caption == null ? null : caption.getLocaleValue();
        return text == null || text.isEmpty() ? property.getName() : text;
    }

    /**
     * Property of a field by its number: a field of the entity or of one of its entries, or
     * "entry.field"; also the entity's own properties such as "id". Null when there is none.
     */
    public static IDataEntityProperty getFieldEntityPropertyByFieldNum(MainEntityType type, String fieldNumber) {
        if (type == null || fieldNumber == null) {
            return null;
        }
        IDataEntityProperty property = type.getAllFields().get(fieldNumber);
        if (property != null) {
            return property;
        }
        int dot = fieldNumber.indexOf('.');
        if (dot > 0) {
            EntityType entry = type.getAllEntities().get(fieldNumber.substring(0, dot));
            if (entry != null) {
                return entry.getProperties().get(fieldNumber.substring(dot + 1));
            }
            return null;
        }
        return type.getProperties().get(fieldNumber);
    }

    /** Property of a key of the entity itself (fields, entries, "id"), else of any of its entries' fields. */
    public static IDataEntityProperty getItemFromProps(MainEntityType type, String key) {
        if (type == null || key == null) {
            return null;
        }
        IDataEntityProperty property = type.getProperties().get(key);
        return property != null ? property : type.getAllFields().get(key);
    }

    /** Controls of the entity's form; empty when the form has none or is unknown. */
    public static List<ControlAp<?>> getFormMetadata(String entityNumber) {
        String formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (formId == null || formId.isEmpty()) {
            return new ArrayList<>();
        }
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        return form == null || form.getItems() == null ? new ArrayList<>() : form.getItems();
    }

    /**
     * A row describing the entity: id (its form id), number, name (its caption) and modeltype (the
     * definition's "modelType", an EntityModelTypeEum name). Null for an unknown entity.
     */
    public static DynamicObject queryMetaEntityInfo(String entityNumber) {
        Map<String, Object> definition = entityNumber == null ? null : Metadata.definition(entityNumber);
        if (definition == null) {
            return null;
        }
        DynamicObjectType rowType = new DynamicObjectType(META_INFO_TYPE);
        for (String column : new String[]{"id", "number", "name", "modeltype"}) {
            rowType.addProperty(new DynamicProperty(column, String.class));
        }
        MainEntityType type = getMainEntityType(entityNumber);
        LocaleString caption = type == null ? null : type.getDisplayName();
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form));
        row.set("number", entityNumber);
        row.set("name", caption == null ? entityNumber : caption.getLocaleValue());
        row.set("modeltype", Objects.toString(definition.get("modelType"), null));
        return row;
    }

    private static boolean isReference(IDataEntityProperty property) {
        return property instanceof IBasedataField && !(property instanceof AttachmentProp);
    }
}
