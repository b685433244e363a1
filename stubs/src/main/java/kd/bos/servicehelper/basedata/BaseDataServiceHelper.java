/*
 * Stand-in for the platform's base-data service: the control view of a base-data entity. An
 * entity definition names its view with "ctrlview": the id (a number) or the number (a text) of a
 * record of the entity bos_ctrlview in the store; an entity without "ctrlview" has no control view.
 */
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public final class BaseDataServiceHelper {

    public static final String VIEW_ENTITY = "bos_ctrlview";

    private BaseDataServiceHelper() {
    }

    /** The control view of the entity, or null when it has none. */
    public static DynamicObject getCtrlview(String entityNumber) {
        Map<String, Object> definition = Metadata.definition(entityNumber);
        Object view = definition == null ? null : definition.get("ctrlview");
        if (view == null || view.toString().isBlank()) {
            return null;
        }
        DynamicObject[] found = view instanceof Number
                ? Store.loadByPks(VIEW_ENTITY, null, new Object[]{((Number) view).longValue()})
                : Store.load(VIEW_ENTITY, null, new QFilter[]{new QFilter("number", "=", view.toString())}, null);
        if (found == null || found.length == 0) {
            throw new KDException(new ErrorCode("ctrlview.missing", "control view " + view + " of " + entityNumber
                    + " is not a record of " + VIEW_ENTITY));
        }
        return found[0];
    }
}
