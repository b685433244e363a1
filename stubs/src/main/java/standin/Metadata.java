/*
 * Stand-in machinery, not part of the platform: the entity definitions and the types built from
 * them. Definitions are the *.json files of the classpath folder metadata/ (the product's own,
 * from a directory or a jar) and of the platform home's metadata/ folder; for the same entity
 * number the home's definition wins. Types are built on first use and dropped when another home
 * is opened.
 *
 * A definition: {"number", "name", "modelType" ("BaseFormModel" gives a BasedataEntityType),
 * "table", "dbRouteKey", "appId", "pkType" ("long" or "string"), boolean flags, "fields": [...]}.
 * A field: {"name", "type", "entity" (target of a reference), "typeField" (of an itemclass),
 * "mustInput", "caption", "alias" (column; default "f" + name, "" = virtual), "tableGroup",
 * "fields" (of an entry / subentry), "table" (of an entry or multi-select), "longNumberDLM" (of a
 * parentbasedata), "checkDuplicateFileName" (of an attachment), "default" (value of a new record)}.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Shares two static fields under the class lock: the lazily read map from entity number to raw
 * definition, a TreeMap so entities() comes out sorted, where a later file with the same number
 * replaces an earlier one, and a cache of built types. On a cache miss, type() builds the type: an
 * id property on column fid (text when pkType is "string", else long), then addFields walks the
 * fields, recursing into entries and subentries, which get their own table, fentryid and fseq
 * columns and are registered on the main type; mulbasedata and attachment fields get an item table
 * with fpkid and fbasedataid.
 */
public final class Metadata {

    private static final String FOLDER = "metadata";

