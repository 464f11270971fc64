/*
 * Creates and opens the app's SQLite database, with an items table and a pages table whose rows
 * point to an item through item_id. Callers keep no connection: the two static helpers each build
 * a new helper, open the database, run one callback and close it before returning the callback's
 * result.
 */
package com.calvirio.offline.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "offline";
    private static final int DB_VERSION = 1;


    /**
     * id INTEGER PRIMARY KEY makes id the SQLite rowid, so the value SQLiteDatabase.insert returns
     * is the new row's id; booleans are kept as 0 or 1 in INTEGER columns.
     */
    private static final String CREATE_ITEMS =
            "CREATE TABLE items (" +
                    "id INTEGER PRIMARY KEY," +
                    "url TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "created_at INTEGER NOT NULL," +
                    "status INTEGER NOT NULL," +
                    "include_images INTEGER NOT NULL," +
                    "max_link_depth INTEGER NOT NULL," +
                    "max_links_per_page INTEGER NOT NULL," +
                    "total_pages_count INTEGER NOT NULL," +
                    "done_pages_count INTEGER NOT NULL);";


    private static final String CREATE_PAGES =
            "CREATE TABLE pages (" +
                    "id INTEGER PRIMARY KEY," +
                    "item_id INTEGER NOT NULL," +
                    "url TEXT NOT NULL," +
                    "status INTEGER NOT NULL);";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Called only when the database file does not exist yet, so both tables are built together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ITEMS);
        db.execSQL(CREATE_PAGES);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isOpen()) {
            SQLiteDatabase.openDatabase(
                    db.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /**
     * Left empty; with DB_VERSION at 1 the schema is only ever built by onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized on the class, so writes made through this method run one at a time; only this
     * helper is synchronized.
     */
    synchronized public static <T> T performOnWritableDB(Context context, DBWritableCallback<T> callback) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        T result = callback.onDBWritable(db);
        db.close();
        return result;
    }

    public static <T> T performOnReadableDB(Context context, DBReadableCallback<T> callback) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        T result = callback.onDBReadable(db);
        db.close();
        return result;
    }

    public interface DBWritableCallback<T> {
        T onDBWritable(SQLiteDatabase db);
    }

    public interface DBReadableCallback<T> {
        T onDBReadable(SQLiteDatabase db);
    }
}
