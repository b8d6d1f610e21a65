/*
 * Generic contract for storing entities: insert returning an id, update, fetch, list, delete.
 */
package com.solvavan.rremote.dao;

import java.util.List;

public interface Dao<T> {
    long save(T entity);
    void update(T entity);
    T get(long id);
    List<T> getAll();
    void delete(T entity);
}
