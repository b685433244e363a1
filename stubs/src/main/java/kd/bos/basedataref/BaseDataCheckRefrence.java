/*
 * Stand-in for the platform's base-data reference check: looks through the records of every
 * defined entity (standin.Metadata / standin.Store) for basedata and multi-basedata fields, in the
 * header and in entries, that refer to the given records. A reference is reported with the
 * referring entity, the table of the object holding the field (plus "_" and the field's table
 * group when it has one; for a multi-basedata field the table of its value rows) and the column
 * (the field's alias; "fbasedataid" for multi-basedata). Records referring to themselves do not
 * count. Unless draft references are checked, records in status "A" (draft) are skipped.
 */
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import standin.Metadata;
import standin.Store;

public class BaseDataCheckRefrence {

    private static final String MULTI_REF = "fbasedataid";

    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** For each pk, whether and where it is referenced. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<String, Object> wanted = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                if (pk != null) {
                    wanted.putIfAbsent(pk.toString(), pk);
                }
            }
        }
        String target = type.getName();
        Map<String, BaseDataCheckRefrenceResult.RefenceKey> found = new HashMap<>();
        for (String entity : Metadata.entities()) {
            if (found.size() == wanted.size()) {
                break;
            }
            MainEntityType entityType = Metadata.type(entity);
            if (entityType == null || !refersTo(entityType, target)) {
                continue;
            }
            for (DynamicObject record : Store.load(entity, null, null, null)) {
                if (!draftValidReference && has(record, "status") && "A".equals(record.getString("status"))) {
                    continue;
                }
                String self = entity.equals(target) ? String.valueOf(record.getPkValue()) : null;
                scan(entity, record, target, self, wanted, found);
            }
        }
        Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
        wanted.forEach((key, pk) -> results.put(pk, new BaseDataCheckRefrenceResult(found.get(key))));
        return results;
    }

    private static boolean refersTo(MainEntityType entityType, String target) {
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            if (target.equals(targetOf(property))) {
                return true;
            }
        }
        return false;
    }

    /** The entity a basedata or multi-basedata property refers to; null for other properties. */
    private static String targetOf(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            IDataEntityType rows = ((MulBasedataProp) property).getItemType();
            IDataEntityProperty ref = rows == null ? null : rows.getProperties().get(MULTI_REF);
            if (ref instanceof IBasedataField) {
                return ((IBasedataField) ref).getBaseEntityId();
            }
        }
        if (property instanceof IBasedataField) {
            return ((IBasedataField) property).getBaseEntityId();
        }
        return null;
    }

    private static void scan(String entity, DynamicObject object, String target, String self, Map<String, Object> wanted,
                             Map<String, BaseDataCheckRefrenceResult.RefenceKey> found) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        scan(entity, row, target, self, wanted, found);
                    }
                }
            } else if (property instanceof MulBasedataProp && target.equals(targetOf(property))) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        String table = row.getDynamicObjectType().getAlias();
                        note(entity, row.getDynamicObject(MULTI_REF), table, MULTI_REF, self, wanted, found);
                    }
                }
            } else if (target.equals(targetOf(property))) {
                String table = object.getDynamicObjectType().getAlias();
                String group = property.getTableGroup();
                if (group != null && !group.isBlank()) {
                    table = table + "_" + group;
                }
                note(entity, object.getDynamicObject(name), table, property.getAlias(), self, wanted, found);
            }
        }
    }

    private static void note(String entity, DynamicObject referenced, String table, String column, String self,
                             Map<String, Object> wanted, Map<String, BaseDataCheckRefrenceResult.RefenceKey> found) {
        if (referenced == null) {
            return;
        }
        String pk = String.valueOf(referenced.getPkValue());
        if (wanted.containsKey(pk) && !pk.equals(self) && !found.containsKey(pk)) {
            found.put(pk, new BaseDataCheckRefrenceResult.RefenceKey(entity, table, column));
        }
    }

    private static boolean has(DynamicObject object, String name) {
        return object.getDynamicObjectType().getProperties().containsKey(name);
    }
}
