/*
 * Stand-in for the HR platform's general history-model service: the history-control attributes
 * of reference fields. For each requested field of the entity (entry fields included) that
 * references other data, it tells whether the reference points at the business object - its
 * current version - or at one fixed version; the latter is marked in the field's definition with
 * "refVersion": true. Fields that are unknown or are not references give no attribute.
 */
package kd.hr.hbp.business.service.history.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hbp.common.model.history.HisBaseDataInfoBo;
import standin.Metadata;

public final class HisModelGeneralService {

    private static final HisModelGeneralService INSTANCE = new HisModelGeneralService();
    private static final Set<String> REFERENCE_TYPES = Set.of("basedata", "mulbasedata", "parentbasedata");

    private HisModelGeneralService() {
    }

    public static HisModelGeneralService getInstance() {
        return INSTANCE;
    }

    public List<HisBaseDataInfoBo> getHisControlAttributeBatch(String entityNumber, Set<String> fieldNames) {
        List<HisBaseDataInfoBo> attributes = new ArrayList<>();
        Map<String, Object> definition = Metadata.definition(entityNumber);
        if (definition == null || fieldNames == null) {
            return attributes;
        }
        for (String fieldName : fieldNames) {
            Map<?, ?> field = findField(definition.get("fields"), fieldName);
            if (field == null || !REFERENCE_TYPES.contains(String.valueOf(field.get("type")))) {
                continue;
            }
            boolean toVersion = "true".equalsIgnoreCase(String.valueOf(field.get("refVersion")));
            attributes.add(new HisBaseDataInfoBo(entityNumber, fieldName, Objects.toString(field.get("entity"), null), !toVersion));
        }
        return attributes;
    }

    private static Map<?, ?> findField(Object fields, String name) {
        if (!(fields instanceof List)) {
            return null;
        }
        for (Object item : (List<?>) fields) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> field = (Map<?, ?>) item;
            if (name.equals(field.get("name"))) {
                return field;
            }
            Map<?, ?> nested = findField(field.get("fields"), name);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }
}
