/*
 * Stand-in for xUtils 2's DbUtils (com.lidroid.xutils, not served by any registry): a small ORM on
 * android.database.sqlite with the calls the app makes: create(Context, dbName), save, delete, findAll(Selector).
 * One table per entity class (table name = simple class name), created with CREATE TABLE IF NOT EXISTS on first
 * use; columns are the entity's declared fields, inherited ones included (static and transient skipped):
 * Long/Integer/long/int -> INTEGER, Double/Float/double/float -> REAL, String -> TEXT, java.util.Date -> INTEGER
 * (millis); fields of other types are not stored. The field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT.
 * Values always go in as bound parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    private static final String ID = "id";

    private final SQLiteDatabase database;
    private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        // Each call opens a new DbUtils here, whereas xUtils keeps one instance per database name
        // and returns it on later calls.
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** 插入一行（不含id），并把生成的id写回实体的id字段 */
    public synchronized void save(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        Map<String, Field> columns = columnsOf(type);
        createTableIfNotExist(type, columns);
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                if (!ID.equals(column.getKey())) {
                    putValue(values, quote(column.getKey()), column.getValue().get(entity));
                }
            }
            // The generated row id is written back into the entity's id field. In xUtils, save
            // leaves the id alone, and only saveBindingId sets it.
            long rowId = database.insertOrThrow(quote(type.getSimpleName()), quote(ID), values);
            Field idField = columns.get(ID);
            Class<?> idType = idField.getType();
            if (idType == Long.class || idType == long.class) {
                idField.set(entity, rowId);
            } else {
                idField.set(entity, (int) rowId);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** 按id删除一行 */
    public synchronized void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        Map<String, Field> columns = columnsOf(type);
        createTableIfNotExist(type, columns);
        try {
            Object id = columns.get(ID).get(entity);
            if (id == null) {
                throw new DbException(type.getSimpleName() + " id is null");
            }
            database.delete(quote(type.getSimpleName()), quote(ID) + " = ?", new String[] {String.valueOf(id)});
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** 读出表中全部行（按id顺序），无数据时返回空List */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        Map<String, Field> columns = columnsOf(type);
        createTableIfNotExist(type, columns);
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Only the selector's entity type is used: any where, order-by or limit it carries is
            // ignored, whereas xUtils builds its query from the whole Selector. A table that does
            // not exist yet is created, and an empty list is returned.
            cursor = database.query(quote(type.getSimpleName()), null, null, null, null, null, quote(ID));
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index >= 0) {
                        readValue(cursor, index, column.getValue(), entity);
                    }
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    //*********************************************************************************************

    private void createTableIfNotExist(Class<?> type, Map<String, Field> columns) throws DbException {
        if (createdTables.contains(type)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(quote(type.getSimpleName())).append(" (");
        sql.append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            if (!ID.equals(column.getKey())) {
                sql.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue().getType()));
            }
        }
        sql.append(')');
        try {
            database.execSQL(sql.toString());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        createdTables.add(type);
    }

    /** 实体及其父类中可存储的字段（子类字段优先），必须含id */
    private static Map<String, Field> columnsOf(Class<?> type) throws DbException {
        Map<String, Field> columns = new LinkedHashMap<String, Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null || columns.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                columns.put(field.getName(), field);
            }
        }
        Field idField = columns.get(ID);
        Class<?> idType = idField == null ? null : idField.getType();
        if (idType != Long.class && idType != long.class && idType != Integer.class && idType != int.class) {
            throw new DbException(type.getName() + " has no integer id field");
        }
        return columns;
    }

    private static String sqlType(Class<?> type) {
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Date.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        return null;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else {
            values.put(column, (String) value);
        }
    }

    private static void readValue(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(entity, null);
            }
        } else if (type == Long.class || type == long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == Integer.class || type == int.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == Double.class || type == double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == Float.class || type == float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == Date.class) {
            field.set(entity, new Date(cursor.getLong(index)));
        } else {
            field.set(entity, cursor.getString(index));
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
