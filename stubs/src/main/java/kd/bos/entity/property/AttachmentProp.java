/*
 * Stand-in for the platform's attachment field: a multi-select reference to attachment records,
 * with the duplicate-file-name check flag of its definition.
 */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class AttachmentProp extends MulBasedataProp {

    private final boolean checkDuplicateFileName;

    public AttachmentProp(String name, String baseEntityId, EntityType itemType, boolean checkDuplicateFileName) {
        super(name, baseEntityId, itemType);
        this.checkDuplicateFileName = checkDuplicateFileName;
    }

    /** Whether the field rejects a second file of the same name. */
    public boolean getCheckDuplicateFileName() {
        return checkDuplicateFileName;
    }
}
