/*
 * Stand-in for an attachment-panel control of a form's design metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {

    private final boolean checkDuplicateFileName;

    public AttachmentPanelAp(String key, LocaleString name, boolean checkDuplicateFileName) {
        super(key, name);
        this.checkDuplicateFileName = checkDuplicateFileName;
    }

    public boolean getCheckDuplicateFileName() {
        return checkDuplicateFileName;
    }
}
