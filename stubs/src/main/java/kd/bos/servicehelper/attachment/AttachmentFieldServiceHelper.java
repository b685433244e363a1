/*
 * Stand-in for the platform's attachment-field service: removing files from records' attachment
 * fields (see standin.AttachFields). The stored files themselves stay.
 */
package kd.bos.servicehelper.attachment;

import kd.bos.mservice.attachment.AttachmentRemoveSource;
import standin.AttachFields;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /**
     * Unbinds the bd_attachment records attPks from the attachment fields of the targets (record
     * pks for a header field, entry row ids for an entry field) and deletes those records.
     */
    public static void batchRemoveAtt(String entityNumber, String tableAlias, Object[] attPks, Object[] targetIds,
                                      AttachmentRemoveSource source, boolean unused) {
        AttachFields.unbind(entityNumber, attPks, targetIds, source == null || source.isHead());
    }
}
