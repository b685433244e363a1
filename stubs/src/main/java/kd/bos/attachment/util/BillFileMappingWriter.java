/*
 * Stand-in for the platform's file-mapping writer: the mapping of stored files to the records they
 * were attached to lives in the H2 table T_BAS_FILEMAPPING (standin.AttachTables).
 */
package kd.bos.attachment.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.AttachTables;

public final class BillFileMappingWriter {

    private BillFileMappingWriter() {
    }

    /** Removes the mapping records of a stored file url of the given kind ("attach"). */
    public static void removeMappingRecord(String url, String kind) {
        if (url == null || url.isBlank()) {
            return;
        }
        List<String> forms = AttachTables.urlForms(url);
        String sql = "DELETE FROM " + AttachTables.FILE_MAPPING + " WHERE FKIND = ? AND FURL IN ("
                + AttachTables.placeholders(forms.size()) + ")";
        synchronized (DB.class) {
            try (PreparedStatement ps = AttachTables.connection().prepareStatement(sql)) {
                ps.setString(1, kind);
                for (int i = 0; i < forms.size(); i++) {
                    ps.setString(i + 2, forms.get(i));
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("filemapping.remove", e.getMessage()));
            }
        }
    }
}
