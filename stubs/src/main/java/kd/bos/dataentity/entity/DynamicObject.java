/*
 * Stand-in for the platform's data object: the values of one record (or entry row, or query row)
 * keyed by property name, typed by its DynamicObjectType.
 *
 * What callers rely on: a dotted name follows references ("group.number"; a missing reference
 * gives null, "parent.id" of a root gives null and so getLong gives 0); "<ref>_id" reads and
 * writes the id of a reference; a reference may be held as an id and is loaded from standin.Store
 * when first read, so chains such as "config.businessdomain.name" work; entries and multi-select
 * fields are live collections; a multi-language field holds an OrmLocaleValue and getString gives
 * its current-language text; getters convert loosely (getString of a Long gives its decimal text,
 * getLong of null gives 0 and of a text parses it).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import standin.Metadata;
import standin.Store;
import standin.Values;

/**
 * Keeps one record's values in an in-memory map keyed by property name and resolves lookups in
 * this order: the exact property, then a dotted path through a reference, then a "<ref>_id" name,
 * then a column alias, and otherwise an IllegalArgumentException. Entry and multi-select
 * collections and multi-language values are created on first read and then kept, so later reads
 * return the same live object. A reference stored as an id is loaded through standin.Store on
 * first read and replaces the id in the map. Writes convert values through standin.Values, and
 * writing an entry replaces the contents of the existing collection.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        if (type == null) {
            throw new IllegalArgumentException("a DynamicObject needs a type");
        }
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Primary key (Long for most entities, String for entities with text ids). */
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : read(pk);
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp) {
                if ("id".equals(rest)) {
                    return refIdOf((BasedataProp) head);
                }
                DynamicObject target = (DynamicObject) read(head);
                return target == null ? null : target.get(rest);
            }
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            Object id = refIdOf(ref);
            if (id != null) {
                return id;
            }
            return isTextId(targetOf(ref)) ? "" : (Object) 0L;
        }
        // a property may also be read by its column name, as "FPKID" for the "pkid" of a multi-select row
        for (IDataEntityProperty aliased : type.getProperties()) {
            if (aliased instanceof DynamicProperty && name.equalsIgnoreCase(aliased.getAlias())) {
                return read((DynamicProperty) aliased);
            }
        }
        throw noProperty(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            write(property, value);
            return;
        }
        BasedataProp ref = refOfIdName(name);
        if (ref != null) {
            values.put(ref.getName(), Values.refId(value, isTextId(targetOf(ref))));
            return;
        }
        throw noProperty(name);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        return Values.text(get(name));
    }

    public long getLong(String name) {
        return Values.longOf(get(name));
    }

    public int getInt(String name) {
        return Values.intOf(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.boolOf(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimalOf(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : Values.dateOf(value);
    }

    /** Multi-language value of the field (the live one for a multi-language field). */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(Values.text(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    private Object read(DynamicProperty property) {
        String key = property.getName();
        Object value = values.get(key);
        if (property instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            DynamicObject target = Store.reference(targetOf((BasedataProp) property), value);
            if (target != null) {
                values.put(key, target);
            }
            return target;
        }
        if (value != null) {
            return value;
        }
        if (property instanceof MulBasedataProp) {
            value = new MulBasedataDynamicObjectCollection(((MulBasedataProp) property).getItemType(), this);
        } else if (property instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
        } else if (property instanceof MuliLangTextProp) {
            value = new OrmLocaleValue();
        } else {
            return values.containsKey(key) ? null : Values.initial(property);
        }
        values.put(key, value);
        return value;
    }

    private void write(DynamicProperty property, Object value) {
        String key = property.getName();
        if (property instanceof BasedataProp) {
            values.put(key, value instanceof DynamicObject ? value
                : Values.refId(value, isTextId(targetOf((BasedataProp) property))));
        } else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) read(property);
            if (value == rows) {
                return;
            }
            List<Object> given = value == null ? List.of()
                : value instanceof Collection<?> ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            rows.clear();
            for (Object row : given) {
                if (row instanceof DynamicObject) {
                    rows.add((DynamicObject) row);
                } else if (property instanceof MulBasedataProp) {
                    DynamicObject selection = new DynamicObject(((MulBasedataProp) property).getItemType());
                    selection.set("fbasedataid", row);
                    rows.add(selection);
                } else {
                    throw new IllegalArgumentException("entry " + key + " takes DynamicObject rows, not " + row);
                }
            }
        } else if (property instanceof MuliLangTextProp) {
            if (value instanceof Map<?, ?>) {
                OrmLocaleValue texts = new OrmLocaleValue();
                ((Map<?, ?>) value).forEach((lang, text) -> {
                    if (lang != null && text != null) {
                        texts.put(lang.toString(), text.toString());
                    }
                });
                values.put(key, texts);
            } else if (value == null) {
                values.put(key, new OrmLocaleValue());
            } else {
                ((OrmLocaleValue) read(property)).put(Lang.get().name(), Values.text(value));
            }
        } else {
            values.put(key, Values.convert(property.getPropertyType(), value));
        }
    }

    /** The reference property named by "<ref>_id", or null. */
    private BasedataProp refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
        return property instanceof BasedataProp ? (BasedataProp) property : null;
    }

    /** Id of the reference, or null when there is none. */
    private Object refIdOf(BasedataProp property) {
        Object value = values.get(property.getName());
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return Values.refId(pk, pk instanceof String);
        }
        return value;
    }

    private String targetOf(BasedataProp property) {
        if (property instanceof ItemClassProp) {
            DynamicProperty typeField = type.getProperty(((ItemClassProp) property).getTypePropName());
            String entity = typeField == null ? null : Values.text(read(typeField));
            return entity == null || entity.isEmpty() ? property.getBaseEntityId() : entity;
        }
        return property.getBaseEntityId();
    }

    private static boolean isTextId(String entity) {
        MainEntityType target = entity == null ? null : Metadata.type(entity);
        return target != null && target.getPrimaryKey() instanceof TextProp;
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException(type.getName() + " has no property " + name);
    }
}
