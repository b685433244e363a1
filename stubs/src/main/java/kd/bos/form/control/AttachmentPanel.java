/*
 * Stand-in for the attachment-panel control of an open form: the attachment rows it shows (one
 * map per file, as AttachmentServiceHelper.getAttachments gives them). Removing a row takes it off
 * the panel.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel {

    private final String key;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public AttachmentPanel(String key, List<Map<String, Object>> rows) {
        this.key = key;
        if (rows != null) {
            this.rows.addAll(rows);
        }
    }

    public String getKey() {
        return key;
    }

    /** The rows shown, as a copy, so that removing while iterating it is safe. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(rows);
    }

    public void remove(Map<String, Object> row) {
        rows.remove(row);
    }
}
