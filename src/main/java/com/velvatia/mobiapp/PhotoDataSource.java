/*
 * Wraps the photos table of the SQLite database reached through DBHelper, to store, read, delete
 * and change the status of photo upload records. open() must be called before any query or update,
 * because the database field stays null until then; close() releases the helper afterwards. Rows
 * are read with one fixed column list and turned into Photo objects by cursorToPhoto, which
 * deserializes the stored UploadMeta JSON.
 */
package com.velvatia.mobiapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.util.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhotoDataSource {
	private static final String TAG = PhotoDataSource.class.getName();

	private Context context;
	
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	/**
	 * cursorToPhoto relies on this order: 0 id, 1 meta, 2 path, 3 status, 4 created.
	 */
	private String[] allColumns = { DBHelper.COLUMN_PHOTO_ID, DBHelper.COLUMN_PHOTO_META, DBHelper.COLUMN_PHOTO_PATH,
			DBHelper.COLUMN_PHOTO_STATUS, DBHelper.COLUMN_PHOTO_CREATED };
	
	public PhotoDataSource(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	public void createPhoto(Photo photo) {
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_PHOTO_META, photo.serializeMeta());
		values.put(DBHelper.COLUMN_PHOTO_PATH, photo.getAbsolutePath());
		values.put(DBHelper.COLUMN_PHOTO_STATUS, photo.getStatus());
		values.put(DBHelper.COLUMN_PHOTO_CREATED, photo.getCreated());

		// The meta is stored serialized, and the row id returned by insert selects the new row to
		// read back.
		long insertId = database.insert(DBHelper.TABLE_PHOTOS, null, values);
		Cursor cursor = database.query(DBHelper.TABLE_PHOTOS, allColumns, DBHelper.COLUMN_PHOTO_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		cursorToPhoto(cursor);
		cursor.close();
	}
	
	public void deletePhoto(long id) {
		database.delete(DBHelper.TABLE_PHOTOS, DBHelper.COLUMN_PHOTO_ID + " = " + id, null);
	}
	
	public void deleteAllPhotos() {
		database.delete(DBHelper.TABLE_PHOTOS, null, null);
	}
	
	public Photo getPhoto(long id) throws IllegalArgumentException {
		List<Photo> photos = getPhotos(DBHelper.COLUMN_PHOTO_ID + "=?", new String[]{String.valueOf(id)});
		
		// Any count other than exactly one, including zero, is reported as
		// IllegalArgumentException.
		if (photos.size() != 1) {
			throw new IllegalArgumentException("No such photo with id " + id);
		}
		
		return photos.get(0);
	}

	private List<Photo> getPhotos(String whereClause, String[] args) {
		List<Photo> photos = new ArrayList<Photo>();
		Cursor cursor = database.query(DBHelper.TABLE_PHOTOS, allColumns, whereClause, args, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Rows with unparseable meta come back as null, and those nulls are added to the list.
			Photo photo = cursorToPhoto(cursor);
			photos.add(photo);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return photos;
	}

    public List<Photo> getAllPhotos() { return getPhotos(null, null); }
	public List<Photo> getQueuedPhotos() { return getPhotos(DBHelper.COLUMN_PHOTO_STATUS + " = ?", new String[] { Photo.STATUS_QUEUED }); }
	/**
	 * Status "sending" is matched as a literal string.
	 */
	public List<Photo> getSendingPhotos() { return getPhotos(DBHelper.COLUMN_PHOTO_STATUS + " = ?", new String[] { "sending" }); }
	
	private Photo cursorToPhoto(Cursor cursor) {
		try {
			UploadMeta meta = UploadMeta.deserialize(cursor.getString(1));
			String path = cursor.getString(2);
			String status = cursor.getString(3);

			Photo photo = new Photo(context, meta, path, status);
			photo.setId(cursor.getLong(0));
			photo.setCreated(cursor.getLong(4));
            return photo;

		} catch (JsonSyntaxException e) {
			Log.e(TAG, "Cant set cursor to photo, JSON fail: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Changes only the status column of the row with that id; an unknown id updates nothing.
	 */
	public void updateStatus(long photoID, String newStatus) {
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_PHOTO_STATUS, newStatus);
		database.update(DBHelper.TABLE_PHOTOS, values, DBHelper.COLUMN_PHOTO_ID + " = " + photoID, null);
	}
}
