/*
 * Stand-in for the platform's ORM facade: flat queries on the in-memory store and new ids.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Ids;
import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Flat rows keyed by the select strings (see standin.Store.queryRows). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.queryRows(entityName, selectFields, filters, orderBy);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows
            : new DynamicObjectCollection(null, null, rows);
    }

    public long genLongId(String entityNumber) {
        return Ids.nextLong();
    }
}
