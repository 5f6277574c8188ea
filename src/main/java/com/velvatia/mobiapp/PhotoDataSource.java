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
	private String[] allColumns = { "_id", "meta", "path", "status", "created" };
	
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
		values.put("meta", photo.serializeMeta());
		values.put("path", photo.getAbsolutePath());
		values.put("status", photo.getStatus());
		values.put("created", Long.valueOf(photo.getCreated()));

		long insertId = database.insert("photos", null, values);
		Cursor cursor = database.query("photos", allColumns, "_id" + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		cursorToPhoto(cursor);
		cursor.close();
	}
	
	public void deletePhoto(long id) {
		database.delete("photos", "_id" + " = " + id, null);
	}
	
	public void deleteAllPhotos() {
		database.delete("photos", null, null);
	}
	
	public Photo getPhoto(long id) throws IllegalArgumentException {
		List<Photo> photos = getPhotos("_id=?", new String[]{String.valueOf(id)});
		
		if (photos.size() != 1) {
			throw new IllegalArgumentException("No such photo with id " + id);
		}
		
		return photos.get(0);
	}

	private List<Photo> getPhotos(String whereClause, String[] args) {
		List<Photo> photos = new ArrayList<Photo>();
		Cursor cursor = database.query("photos", allColumns, whereClause, args, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Photo photo = cursorToPhoto(cursor);
			photos.add(photo);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return photos;
	}

    public List<Photo> getAllPhotos() { return getPhotos(null, null); }
	public List<Photo> getQueuedPhotos() { return getPhotos("status = ?", new String[] { "queued" }); }
	public List<Photo> getSendingPhotos() { return getPhotos("status = ?", new String[] { "sending" }); }
	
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
	
	public void updateStatus(long photoID, String newStatus) {
		ContentValues values = new ContentValues();
		values.put("status", newStatus);
		database.update("photos", values, "_id" + " = " + photoID, null);
	}
}
