/*
 * Stand-in for the HR base library's base class of entity services: every IBaseEntityService
 * member works on the entity number given to the constructor, through the stand-in store
 * (standin.Store). getMapFromCache reads the store each time, so it always sees the latest saves.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public abstract class AbstractBaseEntityService implements IBaseEntityService {

    private final String entityNumber;

    protected AbstractBaseEntityService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.load(entityNumber, selectFields, filters, null);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityNumber, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject[] query(String selectFields, Object[] pks) {
        return Store.loadByPks(entityNumber, selectFields, pks);
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] found = Store.loadByPks(entityNumber, selectFields, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    @Override
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = Store.load(entityNumber, selectFields, filters, null);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return Store.queryRows(entityNumber, selectFields, filters, null);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy) {
        return Store.queryRows(entityNumber, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.queryRows(entityNumber, selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = Store.load(entityNumber, selectFields, filters, orderBy);
        if (pageSize <= 0 || pageIndex < 0) {
            return new DynamicObject[0];
        }
        long from = (long) pageIndex * pageSize;
        if (from >= all.length) {
            return new DynamicObject[0];
        }
        return Arrays.copyOfRange(all, (int) from, (int) Math.min(all.length, from + pageSize));
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityNumber, null, filters, null);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject object : Store.load(entityNumber, selectFields, filters, null)) {
            byPk.put(object.getPkValue(), object);
        }
        return byPk;
    }

    @Override
    public int count(QFilter[] filters) {
        return Store.count(entityNumber, filters);
    }

    @Override
    public Object save(DynamicObject object) {
        Store.save(object);
        return object;
    }

    @Override
    public Object save(DynamicObject[] objects) {
        if (objects != null && objects.length > 0) {
            Store.save(objects);
        }
        return objects;
    }

    @Override
    public void delete(Object[] pks) {
        if (pks != null && pks.length > 0) {
            Store.deleteByPks(entityNumber, pks);
        }
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityNumber, filters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityNumber);
    }
}
