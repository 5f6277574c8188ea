/*
 * Ties one media file on disk to its UploadMeta and hands both to upload and display code. Every
 * constructor chains into the (Context, UploadMeta, File) one, so each new Photo starts queued
 * with its creation time set to now. File helpers use the app's external files dir and fall back
 * to the internal one, and the Context kept in ctx is needed later by getThumbPath and
 * deletePhotoFile. getUploadIntent checks the file and packs it with the serialized meta for
 * UploadService, while asJson and getRotatedBitmap build a JSON summary and an EXIF-rotated
 * thumbnail.
 */
package com.velvatia.mobiapp.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvatia.mobiapp.PhotoNotUploadableException;
import com.velvatia.mobiapp.ScoopWebViewClient;
import com.velvatia.mobiapp.legacy.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Photo {
    private static final String TAG = Photo.class.getCanonicalName();
    /**
     * Width and height in pixels of the square thumbnail that getRotatedBitmap returns.
     */
    private static final int THUMBNAIL_SIZE = 256;
    public static final String STATUS_QUEUED = "queued";
    /**
     * Stays 0 until setId; it is sent as the "id" extra and as "guid" in asJson.
     */
    private long id;
    private File file;
    private String status;
    private UploadMeta meta;
    private Context ctx;
    /**
     * Epoch milliseconds; getCreated and getAgeHours treat 0 as unset.
     */
    private long created;

    /**
     * Status starts as STATUS_QUEUED and created as the current time; the String-status
     * constructor and setCreated overwrite them afterwards.
     */
    public Photo(Context context, UploadMeta meta, File photoFile) {
        this.meta = meta;
        this.ctx = context;
        file = photoFile;
        created = System.currentTimeMillis();
        status = STATUS_QUEUED;
    }

    public Photo(Context context, UploadMeta meta) {
        // newPhotoFile only names a path; nothing is written to disk here.
        this(context, meta, newPhotoFile(context));
    }

    /**
     * The type string passes through UploadMeta.setType, which turns unknown values into scoop. A
     * subtask is copied only along with a task, and price only when there is a task but no
     * subtask: task "7" with subtask "" gives task 7 and priceStr set, with no subtask. Contest is
     * set only when true, so otherwise it stays null in the serialized meta.
     */
    public Photo(Context context, PhotoMeta meta, File photoFile) {
        this(context, new UploadMeta(), photoFile);
        this.meta.setDescription(meta.description);
        this.meta.setType(meta.type);

        if (!TextUtils.isEmpty(meta.task)) {
            this.meta.setTask(meta.task);

            if (!TextUtils.isEmpty(meta.subtask)) {
                this.meta.setSubtask(meta.subtask);
            } else {
                this.meta.setPriceStr(meta.price);
            }
        }


        if (meta.isContest()) {
            this.meta.setContest(true);
        }
        // A null location leaves the meta's location unset rather than clearing it.
        if(meta.location != null)
            this.meta.setLocation(meta.location);
    }

    /**
     * Restores a photo with a stored status; created is still the current time until setCreated is
     * called.
     */
    public Photo(Context context, UploadMeta meta, String file, String status) {
        this(context, meta, new File(file));
        this.status = status;
    }

    public Photo(Context context, File photoFile) {
        this(context, new UploadMeta(), photoFile);
        meta.setType(UploadMeta.Type.scoop);
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, hence the internal
     * fallback; the file name is the current epoch millisecond count plus ".jpg".
     */
    private static File newPhotoFile(final Context context) {
        File photoFileDir = context.getExternalFilesDir(null);
        if (photoFileDir == null) {
            photoFileDir = context.getFilesDir();
        }
        if ((!photoFileDir.exists()) && (!photoFileDir.mkdirs())) {
            // unable to create photo file directory... rare
            throw new IllegalStateException("Cannot create dir for photo file.");
        }

        return new File(photoFileDir, System.currentTimeMillis() + ".jpg");
    }

    public String getThumbPath(final String filePath) {
        File directory = ctx.getExternalFilesDir(null);
        if (directory == null) {
            directory = ctx.getFilesDir();
        }
        if ((!directory.exists()) && (!directory.mkdirs())) {
            throw new IllegalStateException("Can not create thumb directory.");
        }

        // Keeps the name between the last '/' and the last '.', slash included: "/a/b/clip.mp4"
        // becomes dir + "/clip.thumb". The path needs a '.' after its last '/', else substring
        // throws StringIndexOutOfBoundsException.
        int from = filePath.lastIndexOf("/");
        int to = filePath.lastIndexOf(".");

        return directory.getAbsolutePath() + filePath.substring(from, to) + ".thumb";
    }

    /**
     * Returns false without deleting when the external files dir is null, and also false when the
     * file lies outside both app dirs or File.delete fails.
     */
    public boolean deletePhotoFile() {

        boolean deleted = false;

        File file = new File(getAbsolutePath());
        File externalDir = ctx.getExternalFilesDir(null);
        if (externalDir == null)
            return deleted;

        // The containment test below is a plain substring match on absolute paths.
        String absolutePath = file.getAbsolutePath();

        // only files inside the app's own storage are deleted
        if(ctx.getExternalFilesDir(null)!=null && absolutePath.contains(externalDir.getAbsolutePath()) ||
                file.getAbsolutePath().contains(ctx.getFilesDir().getAbsolutePath())
                ) {
            deleted = file.delete();
        }

        return deleted;
    }


    /**
     * Deletes depth first and stops at the first child that fails, returning false and leaving the
     * rest of the tree in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Removes the whole app files dir, every file in it and the dir itself, not just photos;
     * returns true when the dir was absent or fully deleted.
     */
    public static boolean deleteAllPhotoFiles(Context context) {
        boolean deleted = false;
        File photoFileDir = context.getExternalFilesDir(null);
        if (photoFileDir == null) {
            photoFileDir = context.getFilesDir();
        }
        if ((!photoFileDir.exists()) || (deleteDir(photoFileDir))) {
            deleted = true;
        }
        return deleted;
    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation of 90, 180 or 270 degrees; normal,
     * flipped or transposed values give 0, as does an unreadable file, so the result is then the
     * identity matrix.
     */
    public static Matrix getOrientationMatrixForImage(File file) {

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            Log.e(TAG, "Can not get Exif interface: " + e.getMessage());
        }

        int rotation = 0;
        if (exif != null) {
            try {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (java.lang.NullPointerException ex) {
                // No exif data to be read, set rotation matrix to default
                Log.w(TAG, "No exif data for thumb, matrix set to default angle.");
            }
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return matrix;
    }

    /**
     * Create an intent for the upload service carrying the photo file and its
     * metadata
     *
     * @return New intent with photo data attached to it
     */
    public Intent getUploadIntent(final Context context) throws PhotoNotUploadableException {
        // Both checks must pass before any intent is built; a missing or 0-byte file throws
        // PhotoNotUploadableException.
        if (!file.exists()) {
            Log.e(TAG, "Photo file does not exist. Can not upload.");
            throw new PhotoNotUploadableException();
        }
        if (file.length() < 1) {
            Log.e(TAG, "Photo file size 0 bytes. Can not upload.");
            throw new PhotoNotUploadableException();
        }

        boolean showProgress = true;

        // showProgress turns false only for model release uploads; a null meta or a null type
        // keeps it true.
        if(!(meta == null || meta.getType() == null || meta.getType() != UploadMeta.Type.modelRelease)){
            showProgress = false;
        }


        // The service receives the id, the progress flag, the absolute file path and the meta as
        // Gson JSON text.
        Intent intent = new Intent(Intent.ACTION_SEND, null, context, UploadService.class)
                .putExtra("id", this.id)
                .putExtra("showProgress", showProgress)
                .putExtra("filePath", this.file.getAbsolutePath())
                .putExtra("metaData", this.meta.serialize());
        return intent;
    }

    public String serializeMeta() {
        return this.meta.serialize();
    }

    public String getAbsolutePath() {
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    public Bitmap getRotatedBitmap() {
        if (file == null) {
            return null;
        }

        Bitmap thumbImage = null;
        try {
            // decodeFile returns null for an undecodable file and extractThumbnail then returns
            // null too; otherwise the image is scaled and center-cropped to 256 by 256. An
            // out-of-memory error during decoding is logged and also ends in null.
            thumbImage = ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeFile(file.getAbsolutePath()),
                    THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
        }

        if (thumbImage == null) {
            return null;
        }

        try {
            // Rotation runs on the small thumbnail, not the full image, with filtering on; for 90
            // or 270 degrees width and height swap, which keeps the square size.
            return Bitmap.createBitmap(thumbImage, 0, 0,
                    thumbImage.getWidth(), thumbImage.getHeight(),
                    getOrientationMatrixForImage(file), true);
        } catch (NullPointerException e) {
            Log.e(TAG, "Can not create orientationmatrix -> rotated thumb.");
            return null;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * meta must be non-null. url is written only once a media type is set: a video points at its
     * thumb path and a photo at the file itself, both prefixed with LOCAL_PHOTO_SCHEME.
     */
    public JsonObject asJson() {

        JsonObject json = new JsonObject();
        json.addProperty("guid", id);
        json.addProperty("status", status);

        final UploadMeta.MediaType mediaType = meta.getMediaType();

        if (mediaType != null) {
            json.addProperty("url", ScoopWebViewClient.LOCAL_PHOTO_SCHEME + (mediaType == UploadMeta.MediaType.video ? getThumbPath(getAbsolutePath()) :
                    getAbsolutePath()));
        }

        return json;
    }

    public void setMediaType(final String mediaType) {

        // Only the exact string "video" selects video; "Video", "photo" or anything else gives
        // photo, and null throws NullPointerException.
        if (mediaType.equals("video")) {
            setMediaType(UploadMeta.MediaType.video);
        } else {
            setMediaType(UploadMeta.MediaType.photo);
        }
    }

    public void setMediaType(final UploadMeta.MediaType mediaType) {

        meta.setMediaType(mediaType);
    }

    public long getId() {
        return id;
    }

    public long getCreated() {
        // A zero or negative created time reads as the current time.
        if (created <= 0) {
            return System.currentTimeMillis();
        } else {
            return created;
        }
    }

    public long getAgeHours() {
        if (created != 0) {
            // Whole hours, truncated: 5,400,000 ms elapsed gives 1.
            return (System.currentTimeMillis() - created) / 3600000;
        } else {
            return 0;
        }
    }

    /**
     * These setters write through to the meta, so they take effect on the next serializeMeta or
     * getUploadIntent.
     */
    public void setModelReleases(JsonArray items) {
        this.meta.setModelReleases(items);
    }

    public void setCategories(List<Integer> categories) {
        this.meta.setCategories(categories);
    }

    public void setRating(String rating) {
        this.meta.setRating(rating);
    }

    public void setDescription(String description) {
        this.meta.setDescription(description);
    }
}
