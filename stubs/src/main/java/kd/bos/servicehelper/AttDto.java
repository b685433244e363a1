/*
 * Stand-in for the description of one file to bind to a record's attachment field: the stored
 * path, the field key, size, file name, description, and the entry row for entry fields.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.LocaleString;

public class AttDto {

    private String path;
    private String attKey;
    private Long size;
    private String entryPkId;
    private String fileName;
    private LocaleString description;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    /** The entry row pk, given as a String or any pk object (kept as its text). */
    public void setEntryPkId(Object entryPkId) {
        this.entryPkId = entryPkId == null ? null : entryPkId.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
