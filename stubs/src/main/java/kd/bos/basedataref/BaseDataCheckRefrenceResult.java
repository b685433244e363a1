/*
 * Stand-in for the result of a base-data reference check of one record: whether it is referenced
 * and, if so, by which entity, table and column (the first reference found).
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    /** Where the record is referenced; null when it is not. */
    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    /** A referring place: the entity, its table (or entry / multi-value table) and the column. */
    public static class RefenceKey {

        private final String refEntityKey;
        private final String refTable;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refTable, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refTable = refTable;
            this.refCol = refCol;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }

        public String getRefTable() {
            return refTable;
        }

        public String getRefCol() {
            return refCol;
        }

        @Override
        public String toString() {
            return refEntityKey + "." + refTable + "." + refCol;
        }
    }
}
