/*
 * Stand-in for a form's runtime metadata: its number, caption and controls.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private final String key;
    private final LocaleString name;
    private final List<ControlAp<?>> items;

    public FormMetadata(String key, LocaleString name, List<ControlAp<?>> items) {
        this.key = key;
        this.name = name;
        this.items = new ArrayList<>(items);
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
