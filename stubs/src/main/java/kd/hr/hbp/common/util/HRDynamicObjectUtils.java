/*
 * Stand-in for the HR platform's data-object copy: copies the value of every property of the
 * source into the same-named property of the target, where the target has one. Entries are copied
 * row by row into new rows of the target's entry; multi-language values are copied as new maps.
 * Primary keys (the "id" of the object and of entry rows) are not copied, so the target keeps its
 * own.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public final class HRDynamicObjectUtils {

    private static final String PK = "id";

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        DataEntityPropertyCollection targetProperties = target.getDataEntityType().getProperties();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (PK.equals(name) || !targetProperties.containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                Object targetValue = target.get(name);
                if (targetValue instanceof DynamicObjectCollection) {
                    copyRows((DynamicObjectCollection) value, (DynamicObjectCollection) targetValue);
                }
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> texts = (Map<String, String>) value;
                target.set(name, new LocaleString(texts));
            } else {
                target.set(name, value);
            }
        }
    }

    private static void copyRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        targetRows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            copy(sourceRow, targetRows.addNew());
        }
    }
}
