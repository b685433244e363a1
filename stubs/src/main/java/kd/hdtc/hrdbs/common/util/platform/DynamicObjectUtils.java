/*
 * Stand-in for the HR base library's big-text helpers. A long text is kept in a field and its
 * "_tag" companion (e.g. msg and msg_tag): the companion holds the whole text and the field its
 * first 255 characters. When the entity has no companion the field holds the whole text. Reading
 * gives the companion's text, or the field's when the companion is empty or absent.
 */
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public final class DynamicObjectUtils {

    /** Length of the head of a big text kept in the field itself when the companion exists. */
    private static final int HEAD_LENGTH = 255;
    private static final String TAG_SUFFIX = "_tag";

    private DynamicObjectUtils() {
    }

    public static void setBigText(DynamicObject object, String field, String text) {
        DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
        String tagField = field + TAG_SUFFIX;
        boolean hasTag = properties.containsKey(tagField);
        if (hasTag) {
            object.set(tagField, text);
        }
        if (properties.containsKey(field)) {
            object.set(field, hasTag && text != null && text.length() > HEAD_LENGTH ? text.substring(0, HEAD_LENGTH) : text);
        } else if (!hasTag) {
            throw new IllegalArgumentException(object.getDataEntityType().getName() + " has neither " + field + " nor " + tagField);
        }
    }

    public static String getBigText(DynamicObject object, String field) {
        DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
        String tagField = field + TAG_SUFFIX;
        if (properties.containsKey(tagField)) {
            String text = object.getString(tagField);
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return properties.containsKey(field) ? object.getString(field) : null;
    }
}
