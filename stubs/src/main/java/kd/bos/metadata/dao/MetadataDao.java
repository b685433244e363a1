/*
 * Stand-in for the platform's design-metadata reader. A form's metadata id is its number, and its
 * runtime metadata is built from the entity definition (standin.Metadata): the caption from
 * "name" and the controls from "attachmentPanels", a list whose items are a panel key or an object
 * {"key": ..., "name": ..., "checkDuplicateFileName": true|false}.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import standin.Metadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of a form number (the number itself), or null when no such form is defined. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && Metadata.exists(number) ? number : null;
    }

    /** The runtime metadata (a FormMetadata) of a form id, or null when no such form is defined. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> definition = id == null ? null : Metadata.definition(id);
        if (definition == null) {
            return null;
        }
        List<ControlAp<?>> items = new ArrayList<>();
        Object panels = definition.get("attachmentPanels");
        if (panels instanceof List) {
            for (Object panel : (List<?>) panels) {
                if (panel instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) panel;
                    String key = String.valueOf(map.get("key"));
                    items.add(new AttachmentPanelAp(key, text(map.get("name"), key),
                            Boolean.parseBoolean(String.valueOf(map.get("checkDuplicateFileName")))));
                } else if (panel != null) {
                    items.add(new AttachmentPanelAp(panel.toString(), text(null, panel.toString()), false));
                }
            }
        }
        return new FormMetadata(id, text(definition.get("name"), id), items);
    }

    /** A caption from a plain text or a language -> text map; the fallback when there is none. */
    private static LocaleString text(Object value, String fallback) {
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            ((Map<?, ?>) value).forEach((lang, caption) -> text.put(String.valueOf(lang), String.valueOf(caption)));
            return text;
        }
        return new LocaleString(value == null ? fallback : value.toString());
    }
}
