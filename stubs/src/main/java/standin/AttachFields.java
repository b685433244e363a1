/*
 * Stand-in machinery, not part of the platform: attachment fields. A file bound to a record's
 * attachment field is a record of the entity bd_attachment in the store (its definition comes with
 * the platform home: name, url, type, size, uid, description, createtime, creator), referenced
 * by a row ("fbasedataid") of the record's attachment-field collection, in the header or in an
 * entry row.
 */
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;

public final class AttachFields {

    public static final String ENTITY = "bd_attachment";
    private static final String REF = "fbasedataid";

    private AttachFields() {
    }

    /** Creates a bd_attachment record per file and adds it to the named field of the record (or entry row). */
    public static void bind(String entityNumber, String pk, List<AttDto> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        DynamicObject[] found = Store.loadByPks(entityNumber, null, new Object[]{pkValue(entityNumber, pk)});
        if (found == null || found.length == 0 || found[0] == null) {
            throw new KDException(new ErrorCode("attachment.bind", "no record " + pk + " of " + entityNumber + " to bind files to"));
        }
        DynamicObject record = found[0];
        RequestContext context = RequestContext.get();
        long userId = context == null ? 0L : context.getCurrUserId();
        for (AttDto attachment : attachments) {
            String key = attachment.getAttKey();
            DynamicObjectCollection field = attachment.getEntryPkId() == null || attachment.getEntryPkId().isEmpty()
                    ? (has(record, key) ? record.getDynamicObjectCollection(key) : null)
                    : entryField(record, attachment.getEntryPkId(), key);
            if (field == null) {
                throw new KDException(new ErrorCode("attachment.bind", "no attachment field " + key + " on record " + pk
                        + " of " + entityNumber + (attachment.getEntryPkId() == null ? "" : " entry row " + attachment.getEntryPkId())));
            }
            DynamicObject file = Store.newObject(ENTITY);
            String name = attachment.getFileName();
            setIf(file, "name", name);
            setIf(file, "url", attachment.getPath());
            setIf(file, "type", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
            setIf(file, "size", attachment.getSize());
            setIf(file, "uid", Ids.nextString());
            setIf(file, "createtime", new Date());
            if (has(file, "creator")) {
                file.set("creator_id", userId);
            }
            LocaleString description = attachment.getDescription();
            if (description != null && has(file, "description")) {
                IDataEntityProperty property = file.getDynamicObjectType().getProperties().get("description");
                file.set("description", property instanceof MuliLangTextProp ? description : description.getLocaleValue());
            }
            Store.save(file);
            field.addNew().set(REF, file);
        }
        Store.save(record);
    }

    /**
     * Unbinds the bd_attachment records with the given pks from the records' attachment fields and
     * deletes them. For the header (head) the targets are record pks, else entry row ids.
     */
    public static void unbind(String entityNumber, Object[] attachmentPks, Object[] targetIds, boolean head) {
        Set<String> files = texts(attachmentPks);
        Set<String> targets = texts(targetIds);
        if (files.isEmpty()) {
            return;
        }
        DynamicObject[] records;
        if (head) {
            List<Object> pks = new ArrayList<>();
            for (String target : targets) {
                pks.add(pkValue(entityNumber, target));
            }
            records = pks.isEmpty() ? new DynamicObject[0] : Store.loadByPks(entityNumber, null, pks.toArray());
        } else {
            records = Store.load(entityNumber, null, null, null);
        }
        for (DynamicObject record : records) {
            if (record != null && unbind(record, files, targets, head)) {
                Store.save(record);
            }
        }
        if (Metadata.exists(ENTITY)) {
            Store.deleteByPks(ENTITY, attachmentPks);
        }
    }

    /** Whether a bd_attachment record has one of these urls. */
    public static boolean refersTo(List<String> urls) {
        return Metadata.exists(ENTITY) && Store.count(ENTITY, new QFilter[]{new QFilter("url", "in", urls)}) > 0;
    }

    private static boolean unbind(DynamicObject object, Set<String> files, Set<String> targets, boolean inTarget) {
        boolean changed = false;
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (property instanceof EntryProp) {
                for (DynamicObject row : rows) {
                    changed |= unbind(row, files, targets, inTarget || targets.contains(String.valueOf(row.getPkValue())));
                }
            } else if (inTarget) {
                for (int i = rows.size() - 1; i >= 0; i--) {
                    DynamicObject file = has(rows.get(i), REF) ? rows.get(i).getDynamicObject(REF) : null;
                    if (file != null && ENTITY.equals(file.getDynamicObjectType().getName())
                            && files.contains(String.valueOf(file.getPkValue()))) {
                        rows.remove(i);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /** The attachment field of the entry row with this id, searched through entries and sub-entries. */
    private static DynamicObjectCollection entryField(DynamicObject object, String rowId, String key) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                if (rowId.equals(String.valueOf(row.getPkValue())) && has(row, key)) {
                    return row.getDynamicObjectCollection(key);
                }
                DynamicObjectCollection inner = entryField(row, rowId, key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static boolean has(DynamicObject object, String name) {
        return name != null && object.getDynamicObjectType().getProperties().containsKey(name);
    }

    private static void setIf(DynamicObject object, String name, Object value) {
        if (has(object, name)) {
            object.set(name, value);
        }
    }

    /** The pk of a record from its text: a Long unless the entity has string pks. */
    private static Object pkValue(String entityNumber, String pk) {
        Map<String, Object> definition = Metadata.definition(entityNumber);
        if (definition != null && "string".equals(definition.get("pkType"))) {
            return pk;
        }
        try {
            return Long.valueOf(pk.trim());
        } catch (NumberFormatException e) {
            return pk;
        }
    }

    private static Set<String> texts(Object[] values) {
        Set<String> texts = new HashSet<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    texts.add(value.toString());
                }
            }
        }
        return texts;
    }
}
