/*
 * Stand-in machinery, not part of the platform: the in-memory store behind the ORM stand-in.
 * Entity number -> primary key -> record. A record is a map of plain values: references as ids,
 * multi-language texts as language -> text maps, multi-select fields as lists of
 * {"pkid", "fbasedataid"}, entries as lists of row maps with their own "id" and "seq".
 *
 * Records of an entity are read from <home>/data/<entity>.json (a JSON array of records; a
 * reference may be given as its id, a multi-language text as {"zh_CN": "..."} or as a plain text,
 * a multi-select field as a list of ids) the first time the entity is used after a home is
 * opened, and writeBack() writes back the entities that changed. An entity whose definition says
 * "sqlTable": true lives in the H2 table named by its "table" instead (columns named as the
 * fields, the key in column ID, or FID when the table has that, or as "pkColumn" says). Entities
 * over one table share their rows (see sharedTable).
 *
 * Everything handed out is a copy: load gives DynamicObjects (references loaded from the store
 * when first read), queryRows gives flat rows keyed by the select strings, one per record and
 * entry row. Filters are evaluated in memory (see QFilter); a field path may go through
 * references, multi-select fields and entries, and the entry rows named by the filters and the
 * selected columns are joined as a database would join them.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Table> TABLES = new HashMap<>();

    static {
        Home.onOpen(Store::reset);
    }

    private Store() {
    }

    /** Forgets every record read so far (changes not written back are lost). */
    public static synchronized void reset() {
        TABLES.clear();
    }

    /** Empty object of the entity: defaults applied, id 0. */
    public static DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(typeOf(entity));
        Metadata.defaults(entity).forEach(object::set);
        return object;
    }

    /**
     * Loaded copies of the matching records, references resolved on read, entries as collections.
     * Every field is loaded whatever the select string names.
     */
    public static synchronized DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = typeOf(entity);
        List<Match> matches = match(type, filters, List.of(), false);
        sort(type, matches, orderBy);
        DynamicObject[] loaded = new DynamicObject[matches.size()];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = toObject(type, matches.get(i).record);
        }
        return loaded;
    }

    /** Loaded copies of the records with these keys, in the order of the keys (unknown keys are skipped). */
    public static synchronized DynamicObject[] loadByPks(String entity, String selectFields, Object[] pks) {
        // The selectFields argument is never read here, so every field of each found record is
        // loaded, whereas the platform's load with select properties gives objects that hold only
        // the named fields and the key.
        MainEntityType type = typeOf(entity);
        Table table = table(entity);
        List<DynamicObject> loaded = new ArrayList<>();
        Set<Object> keys = new LinkedHashSet<>();
        if (pks != null) {
            for (Object pk : pks) {
                Object key = pkKey(type, pk);
                if (key != null && keys.add(key)) {
                    Map<String, Object> record = table.get(key);
                    if (record != null) {
                        loaded.add(toObject(type, record));
                    }
                }
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    /**
     * Flat rows keyed by the select strings (dots included), one per record and row of each entry
     * named by the columns or the filters; reference columns hold ids, multi-language columns the
     * current-language text. A null or empty select string selects the entity's own fields.
     */
    public static synchronized List<DynamicObject> queryRows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = typeOf(entity);
        List<String> columns = columns(type, selectFields);
        List<Match> matches = match(type, filters, columns, true);
        sort(type, matches, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setAlias(type.getAlias());
        for (String column : columns) {
            if (!rowType.containsProperty(column)) {
                DynamicProperty property = new DynamicProperty(column, Object.class);
                property.setAlias(column);
                rowType.addProperty(property);
            }
        }
        List<DynamicObject> rows = new DynamicObjectCollection(rowType, null);
        for (Match match : matches) {
            DynamicObject row = new DynamicObject(rowType);
            for (String column : columns) {
                List<Object> found = values(type, match.record, column, match.bound);
                Object value = found.isEmpty() ? null : found.get(0);
                row.set(column, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        return match(typeOf(entity), filters, List.of(), false).size();
    }

    /**
     * Inserts or updates each object by its key. An object (or entry row, or selection row) with
     * no key gets a new id, set on the object itself. References are stored as ids.
     */
    public static synchronized void save(DynamicObject... objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            if (!(object.getDataEntityType() instanceof MainEntityType)) {
                throw new IllegalArgumentException("only objects of an entity can be saved, not of " + object.getDataEntityType().getName());
            }
            String entity = object.getDataEntityType().getName();
            MainEntityType type = typeOf(entity);
            Table table = table(entity);
            assignIds(object, type.getPrimaryKey() instanceof TextProp);
            Map<String, Object> record = toRecord(object);
            Object key = pkKey(type, record.get("id"));
            Map<String, Object> old = table.get(key);
            if (old != null) {
                // keys that the definition does not know are kept as they were read
                old.forEach((name, value) -> {
                    if (!type.containsProperty(name)) {
                        record.putIfAbsent(name, value);
                    }
                });
            }
            table.put(key, record);
        }
    }

    /** Deletes the matching records and returns how many there were. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        MainEntityType type = typeOf(entity);
        List<Object> keys = new ArrayList<>();
        for (Match match : match(type, filters, List.of(), false)) {
            keys.add(pkKey(type, match.record.get("id")));
        }
        table(entity).remove(keys);
        return keys.size();
    }

    public static synchronized void deleteByPks(String entity, Object[] pks) {
        MainEntityType type = typeOf(entity);
        List<Object> keys = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                Object key = pkKey(type, pk);
                if (key != null) {
                    keys.add(key);
                }
            }
        }
        table(entity).remove(keys);
    }

    /** Writes data/<entity>.json of every entity changed since it was read or last written. */
    public static synchronized void writeBack() {
        for (Table table : TABLES.values()) {
            table.writeBack();
        }
    }

    /** The stored record of a reference as a loaded copy, or null (unknown entity or key). */
    public static synchronized DynamicObject reference(String entity, Object id) {
        MainEntityType type = entity == null ? null : Metadata.type(entity);
        if (type == null || id == null) {
            return null;
        }
        Map<String, Object> record = table(entity).get(pkKey(type, id));
        return record == null ? null : toObject(type, record);
    }

    // ---------------------------------------------------------------- matching and ordering

    private static final class Match {
        private final Map<String, Object> record;
        private final Map<String, Map<String, Object>> bound;

        private Match(Map<String, Object> record, Map<String, Map<String, Object>> bound) {
            this.record = record;
            this.bound = bound;
        }
    }

    /**
     * Records (with the entry rows they are joined with) that every filter accepts. With perRow,
     * one match per accepted combination of entry rows; else one per record.
     */
    private static List<Match> match(MainEntityType type, QFilter[] filters, List<String> columns, boolean perRow) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    all.add(filter);
                }
            }
        }
        List<String> paths = new ArrayList<>(columns);
        for (QFilter filter : all) {
            paths.addAll(filter.getAllProperties());
        }
        Map<String, String> entries = entriesOf(type, paths);
        List<Match> matches = new ArrayList<>();
        for (Map<String, Object> record : table(type.getName()).records()) {
            for (Map<String, Map<String, Object>> bound : bindings(record, entries)) {
                boolean accepted = true;
                for (QFilter filter : all) {
                    if (!filter.test(path -> values(type, record, path, bound))) {
                        accepted = false;
                        break;
                    }
                }
                if (accepted) {
                    matches.add(new Match(record, bound));
                    if (!perRow) {
                        break;
                    }
                }
            }
        }
        return matches;
    }

    /** Entries named by the paths, outer ones first, each with the entry it sits in (null for the record). */
    private static Map<String, String> entriesOf(MainEntityType type, List<String> paths) {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String path : paths) {
            EntityType current = type;
            String outer = null;
            for (String key : path.split("\\.")) {
                DynamicProperty property = current.getProperty(key);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                entries.putIfAbsent(key, outer);
                outer = key;
                current = ((EntryProp) property).getItemType();
            }
        }
        // outer entries before the entries inside them
        Map<String, String> ordered = new LinkedHashMap<>();
        while (ordered.size() < entries.size()) {
            entries.forEach((entry, outer) -> {
                if (outer == null || ordered.containsKey(outer)) {
                    ordered.putIfAbsent(entry, outer);
                }
            });
        }
        return ordered;
    }

    /** Every combination of one row per entry (a null row for an empty entry, as an outer join gives). */
    private static List<Map<String, Map<String, Object>>> bindings(Map<String, Object> record, Map<String, String> entries) {
        List<Map<String, Map<String, Object>>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> combination : combinations) {
                Map<String, Object> holder = entry.getValue() == null ? record : combination.get(entry.getValue());
                List<Map<String, Object>> rows = holder == null ? List.of() : rows(holder.get(entry.getKey()));
                if (rows.isEmpty()) {
                    Map<String, Map<String, Object>> extended = new HashMap<>(combination);
                    extended.put(entry.getKey(), null);
                    next.add(extended);
                }
                for (Map<String, Object> row : rows) {
                    Map<String, Map<String, Object>> extended = new HashMap<>(combination);
                    extended.put(entry.getKey(), row);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    private static void sort(MainEntityType type, List<Match> matches, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Match> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean descending = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Match> byPath = (a, b) -> Values.compare(first(values(type, a.record, path, a.bound)),
                first(values(type, b.record, path, b.bound)));
            if (descending) {
                byPath = byPath.reversed();
            }
            order = order == null ? byPath : order.thenComparing(byPath);
        }
        if (order != null) {
            matches.sort(order);
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> columns(MainEntityType type, String selectFields) {
        List<String> columns = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    columns.add(property.getName());
                }
            }
            return columns;
        }
        for (String column : selectFields.split(",")) {
            if (!column.trim().isEmpty()) {
                columns.add(column.trim());
            }
        }
        return columns;
    }

    // ---------------------------------------------------------------- field paths

    /** Values of a field path on a record; an entry bound to a row gives only that row. */
    private static List<Object> values(EntityType type, Map<String, Object> record, String path,
                                       Map<String, Map<String, Object>> bound) {
        List<Object> found = new ArrayList<>();
        collect(type, record, path.trim().split("\\."), 0, bound, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void collect(EntityType type, Map<String, Object> record, String[] path, int i,
                                Map<String, Map<String, Object>> bound, List<Object> found) {
        String key = path[i];
        boolean last = i == path.length - 1;
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            DynamicProperty reference = key.endsWith("_id") ? type.getProperty(key.substring(0, key.length() - 3)) : null;
            if (last && reference instanceof BasedataProp) {
                Object id = record.get(reference.getName());
                found.add(id != null ? id : none((BasedataProp) reference, record));
                return;
            }
            throw new IllegalArgumentException(type.getName() + " has no field " + key + " (in " + String.join(".", path) + ")");
        }
        Object value = record.containsKey(key) ? record.get(key) : Values.initial(property);
        if (property instanceof EntryProp) {
            List<Map<String, Object>> rows;
            if (bound.containsKey(key)) {
                Map<String, Object> row = bound.get(key);
                rows = row == null ? List.of() : List.of(row);
            } else {
                rows = rows(value);
            }
            if (rows.isEmpty()) {
                found.add(null);
            }
            for (Map<String, Object> row : rows) {
                if (last) {
                    found.add(row.get("id"));
                } else {
                    collect(((EntryProp) property).getItemType(), row, path, i + 1, bound, found);
                }
            }
            return;
        }
        if (property instanceof MulBasedataProp) {
            MulBasedataProp multi = (MulBasedataProp) property;
            List<Map<String, Object>> rows = rows(value);
            if (rows.isEmpty()) {
                found.add(null);
            }
            for (Map<String, Object> row : rows) {
                if (last) {
                    found.add(row.get("fbasedataid"));
                } else if ("pkid".equals(path[i + 1]) || "fbasedataid".equals(path[i + 1])) {
                    collect(multi.getItemType(), row, path, i + 1, bound, found);
                } else {
                    follow(multi.getBaseEntityId(), row.get("fbasedataid"), path, i + 1, found);
                }
            }
            return;
        }
        if (property instanceof BasedataProp) {
            BasedataProp reference = (BasedataProp) property;
            if (last) {
                found.add(value != null ? value : none(reference, record));
            } else if ("id".equals(path[i + 1]) && i + 1 == path.length - 1) {
                found.add(value != null ? value : none(reference, record));
            } else {
                follow(targetOf(reference, record), value, path, i + 1, found);
            }
            return;
        }
        if (property instanceof MuliLangTextProp) {
            Map<String, String> texts = value instanceof Map ? (Map<String, String>) value : Map.of();
            if (last) {
                found.add(texts.isEmpty() ? null : new LocaleString(texts).getLocaleValue());
                return;
            }
            if (i + 1 == path.length - 1) {
                found.add(texts.get(path[i + 1]));
                return;
            }
        }
        if (!last) {
            throw new IllegalArgumentException(type.getName() + "." + key + " is not a reference (in " + String.join(".", path) + ")");
        }
        found.add(value);
    }

    private static void follow(String entity, Object id, String[] path, int i, List<Object> found) {
        MainEntityType target = entity == null ? null : Metadata.type(entity);
        Map<String, Object> record = target == null || id == null ? null : table(entity).get(pkKey(target, id));
        if (record == null) {
            found.add(null);
            return;
        }
        collect(target, record, path, i, Map.of(), found);
    }

    /** What a column holding no reference gives: 0, or "" for text keys. */
    private static Object none(BasedataProp reference, Map<String, Object> record) {
        MainEntityType target = Metadata.type(targetOf(reference, record));
        return target != null && target.getPrimaryKey() instanceof TextProp ? "" : (Object) 0L;
    }

    private static String targetOf(BasedataProp reference, Map<String, Object> record) {
        if (reference instanceof ItemClassProp) {
            Object entity = record.get(((ItemClassProp) reference).getTypePropName());
            if (entity != null && !entity.toString().isEmpty()) {
                return entity.toString();
            }
        }
        return reference.getBaseEntityId();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : List.of();
    }

    // ---------------------------------------------------------------- records and objects

    private static MainEntityType typeOf(String entity) {
        MainEntityType type = Metadata.type(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    /** The key under which a record is stored: Long, or String for text keys; null for none. */
    private static Object pkKey(MainEntityType type, Object pk) {
        if (type.getPrimaryKey() instanceof TextProp) {
            String text = Values.text(pk);
            return text == null || text.isEmpty() ? null : text;
        }
        Long id = Values.toLong(pk);
        return id == null || id == 0L ? null : id;
    }

    private static void assignIds(DynamicObject object, boolean textKey) {
        Object pk = object.getPkValue();
        DynamicObjectType type = object.getDataEntityType();
        String pkName = type.getPrimaryKey().getName();
        if (Values.refId(pk, pk instanceof String) == null) {
            object.set(pkName, textKey ? Ids.nextString() : (Object) Ids.nextLong());
        } else if (pk instanceof Long) {
            Ids.seen((Long) pk);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row, false);
                    if (row.getDataEntityType().containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            } else if (property instanceof MulBasedataProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (row.getLong("pkid") == 0L) {
                        row.set("pkid", Ids.nextLong());
                    }
                }
            }
        }
    }

    /** The record of an object (its type's fields only). */
    private static Map<String, Object> toRecord(DynamicObject object) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                Object id = object.get(name + "_id");
                id = Values.refId(id, id instanceof String);
                if (id != null) {
                    record.put(name, id);
                }
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    rows.add(toRecord(row));
                }
                record.put(name, rows);
            } else if (property instanceof MulBasedataProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    Object id = row.get("fbasedataid_id");
                    id = Values.refId(id, id instanceof String);
                    if (id != null) {
                        Map<String, Object> selection = new LinkedHashMap<>();
                        selection.put("pkid", row.getLong("pkid"));
                        selection.put("fbasedataid", id);
                        rows.add(selection);
                    }
                }
                record.put(name, rows);
            } else if (property instanceof MuliLangTextProp) {
                Map<String, String> texts = new TreeMap<>();
                Object value = object.get(name);
                if (value instanceof Map<?, ?>) {
                    ((Map<?, ?>) value).forEach((lang, text) -> {
                        if (lang != null && text != null) {
                            texts.put(lang.toString(), text.toString());
                        }
                    });
                }
                record.put(name, texts);
            } else {
                Object value = object.get(name);
                if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                if (value != null) {
                    record.put(name, value);
                }
            }
        }
        return record;
    }

    /** A loaded copy of a record. */
    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(EntityType type, Map<String, Object> record) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = record.get(name);
            if (value == null) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> row : rows(value)) {
                    rows.add(toObject(((EntryProp) property).getItemType(), row));
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> row : rows(value)) {
                    DynamicObject selection = new DynamicObject(((MulBasedataProp) property).getItemType());
                    if (row.get("pkid") != null) {
                        selection.set("pkid", row.get("pkid"));
                    }
                    selection.set("fbasedataid", row.get("fbasedataid"));
                    rows.add(selection);
                }
            } else if (property instanceof MuliLangTextProp) {
                object.set(name, new LinkedHashMap<>((Map<String, String>) value));
            } else {
                object.set(name, value);
            }
        }
        return object;
    }

    /** A record read from a data file or a table, with values in the types the fields hold. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> normalize(EntityType type, Map<String, Object> source) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            DynamicProperty property = type.getProperty(name);
            if (property == null || value == null) {
                if (value != null) {
                    record.put(name, value);
                }
                continue;
            }
            if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : (List<Object>) value) {
                    rows.add(normalize(((EntryProp) property).getItemType(), (Map<String, Object>) row));
                }
                record.put(name, rows);
            } else if (property instanceof MulBasedataProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : value instanceof List ? (List<Object>) value : List.of(value)) {
                    Map<String, Object> selection = new LinkedHashMap<>();
                    Object id = row instanceof Map ? ((Map<String, Object>) row).get("fbasedataid") : row;
                    if (row instanceof Map && ((Map<String, Object>) row).get("pkid") != null) {
                        selection.put("pkid", Values.toLong(((Map<String, Object>) row).get("pkid")));
                    }
                    selection.put("fbasedataid", refId(((MulBasedataProp) property).getBaseEntityId(), id));
                    if (selection.get("fbasedataid") != null) {
                        rows.add(selection);
                    }
                }
                record.put(name, rows);
            } else if (property instanceof MuliLangTextProp) {
                Map<String, String> texts = new TreeMap<>();
                if (value instanceof Map) {
                    ((Map<Object, Object>) value).forEach((lang, text) -> {
                        if (text != null) {
                            texts.put(lang.toString(), text.toString());
                        }
                    });
                } else if (value instanceof String && ((String) value).trim().startsWith("{")) {
                    JSON.parseObject((String) value).forEach((lang, text) -> texts.put(lang, String.valueOf(text)));
                } else {
                    texts.put(Lang.get().name(), value.toString());
                }
                record.put(name, texts);
            } else if (property instanceof BasedataProp) {
                Object id = refId(targetOf((BasedataProp) property, source), value);
                if (id != null) {
                    record.put(name, id);
                }
            } else {
                record.put(name, Values.convert(property.getPropertyType(), value instanceof Timestamp
                    ? new Date(((Timestamp) value).getTime()) : value));
            }
        }
        return record;
    }

    private static Object refId(String entity, Object value) {
        MainEntityType target = entity == null ? null : Metadata.type(entity);
        return Values.refId(value, target != null && target.getPrimaryKey() instanceof TextProp);
    }

    /** Gives a record and its entry rows the ids they lack; returns whether it gave any. */
    @SuppressWarnings("unchecked")
    private static boolean completeIds(EntityType type, Map<String, Object> record, boolean textKey) {
        boolean changed = false;
        Object pk = record.get("id");
        Object key = textKey ? Values.refId(pk, true) : Values.refId(pk, false);
        if (key == null || !textKey && !(key instanceof Long)) {
            record.put("id", textKey ? Ids.nextString() : (Object) Ids.nextLong());
            changed = true;
        } else {
            record.put("id", key);
            if (key instanceof Long) {
                Ids.seen((Long) key);
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = record.get(property.getName());
            if (property instanceof EntryProp && value instanceof List) {
                int seq = 1;
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    changed |= completeIds(((EntryProp) property).getItemType(), row, false);
                    if (Values.toLong(row.get("seq")) == null || Values.toLong(row.get("seq")) == 0L) {
                        row.put("seq", seq);
                    }
                    seq++;
                }
            } else if (property instanceof MulBasedataProp && value instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    Long pkid = Values.toLong(row.get("pkid"));
                    if (pkid == null || pkid == 0L) {
                        row.put("pkid", Ids.nextLong());
                        changed = true;
                    } else {
                        Ids.seen(pkid);
                    }
                }
            }
        }
        return changed;
    }

    /** Keeps the id counter above every whole-number "id" and "pkid" in the JSON read from a data file. */
    private static void seeIds(Object json) {
        if (json instanceof Map) {
            ((Map<?, ?>) json).forEach((name, value) -> {
                if (("id".equals(name) || "pkid".equals(name)) && value instanceof Number) {
                    Ids.seen(((Number) value).longValue());
                }
                seeIds(value);
            });
        } else if (json instanceof List) {
            ((List<?>) json).forEach(Store::seeIds);
        }
    }

    /** A record as written into a data file: dates as text, empty values left out. */
    @SuppressWarnings("unchecked")
    private static Object toJson(Object value) {
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((name, item) -> {
                if (item == null || "".equals(item) || item instanceof Collection && ((Collection<?>) item).isEmpty()
                    || item instanceof Map && ((Map<?, ?>) item).isEmpty()) {
                    return;
                }
                json.put(name, toJson(item));
            });
            return json;
        }
        if (value instanceof Collection) {
            List<Object> json = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                json.add(toJson(item));
            }
            return json;
        }
        return value;
    }

    // ---------------------------------------------------------------- tables

    private static Table table(String entity) {
        Table table = TABLES.get(entity);
        if (table == null) {
            MainEntityType type = typeOf(entity);
            table = sharedTable(entity, type);
            if (table == null) {
                table = Metadata.flag(entity, "sqlTable") ? new SqlTable(type) : new JsonTable(type);
            }
            TABLES.put(entity, table);
        }
        return table;
    }

    /**
     * As in a database, entities over one table see the same rows: an entity whose "table" another
     * entity (the first by number) has too shares that entity's records; one whose table is the
     * table of another entity's entry sees the entry rows as its records, with its reference field
     * to that entity holding the row's record. Null when the entity has a table of its own.
     */
    private static Table sharedTable(String entity, MainEntityType type) {
        String own = type.getAlias();
        if (own == null || own.isEmpty()) {
            return null;
        }
        for (String other : Metadata.entities()) {
            MainEntityType otherType = other.equals(entity) ? null : Metadata.type(other);
            if (otherType == null) {
                continue;
            }
            if (own.equalsIgnoreCase(otherType.getAlias()) && other.compareTo(entity) < 0) {
                return table(other);
            }
            for (IDataEntityProperty property : otherType.getProperties()) {
                if (property instanceof EntryProp && own.equalsIgnoreCase(((EntryProp) property).getItemType().getAlias())) {
                    for (IDataEntityProperty link : type.getProperties()) {
                        if (link instanceof BasedataProp && other.equals(((BasedataProp) link).getBaseEntityId())) {
                            return new EntryRows(table(other), property.getName(), link.getName());
                        }
                    }
                }
            }
        }
        return null;
    }

    private abstract static class Table {

        final MainEntityType type;
        final boolean textKey;

        Table(MainEntityType type) {
            this.type = type;
            this.textKey = type.getPrimaryKey() instanceof TextProp;
        }

        abstract Collection<Map<String, Object>> records();

        abstract Map<String, Object> get(Object key);

        abstract void put(Object key, Map<String, Object> record);

        abstract void remove(Collection<Object> keys);

        void writeBack() {
        }
    }

    /** Records of an entity kept in memory and in <home>/data/<entity>.json. */
    private static final class JsonTable extends Table {

        private final Map<Object, Map<String, Object>> records = new LinkedHashMap<>();
        private final Path file;
        private boolean dirty;

        @SuppressWarnings("unchecked")
        JsonTable(MainEntityType type) {
            super(type);
            file = Home.sub("data").resolve(type.getName() + ".json");
            if (Files.isRegularFile(file)) {
                List<Object> read;
                try {
                    read = JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (RuntimeException e) {
                    throw new IllegalStateException(file + " is not a JSON array of records", e);
                }
                // every stored id is seen before ids are given to records and rows that lack one
                seeIds(read);
                for (Object item : read == null ? List.of() : read) {
                    Map<String, Object> record = normalize(type, (Map<String, Object>) item);
                    dirty |= completeIds(type, record, textKey);
                    records.put(record.get("id"), record);
                }
            }
        }

        @Override
        Collection<Map<String, Object>> records() {
            return new ArrayList<>(records.values());
        }

        @Override
        Map<String, Object> get(Object key) {
            return key == null ? null : records.get(key);
        }

        @Override
        void put(Object key, Map<String, Object> record) {
            records.put(key, record);
            dirty = true;
        }

        @Override
        void remove(Collection<Object> keys) {
            for (Object key : keys) {
                dirty |= records.remove(key) != null;
            }
        }

        @Override
        void writeBack() {
            if (!dirty) {
                return;
            }
            List<Object> json = new ArrayList<>();
            for (Map<String, Object> record : records.values()) {
                json.add(toJson(record));
            }
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, JSON.toJSONString(json, SerializerFeature.PrettyFormat), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            dirty = false;
        }
    }

    /** The rows of an entry of another entity's records, each with its record's id in the link field. */
    @SuppressWarnings("unchecked")
    private static final class EntryRows extends Table {

        private final Table owner;
        private final String entry;
        private final String link;

        EntryRows(Table owner, String entry, String link) {
            super(owner.type);
            this.owner = owner;
            this.entry = entry;
            this.link = link;
        }

        private List<Map<String, Object>> rows(Map<String, Object> record) {
            Object rows = record.get(entry);
            if (!(rows instanceof List)) {
                rows = new ArrayList<Map<String, Object>>();
                record.put(entry, rows);
            }
            return (List<Map<String, Object>>) rows;
        }

        @Override
        Collection<Map<String, Object>> records() {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> record : owner.records()) {
                for (Map<String, Object> row : rows(record)) {
                    Map<String, Object> copy = new LinkedHashMap<>(row);
                    copy.put(link, record.get("id"));
                    all.add(copy);
                }
            }
            return all;
        }

        @Override
        Map<String, Object> get(Object key) {
            for (Map<String, Object> row : records()) {
                if (key != null && key.equals(Values.toLong(row.get("id")))) {
                    return row;
                }
            }
            return null;
        }

        @Override
        void put(Object key, Map<String, Object> record) {
            Map<String, Object> row = new LinkedHashMap<>(record);
            Object parent = row.remove(link);
            for (Map<String, Object> ownerRecord : owner.records()) {
                List<Map<String, Object>> rows = rows(ownerRecord);
                boolean mine = parent != null && parent.equals(ownerRecord.get("id"));
                for (int i = 0; i < rows.size(); i++) {
                    if (key.equals(Values.toLong(rows.get(i).get("id")))) {
                        rows.set(i, row);
                        owner.put(ownerRecord.get("id"), ownerRecord);
                        return;
                    }
                }
                if (mine) {
                    row.putIfAbsent("seq", rows.size() + 1);
                    rows.add(row);
                    owner.put(ownerRecord.get("id"), ownerRecord);
                    return;
                }
            }
            throw new IllegalStateException("no record " + parent + " to hold the " + entry + " row " + key);
        }

        @Override
        void remove(Collection<Object> keys) {
            for (Map<String, Object> ownerRecord : owner.records()) {
                if (rows(ownerRecord).removeIf(row -> keys.contains(Values.toLong(row.get("id"))))) {
                    owner.put(ownerRecord.get("id"), ownerRecord);
                }
            }
        }
    }

    /** Records of an entity kept in an H2 table of the platform database. */
    private static final class SqlTable extends Table {

        private final String table;
        private final String pkColumn;
        private final Map<String, String> columns = new LinkedHashMap<>();

        SqlTable(MainEntityType type) {
            super(type);
            String name = type.getAlias();
            if (name == null || name.isEmpty()) {
                throw new IllegalStateException("entity " + type.getName() + " is a SQL table but names no table");
            }
            table = name.toUpperCase(Locale.ROOT);
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                    throw new UnsupportedOperationException("Store: entries and multi-select fields of SQL-table entity " + type.getName());
                }
                if (property != type.getPrimaryKey()) {
                    columns.put(property.getName(), property.getName().toUpperCase(Locale.ROOT));
                }
            }
            try {
                Set<String> existing = existingColumns();
                Object configured = Metadata.definition(type.getName()).get("pkColumn");
                if (configured != null) {
                    pkColumn = configured.toString().toUpperCase(Locale.ROOT);
                } else if (!existing.contains("ID") && existing.contains("FID")) {
                    pkColumn = "FID";
                } else {
                    pkColumn = "ID";
                }
                try (Statement statement = Sql.connection().createStatement()) {
                    if (existing.isEmpty()) {
                        statement.execute("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + quote(pkColumn) + " "
                            + (textKey ? "VARCHAR(64)" : "BIGINT") + " PRIMARY KEY)");
                    }
                    for (IDataEntityProperty property : type.getProperties()) {
                        String column = columns.get(property.getName());
                        if (column != null && !existing.contains(column)) {
                            statement.execute("ALTER TABLE " + quote(table) + " ADD COLUMN IF NOT EXISTS " + quote(column) + " "
                                + sqlType((DynamicProperty) property));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot prepare table " + table + " of " + type.getName(), e);
            }
        }

        private Set<String> existingColumns() throws SQLException {
            Set<String> existing = new LinkedHashSet<>();
            DatabaseMetaData meta = Sql.connection().getMetaData();
            try (ResultSet rs = meta.getColumns(null, null, table, null)) {
                while (rs.next()) {
                    existing.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                }
            }
            return existing;
        }

        private String sqlType(DynamicProperty property) {
            if (property instanceof BasedataProp) {
                MainEntityType target = Metadata.type(((BasedataProp) property).getBaseEntityId());
                return target != null && target.getPrimaryKey() instanceof TextProp ? "VARCHAR" : "BIGINT";
            }
            if (property instanceof MuliLangTextProp) {
                return "VARCHAR";
            }
            if (property instanceof IntegerProp) {
                return "INT";
            }
            if (property instanceof DecimalProp) {
                return "DECIMAL(38,10)";
            }
            if (property instanceof BooleanProp) {
                return "BOOLEAN";
            }
            if (property instanceof DateTimeProp) {
                return "TIMESTAMP";
            }
            return property.getPropertyType() == Long.class ? "BIGINT" : "VARCHAR";
        }

        private static String quote(String name) {
            return '"' + name + '"';
        }

        private List<Map<String, Object>> select(String where, Object key) {
            String sql = "SELECT * FROM " + quote(table) + (where == null ? "" : " WHERE " + where);
            List<Map<String, Object>> read = new ArrayList<>();
            try (PreparedStatement statement = Sql.connection().prepareStatement(sql)) {
                if (where != null) {
                    statement.setObject(1, key);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                        }
                        Map<String, Object> source = new LinkedHashMap<>();
                        source.put("id", row.get(pkColumn));
                        columns.forEach((field, column) -> {
                            if (row.get(column) != null) {
                                source.put(field, row.get(column));
                            }
                        });
                        Map<String, Object> record = normalize(type, source);
                        record.put("id", pkKey(type, record.get("id")));
                        read.add(record);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read table " + table, e);
            }
            return read;
        }

        @Override
        Collection<Map<String, Object>> records() {
            return select(null, null);
        }

        @Override
        Map<String, Object> get(Object key) {
            if (key == null) {
                return null;
            }
            List<Map<String, Object>> read = select(quote(pkColumn) + " = ?", key);
            return read.isEmpty() ? null : read.get(0);
        }

        @Override
        void put(Object key, Map<String, Object> record) {
            remove(List.of(key));
            StringBuilder names = new StringBuilder(quote(pkColumn));
            StringBuilder marks = new StringBuilder("?");
            List<Object> params = new ArrayList<>();
            params.add(key);
            columns.forEach((field, column) -> {
                if (record.containsKey(field)) {
                    names.append(", ").append(quote(column));
                    marks.append(", ?");
                    Object value = record.get(field);
                    if (value instanceof Map) {
                        value = JSON.toJSONString(value);
                    } else if (value instanceof Date) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    params.add(value);
                }
            });
            String sql = "INSERT INTO " + quote(table) + " (" + names + ") VALUES (" + marks + ")";
            try (PreparedStatement statement = Sql.connection().prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    statement.setObject(i + 1, params.get(i));
                }
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException("cannot write table " + table, e);
            }
        }

        @Override
        void remove(Collection<Object> keys) {
            String sql = "DELETE FROM " + quote(table) + " WHERE " + quote(pkColumn) + " = ?";
            try (PreparedStatement statement = Sql.connection().prepareStatement(sql)) {
                for (Object key : keys) {
                    statement.setObject(1, key);
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot delete from table " + table, e);
            }
        }
    }
}
