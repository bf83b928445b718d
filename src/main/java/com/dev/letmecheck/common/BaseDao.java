/*
 * Base for DAOs that share one xUtils DbUtils handle held in a static field across every subclass
 * and instance. createDB, save or delete creates the handle, whichever runs first, and later calls
 * reuse it, so any db_name passed afterwards is ignored. Subclasses implement query. A DbException
 * from save or delete is printed and swallowed, so callers can't tell that a write failed.
 */
package com.dev.letmecheck.common;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 数据库操作基类
 */
public abstract class BaseDao<T> implements AppDBUtil<T> {

    private static final String TAG = "DAO";

    // 静态数据库对象
    protected static DbUtils db;

    //*********************************************************************************************


    /**
     * 创建一个DBUtil实例
     *
     * @param context
     */
    public static void createDB (Context context, String db_name) {
        if (db == null) {
            db = DbUtils.create(context, db_name);
        }
    }

    //*********************************************************************************************

    @Override
    public void save (Context context, String db_name, T t) {

        if (db == null) {
            db = DbUtils.create(context, db_name);
        }

        // 逻辑处理
        try {
            db.save(t);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public abstract List<T> query (Context context, String db_name);

    @Override
    public void delete (Context context, String db_name, T t) {

        if (db == null) {
            db = DbUtils.create(context, db_name);
        }

        // 逻辑处理
        try {
            // A null item is logged instead of being passed to delete.
            if (t != null) {
                db.delete(t);
            } else {
                Log.e(TAG, db_name + "数据库无数据");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
