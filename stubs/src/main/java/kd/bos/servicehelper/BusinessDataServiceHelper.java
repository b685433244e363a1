/*
 * Stand-in for the platform's business-data helper: new empty data objects of an entity.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return Store.newObject(entityNumber);
    }
}
