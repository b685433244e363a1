/*
 * Stand-in for the HR SDK's history-model helper: the inheritance type of a history (versioned)
 * entity, read from its definition ("inheritType": a constant name of EntityInheritTypeEnum or its
 * type code). A history entity whose definition names none has one effective version at a time;
 * an entity that is not a history entity, or is unknown, has no inheritance type (null).
 */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Map;

import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import standin.Metadata;

public final class HisModelServiceHelper {

    private HisModelServiceHelper() {
    }

    public static EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        Map<String, Object> definition = Metadata.definition(entityNumber);
        if (definition == null || !Metadata.flag(entityNumber, "historyModel")) {
            return null;
        }
        Object inheritType = definition.get("inheritType");
        if (inheritType == null) {
            return EntityInheritTypeEnum.ONLY_ONE_EFFECT_VERSION;
        }
        EntityInheritTypeEnum type = EntityInheritTypeEnum.of(inheritType.toString());
        if (type == null) {
            throw new IllegalStateException(entityNumber + ": unknown inheritType " + inheritType);
        }
        return type;
    }
}
