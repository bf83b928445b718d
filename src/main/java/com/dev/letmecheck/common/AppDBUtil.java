/*
 * Generic contract for storing items of type T in a named local database: save adds one item,
 * query returns the stored items, and delete removes one. BaseDao supplies save and delete and
 * leaves query to subclasses.
 */
package com.dev.letmecheck.common;

import android.content.Context;

import java.util.List;

public interface AppDBUtil<T> {

    /**
     * 在DB中保存
     *
     * @param context
     * @param db_name
     * @param t
     */
    public void save(Context context, String db_name, T t);

    /**
     * 在DB中查询
     *
     * @param context
     * @param db_name
     */
    public List<T> query(Context context, String db_name);

    /**
     * 删除指定item
     *
     * @param context
     * @param db_name
     * @param t
     */
    public void delete(Context context, String db_name, T t);
}
