/*
 * Generic mapper between domain objects and rows of one table, with subclasses supplying the table
 * name, how a cursor row becomes an object and which column values to write. Each public operation
 * opens the database through DBHelper for a single statement and closes it again, so a loop such
 * as deleteAll opens it once per object. Rows are addressed by the id column, and the object is
 * kept in step with the outcome: insert assigns the new ID, delete marks it deleted.
 */
package com.calvirio.offline.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvirio.offline.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class DataMapper<T extends DomainObject> {
    protected Context mContext;

    public DataMapper(Context context) {
        mContext = context;
    }

    /**
     * Refuses an object that already has an ID and is not deleted, returning false without
     * touching the database.
     */
    public boolean insert(final T object) {
        if (object.isPersisted()) {
            return false;
        }
        return DBHelper.performOnWritableDB(mContext, new DBHelper.DBWritableCallback<Boolean>() {
            @Override
            public Boolean onDBWritable(SQLiteDatabase db) {
                long id = db.insert(getTableName(), null, getInsertValues(object));
                // SQLiteDatabase.insert returns -1 on failure, in which case the object keeps its
                // unset ID.
                if (id != -1) {
                    object.setID(id);
                    return true;
                }
                return false;
            }
        });
    }

    public boolean update(final T object) {
        return DBHelper.performOnWritableDB(mContext, new DBHelper.DBWritableCallback<Boolean>() {
            @Override
            public Boolean onDBWritable(SQLiteDatabase db) {
                int numAffected = db.update(getTableName(), getUpdateValues(object), "id =  ? ",
                        whereArgsOf(object.getID()));
                // Zero affected rows, as for an ID with no matching row, yields false.
                return numAffected > 0;
            }
        });
    }

    public boolean update(final T object, final String[] updateCols) {
        return DBHelper.performOnWritableDB(mContext, new DBHelper.DBWritableCallback<Boolean>() {
            @Override
            public Boolean onDBWritable(SQLiteDatabase db) {
                // Copied into a new ArrayList because Arrays.asList gives a fixed-size list and
                // the subclass removes names from it while building the values; the copy also
                // leaves the caller's array untouched.
                ArrayList<String> colsList = new ArrayList<>(Arrays.asList(updateCols));
                int numAffected = db.update(getTableName(),getUpdateValues(object, colsList), "id =  ? ",
                        whereArgsOf(object.getID()));
                return numAffected > 0;
            }
        });
    }

    public boolean delete(final T object) {
        return DBHelper.performOnWritableDB(mContext, new DBHelper.DBWritableCallback<Boolean>() {
            @Override
            public Boolean onDBWritable(SQLiteDatabase db) {
                int numAffected = db.delete(getTableName(), "id =  ? ",
                        whereArgsOf(object.getID()));
                if (numAffected > 0) {
                    // Marks the object only when a row was removed; its ID is kept, so subclasses
                    // can still call getID afterwards.
                    object.markDeleted();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns how many objects were actually removed; an empty list gives 0.
     */
    public int deleteAll(ArrayList<T> objects) {
        int count = 0;
        for (T object: objects) {
            if (delete(object)) {
                count++;
            }
        }
        return count;
    }

    public T find(final long id) {
        return DBHelper.performOnReadableDB(mContext, new DBHelper.DBReadableCallback<T>() {
            @Override
            public T onDBReadable(SQLiteDatabase db) {
                Cursor result = db.query(getTableName(), null, "id =  ? ",
                        whereArgsOf(id), null , null, null, "1");
                T object = null;
                if (result.moveToFirst()) {
                    object = buildObject(result);
                }
                result.close();
                return object;
            }
        });
    }

    /**
     * Like find but with a caller-built WHERE clause, returning only the first row in orderBy
     * order, or null.
     */
    public T findBy(final String conditions, final String[] whereArgs, final String orderBy) {
        return DBHelper.performOnReadableDB(mContext, new DBHelper.DBReadableCallback<T>() {
            @Override
            public T onDBReadable(SQLiteDatabase db) {
                Cursor result = db.query(getTableName(), null, conditions,
                        whereArgs, null , null, orderBy, "1");
                T object = null;
                if (result.moveToFirst()) {
                    object = buildObject(result);
                }
                result.close();
                return object;
            }
        });
    }

    /**
     * A null columns array reads every column; with a subset, fields of unread columns keep the
     * new object's defaults.
     */
    public ArrayList<T> findAll(final String[] columns, final String conditions,
                                   final String[] whereArgs, final String orderBy) {
        return DBHelper.performOnReadableDB(mContext, new DBHelper.DBReadableCallback<ArrayList<T>>() {
            @Override
            public ArrayList<T> onDBReadable(SQLiteDatabase db) {
                Cursor result = db.query(getTableName(), columns, conditions,
                        whereArgs, null , null, orderBy);
                ArrayList<T> objects = new ArrayList<>();
                while (result.moveToNext()) {
                    objects.add(buildObject(result));
                }
                result.close();
                return objects;
            }
        });
    }

    /**
     * Turns each parameter into its String.valueOf text for the '?' placeholders, so
     * whereArgsOf(42L) gives {"42"}.
     */
    protected String[] whereArgsOf(Object... params) {
        String[] strings = new String[params.length];
        int index = 0;
        for (Object param: params) {
            strings[index++] = String.valueOf(param);
        }
        return strings;
    }

    abstract protected T buildObject(Cursor c);

    abstract protected String getTableName();

    abstract protected ContentValues getInsertValues(T object);

    abstract protected ContentValues getUpdateValues(T object);

    abstract protected ContentValues getUpdateValues(T object, ArrayList<String> updateCols);
}
