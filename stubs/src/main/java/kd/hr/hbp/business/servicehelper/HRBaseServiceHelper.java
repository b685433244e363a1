/*
 * Stand-in for the HR platform's data helper bound to one entity number; the business layer only
 * asks it for new empty objects of that entity (defaults applied), made by the stand-in store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class HRBaseServiceHelper {

    private final String entityNumber;

    public HRBaseServiceHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityNumber);
    }
}
