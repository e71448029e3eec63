/*
 * Declares the session-free data access contract for an entity type: saving, updating selected
 * fields, removing and finding, each keyed either by the primary key or by a named compound index.
 */
package com.product.dao;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

public interface BaseDao<T> {

    T save(T t);

    Collection<T> saveBatch(List<T> tList);

    T updateByPrimaryKey(T t, String... updateFields);

    T updateByCompoundIndex(T t, String compoundIndexName, String... updateFields);

    List<T> updateBatchByPrimaryKey(List<T> ts, String... updateFields);

    List<T> updateBatchByCompoundIndex(List<T> ts, String compoundIndexName, String... updateFields);

    /**
     * The single-entity form returns an affected-document count instead of the entity.
     */
    long updateBatchByCompoundIndex(T t, String compoundIndexName, String... updateFields);

    long removeByPrimaryKey(Object keyValue);

    void removeAll();

    long removeByCompoundIndex(T t, String compoundIndexName);

    T findByPrimaryKey(Object keyValue);

    /**
     * Only the find methods declare the reflection exceptions.
     */
    T findByCompoundIndexName(T t, String compoundIndexName) throws IllegalAccessException, IntrospectionException, InvocationTargetException;

    List<T> findListByCompoundIndexName(T t, String compoundIndexName) throws IllegalAccessException, IntrospectionException, InvocationTargetException;
}
