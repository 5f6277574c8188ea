/*
 * Creates and versions the local SQLite database, which has one photos table with an autoincrement
 * id, meta, path and status text columns and an integer created column.
 */
package com.velvatia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TAG = DBHelper.class.getName();

    // Database properties
    private static final String DATABASE_NAME = "velvatia.db";
    /**
     * Raising this number makes the next open call onUpgrade, and lowering it calls onDowngrade;
     * both drop the photos table, so going from 1 to 2 loses every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    // Tables
    public static final String TABLE_PHOTOS = "photos";

    // Photo table columns
    public static final String COLUMN_PHOTO_ID = "_id";
    public static final String COLUMN_PHOTO_META = "meta";
    public static final String COLUMN_PHOTO_PATH = "path";
    public static final String COLUMN_PHOTO_STATUS = "status";
    public static final String COLUMN_PHOTO_CREATED = "created";

    /**
     * Runs only when the database file is first created or after a drop in the upgrade or
     * downgrade handlers; changing it alone does not alter an existing table.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_PHOTOS + "("
            + COLUMN_PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PHOTO_META + " TEXT, "
            + COLUMN_PHOTO_PATH + " TEXT, "
            + COLUMN_PHOTO_STATUS + " TEXT, "
            + COLUMN_PHOTO_CREATED + " INTEGER);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
        onCreate(db);
    }
}
