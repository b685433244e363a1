/*
 * Stand-in for the HR base library's generic entity service, bound to one entity number: queries
 * that return loaded objects (references as objects, entries as collections) or plain rows keyed
 * by the select strings, saves that write records directly (no validation, no operation), and
 * deletes by primary key or by filter.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {

    /** Loaded objects carrying the selected fields (comma-separated keys, dotted paths allowed). */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy);

    /** Loaded objects of the given primary keys. */
    DynamicObject[] query(String selectFields, Object[] pks);

    /** The loaded object of the primary key, or null. */
    DynamicObject queryOne(String selectFields, Object pk);

    /** The first loaded object matching the filters, or null. */
    DynamicObject queryOne(String selectFields, QFilter[] filters);

    /** Plain rows, one per record and entry row, keyed by the select strings; references hold ids. */
    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters);

    /** One page of loaded objects; pageIndex counts from 0. */
    DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize);

    /** Fully loaded objects (every field, entries included). */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /** Primary key -> loaded object carrying the selected fields. */
    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);

    int count(QFilter[] filters);

    /** Inserts or updates the object by primary key; returns the saved object. */
    Object save(DynamicObject object);

    /** Inserts or updates every object by primary key; returns the saved array. */
    Object save(DynamicObject[] objects);

    void delete(Object[] pks);

    void deleteByFilter(QFilter[] filters);

    /** A new empty object of the bound entity (defaults applied). */
    DynamicObject generateEmptyDynamicObject();
}
