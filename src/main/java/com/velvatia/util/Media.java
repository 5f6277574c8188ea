/*
 * Maps an image or video Uri to a file-system path. A non-content Uri returns its own path, a
 * content Uri is looked up in the content resolver's DATA column, and null means no path was
 * found.
 */
package com.velvatia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public abstract class Media {

    private static final String TAG = Media.class.getCanonicalName();

    private static Cursor getImageContentResolverCursor(Context context, Uri uri) {
        return context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
    }

    private static Cursor getVideoContentResolverCursor(Context context, Uri uri) {
        return context.getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
    }

    public static String getRealPathForImageFromURI(Context context, Uri uri) {
        if (uri == null)
            return null;

        if (!"content".equals(uri.getScheme()))
            return uri.getPath();

        Cursor cursor = null;
        String path = null;
        // A null or empty cursor makes the next calls throw; the catch logs it and path stays
        // null, while finally closes any cursor that was opened.
        try {
            cursor = getImageContentResolverCursor(context, uri);
            cursor.moveToFirst();
            path = cursor.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "Did not get content path for image: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return path;
    }

    /**
     * Same steps as the image lookup, but it queries the video DATA column.
     */
    public static String getRealPathForVideoFromURI(Context context, Uri uri) {
        if (uri == null)
            return null;

        if (!"content".equals(uri.getScheme()))
            return uri.getPath();

        Cursor cursor = null;
        String path = null;
        try {
            cursor = getVideoContentResolverCursor(context, uri);
            cursor.moveToFirst();
            path = cursor.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "Did not get content path for video: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        return path;
    }

}