    private static Map<String, Map<String, Object>> definitions;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        Home.onOpen(Metadata::reset);
    }

    private Metadata() {
    }

    /** Forgets the definitions and types read so far. */
    public static synchronized void reset() {
        definitions = null;
        TYPES.clear();
    }

    /** Type of the entity, or null when it has no definition. */
    public static synchronized MainEntityType type(String entity) {
        if (entity == null) {
            return null;
        }
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            Map<String, Object> definition = definitions().get(entity);
            if (definition == null) {
                return null;
            }
            type = build(definition);
            TYPES.put(entity, type);
        }
        return type;
    }

    public static synchronized boolean exists(String entity) {
        return entity != null && definitions().containsKey(entity);
    }

    /** The raw definition as read from its JSON file, or null. */
    public static synchronized Map<String, Object> definition(String entity) {
        return entity == null ? null : definitions().get(entity);
    }

    /** A boolean top-level key of the definition (false when absent). */
    public static synchronized boolean flag(String entity, String key) {
        Map<String, Object> definition = definition(entity);
        return definition != null && Values.boolOf(definition.get(key));
    }

    /** Field name -> "default" of the entity's head fields that declare one. */
    public static synchronized Map<String, Object> defaults(String entity) {
        Map<String, Object> defaults = new HashMap<>();
        for (Map<String, Object> field : fields(definition(entity))) {
            if (field.containsKey("default")) {
                defaults.put(text(field.get("name")), field.get("default"));
            }
        }
        return defaults;
    }

    /** Numbers of all defined entities, sorted. */
    public static synchronized Collection<String> entities() {
        return Collections.unmodifiableCollection(new ArrayList<>(definitions().keySet()));
    }

    private static Map<String, Map<String, Object>> definitions() {
        if (definitions == null) {
            Map<String, Map<String, Object>> read = new TreeMap<>();
            readClasspath(read);
            Path home = Home.sub(FOLDER);
            if (Files.isDirectory(home)) {
                try (Stream<Path> files = Files.list(home)) {
                    files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted()
                        .forEach(file -> {
                            try {
                                add(read, Files.readString(file, StandardCharsets.UTF_8), file.toString());
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            definitions = read;
        }
        return definitions;
    }

    private static void readClasspath(Map<String, Map<String, Object>> read) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Metadata.class.getClassLoader();
        }
        try {
            Enumeration<URL> folders = loader.getResources(FOLDER);
            List<URL> urls = Collections.list(folders);
            for (URL url : urls) {
                if ("file".equals(url.getProtocol())) {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                            if (file.getFileName().toString().endsWith(".json")) {
                                add(read, Files.readString(file, StandardCharsets.UTF_8), file.toString());
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection connection = url.openConnection();
                    connection.setUseCaches(false);
                    JarFile jar = ((JarURLConnection) connection).getJarFile();
                    try {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String name = entry.getName();
                            if (name.startsWith(FOLDER + "/") && name.endsWith(".json") && name.indexOf('/', FOLDER.length() + 1) < 0) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    add(read, new String(in.readAllBytes(), StandardCharsets.UTF_8), url + "!" + name);
                                }
                            }
                        }
                    } finally {
                        jar.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(Map<String, Map<String, Object>> read, String json, String source) {
        JSONObject definition;
        try {
            definition = JSON.parseObject(json);
        } catch (RuntimeException e) {
            throw new IllegalStateException("entity definition " + source + " is not valid JSON", e);
        }
        String number = definition == null ? null : definition.getString("number");
        if (number == null || number.isEmpty()) {
            throw new IllegalStateException("entity definition " + source + " has no number");
        }
        read.put(number, definition);
    }

    private static MainEntityType build(Map<String, Object> definition) {
        String number = text(definition.get("number"));
        MainEntityType type = "BaseFormModel".equals(definition.get("modelType"))
            ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setAlias(text(definition.get("table")));
        type.setDisplayName(caption(definition.get("name"), number));
        type.setDBRouteKey(text(definition.get("dbRouteKey")));
        type.setAppId(text(definition.get("appId")));
        DynamicProperty id = "string".equalsIgnoreCase(text(definition.get("pkType"))) ? new TextProp("id") : new LongProp("id");
        id.setAlias("fid");
        id.setDisplayName(new LocaleString("id"));
        type.addProperty(id);
        addFields(type, type, fields(definition), type.getAlias());
        if (type instanceof BasedataEntityType basedata) {
            String numberProperty = text(definition.get("numberProperty"));
            basedata.setNumberProperty(numberProperty != null ? numberProperty : type.containsProperty("number") ? "number" : null);
        }
        return type;
    }

    private static void addFields(MainEntityType main, EntityType owner, List<Map<String, Object>> fields, String table) {
        for (Map<String, Object> field : fields) {
            String name = text(field.get("name"));
            String kind = text(field.get("type"));
            if (name == null || kind == null) {
                throw new IllegalStateException("a field of " + main.getName() + " lacks name or type: " + field);
            }
            String target = text(field.get("entity"));
            DynamicProperty property;
            switch (kind) {
                case "text" -> property = new TextProp(name);
                case "multilang" -> property = new MuliLangTextProp(name);
                case "long" -> property = new LongProp(name);
                case "integer" -> property = new IntegerProp(name);
                case "bigint" -> property = new BigIntProp(name);
                case "decimal" -> property = new DecimalProp(name);
                case "boolean" -> property = new BooleanProp(name);
                case "date" -> property = new DateProp(name);
                case "datetime" -> property = new DateTimeProp(name);
                case "combo" -> property = new ComboProp(name);
                case "picture" -> property = new PictureProp(name);
                case "basedata" -> property = new BasedataProp(name, target);
                case "parentbasedata" -> property = new ParentBasedataProp(name, target != null ? target : main.getName(),
                    text(field.get("longNumberDLM")));
                case "itemclass" -> property = new ItemClassProp(name, target, text(field.get("typeField")));
                case "mulbasedata", "attachment" -> {
                    String itemTable = text(field.get("table"));
                    EntityType item = new EntityType(name);
                    item.setAlias(itemTable != null ? itemTable : table + "_" + name);
                    item.setPrimaryKeyName("pkid");
                    LongProp pkid = new LongProp("pkid");
                    pkid.setAlias("fpkid");
                    item.addProperty(pkid);
                    String selected = "attachment".equals(kind) && target == null ? "bd_attachment" : target;
                    BasedataProp reference = new BasedataProp("fbasedataid", selected);
                    reference.setAlias("fbasedataid");
                    item.addProperty(reference);
                    property = "attachment".equals(kind)
                        ? new AttachmentProp(name, selected, item, Values.boolOf(field.get("checkDuplicateFileName")))
                        : new MulBasedataProp(name, selected, item);
                }
                case "entry", "subentry" -> {
                    String entryTable = text(field.get("table"));
                    EntityType item = new EntityType(name);
                    item.setAlias(entryTable != null ? entryTable : table + "_" + name);
                    item.setDisplayName(caption(field.get("caption"), name));
                    LongProp rowId = new LongProp("id");
                    rowId.setAlias("fentryid");
                    item.addProperty(rowId);
                    IntegerProp seq = new IntegerProp("seq");
                    seq.setAlias("fseq");
                    item.addProperty(seq);
                    main.registerEntity(item);
                    addFields(main, item, fields(field), item.getAlias());
                    property = "subentry".equals(kind) ? new SubEntryProp(name, item) : new EntryProp(name, item);
                }
                default -> throw new IllegalStateException("field " + name + " of " + main.getName() + " has unknown type " + kind);
            }
            // entries have no column of their own; every other field has one unless the definition says ""
            String alias = property instanceof EntryProp ? "" : "f" + name;
            property.setAlias(field.containsKey("alias") ? text(field.get("alias")) : alias);
            property.setDisplayName(caption(field.get("caption"), name));
            property.setMustInput(Values.boolOf(field.get("mustInput")));
            property.setTableGroup(text(field.get("tableGroup")));
            owner.addProperty(property);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> fields(Map<String, Object> definition) {
        Object fields = definition.get("fields");
        if (fields == null) {
            return List.of();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object field : (List<Object>) fields) {
            list.add((Map<String, Object>) field);
        }
        return list;
    }

    private static LocaleString caption(Object caption, String fallback) {
        if (caption instanceof Map<?, ?> texts) {
            LocaleString locale = new LocaleString();
            texts.forEach((lang, text) -> locale.put(String.valueOf(lang), String.valueOf(text)));
            return locale;
        }
        return new LocaleString(caption != null ? caption.toString() : fallback);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
