/*
 * Stand-in for where attachment-field files are removed from: the record's header field, or an
 * entry / sub-entry field (then the target ids are entry row ids). Source types: "0" or "head";
 * "1" or "entry"; "2" or "subentry".
 */
package kd.bos.mservice.attachment;

import java.util.Locale;

public final class AttachmentRemoveSource {

    public static final AttachmentRemoveSource HEAD = new AttachmentRemoveSource("head");
    public static final AttachmentRemoveSource ENTRY = new AttachmentRemoveSource("entry");
    public static final AttachmentRemoveSource SUBENTRY = new AttachmentRemoveSource("subentry");

    private final String sourceType;

    private AttachmentRemoveSource(String sourceType) {
        this.sourceType = sourceType;
    }

    public static AttachmentRemoveSource getAttachmentRemoveSource(String sourceType) {
        String type = sourceType == null ? "" : sourceType.trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "0":
            case "head":
                return HEAD;
            case "1":
            case "entry":
                return ENTRY;
            case "2":
            case "subentry":
                return SUBENTRY;
            default:
                throw new IllegalArgumentException("unknown attachment source type: " + sourceType);
        }
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isHead() {
        return this == HEAD;
    }

    @Override
    public String toString() {
        return sourceType;
    }
}
