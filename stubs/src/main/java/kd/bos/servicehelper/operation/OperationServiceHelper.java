/*
 * Stand-in for the platform's operation service: runs an entity operation on data objects.
 * "save" checks the must-input fields (of the record and of its entry rows) and that "number" is
 * unique within the entity, then stores the records that passed (nothing with the option
 * onlyvalidate = "true"); "delete" deletes the records. The result lists the failures per record
 * and maps each record's key to its number.
 */
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] objects = dataEntities == null ? new DynamicObject[0] : dataEntities;
        OperationResult result = new OperationResult();
        result.setBillCount(objects.length);
        boolean hasNumber = type.containsProperty("number");
        if ("save".equals(operationKey)) {
            // Save here applies only the must-input and unique-number checks below and then writes
            // the passing records directly, while the platform's save also runs the validators and
            // operation plugins configured for the entity's save operation.
            save(type, objects, option, result, hasNumber);
        } else if ("delete".equals(operationKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject object : objects) {
                pks.add(object.getPkValue());
                if (hasNumber) {
                    result.getBillNos().put(object.getPkValue(), object.getString("number"));
                }
            }
            // Delete here removes the records without any check, while the platform's delete first
            // runs the validators and plugins configured for the entity's delete operation.
            Store.deleteByPks(entityNumber, pks.toArray());
            result.getSuccessPkIds().addAll(pks);
            result.setMessage("delete: " + pks.size() + " record(s) deleted");
        } else {
            // Any other operation key throws here, while the platform runs whatever operation the
            // entity defines, such as submit or audit.
            throw new UnsupportedOperationException("OperationServiceHelper.executeOperate(" + operationKey + ")");
        }
        return result;
    }

    private static void save(MainEntityType type, DynamicObject[] objects, OperateOption option, OperationResult result,
                             boolean hasNumber) {
        boolean onlyValidate = option != null && "true".equalsIgnoreCase(option.getVariableValue("onlyvalidate"));
        ValidateResult mustInput = new ValidateResult();
        ValidateResult unique = new ValidateResult();
        boolean[] failed = new boolean[objects.length];
        Map<String, Object> batchNumbers = new HashMap<>();
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            Object pk = object.getPkValue();
            for (String missing : missingFields(object, object.getDataEntityType(), "")) {
                mustInput.getAllErrorInfo().add(new OperateErrorInfo(pk, missing + " is required."));
                failed[i] = true;
            }
            if (!hasNumber) {
                continue;
            }
            String number = object.getString("number");
            if (number == null || number.trim().isEmpty()) {
                continue;
            }
            boolean taken = false;
            for (DynamicObject stored : Store.queryRows(type.getName(), "id", new QFilter("number", "=", number).toArray(), null)) {
                taken |= !Values.looseEquals(stored.getPkValue(), pk);
            }
            Object other = batchNumbers.putIfAbsent(number, pk == null ? new Object() : pk);
            taken |= other != null && !Values.looseEquals(other, pk);
            if (taken) {
                unique.getAllErrorInfo().add(new OperateErrorInfo(pk, "Number \"" + number + "\" already exists."));
                failed[i] = true;
            }
        }
        for (ValidateResult validateResult : List.of(mustInput, unique)) {
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validateResult);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!failed[i]) {
                passed.add(objects[i]);
            }
        }
        if (!onlyValidate) {
            Store.save(passed.toArray(new DynamicObject[0]));
            for (DynamicObject object : passed) {
                result.getSuccessPkIds().add(object.getPkValue());
            }
        }
        for (DynamicObject object : objects) {
            if (hasNumber) {
                result.getBillNos().put(object.getPkValue(), object.getString("number"));
            }
        }
        int errors = result.getAllErrorOrValidateInfo().size();
        result.setMessage(errors == 0 ? "save: " + (onlyValidate ? "validated " : "saved ") + objects.length + " record(s)"
            : "save: " + errors + " error(s), " + passed.size() + " of " + objects.length + " record(s) passed"
            + (onlyValidate ? "" : " and were saved"));
    }

    /** Captions of the must-input fields left empty on the object and its entry rows. */
    private static List<String> missingFields(DynamicObject object, DynamicObjectType type, String where) {
        List<String> missing = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                int row = 1;
                for (DynamicObject entryRow : object.getDynamicObjectCollection(property.getName())) {
                    missing.addAll(missingFields(entryRow, entryRow.getDataEntityType(),
                        where + "row " + row + " of \"" + caption(property) + "\": "));
                    row++;
                }
            } else if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()
                && !(property instanceof BooleanProp)) {
                // a reference counts by its id, whether or not the referenced record can be loaded
                String name = property instanceof BasedataProp ? property.getName() + "_id" : property.getName();
                if (isEmpty(object.get(name))) {
                    missing.add(where + "\"" + caption(property) + "\"");
                }
            }
        }
        return missing;
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof List) {
            return ((List<?>) value).isEmpty();
        }
        return false;
    }

    private static String caption(IDataEntityProperty property) {
        String caption = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        return caption == null || caption.isEmpty() ? property.getName() : caption;
    }
}
