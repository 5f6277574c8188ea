package com.velvatia.mobiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.protocol.SCSException;
import com.velvatia.protocol.SCSService;
import com.velvatia.protocol.chunkedtransfer.ChunkStatus;
import com.velvatia.protocol.chunkedtransfer.ChunkedStart;
import com.velvatia.protocol.chunkedtransfer.SCSChunkedTransfer;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules the capture and upload jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private Context context;
    private ScsServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void chunkedTransferSendsPathWithCrcAndServerChecksIt() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.loggedIn(email);
        // The session is opened for 6 bytes, and the transfer client is told the same total.
        ChunkedStart start = new SCSService(context).startChunked(6).execute().body().getData();
        SCSChunkedTransfer transfer = new SCSChunkedTransfer(context.getString(R.string.api_server_url), 6);
        byte[] data = {1, 2, 3, 4, 5, 6, 7};
        // Sends bytes 0 to 3 of the 7-byte array; the server then reports 4 received and 2 left of
        // the 6.
        ChunkStatus status = transfer.sendBytes(0, 4, data, start.getCookie());
        assertEquals(4, status.getBytesReceived());
        assertEquals(2, status.getBytesLeft());
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data, 0, 4);
        assertEquals("chunk/binary/" + start.getCookie() + "/0/4/" + crc.getValue(), server.calls().get(server.calls().size() - 1));
        try {
            transfer.sendBytes(0, 2, data, start.getCookie());
            fail("a chunk at the wrong offset is refused");
        } catch (SCSException e) {
            assertEquals(ScsServer.UPLOAD_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void dataSourceQueriesByStatus() throws Exception {
        // The file is never written, because the rows only hold its path.
        File file = new File(context.getFilesDir(), "a.jpg");
        PhotoDataSource db = new PhotoDataSource(context);
        db.open();
        db.createPhoto(new Photo(context, new UploadMeta(), file.getAbsolutePath(), "queued"));
        db.createPhoto(new Photo(context, new UploadMeta(), file.getAbsolutePath(), "sending"));
        // One row is made per status, and each query returns only the rows with its own status.
        db.createPhoto(new Photo(context, new UploadMeta(), file.getAbsolutePath(), "failed"));
        assertEquals(3, db.getAllPhotos().size());
        assertEquals(1, db.getQueuedPhotos().size());
        Photo sending = db.getSendingPhotos().get(0);
        // Moving the sending row to queued leaves two queued rows.
        db.updateStatus(sending.getId(), "queued");
        assertEquals(2, db.getQueuedPhotos().size());
        db.deletePhoto(sending.getId());
        try {
            // Reading a deleted id throws IllegalArgumentException rather than returning null.
            db.getPhoto(sending.getId());
            fail("deleted");
        } catch (IllegalArgumentException expected) {
        }
        db.close();
    }

    @Test
    public void photoFileThumbAndExifRules() throws Exception {
        File dir = context.getExternalFilesDir(null);
        File inside = new File(dir, "123.jpg");
        Photo photo = new Photo(context, inside);
        // The thumb sits beside the photo, with .jpg replaced by .thumb.
        assertEquals(dir.getAbsolutePath() + "/123.thumb", photo.getThumbPath(inside.getAbsolutePath()));
        try {
            // Both a missing file and an empty file make getUploadIntent throw
            // PhotoNotUploadableException; only a real JPEG passes.
            photo.getUploadIntent(context);
            fail("no file");
        } catch (PhotoNotUploadableException expected) {
        }
        assertTrue(inside.createNewFile());
        try {
            photo.getUploadIntent(context);
            fail("empty file");
        } catch (PhotoNotUploadableException expected) {
        }
        CaptureAndUploadTest.writeJpeg(inside, 8, 8);
        assertTrue(photo.getUploadIntent(context).getBooleanExtra("showProgress", false));
        UploadMeta release = new UploadMeta();
        release.setType(UploadMeta.Type.modelRelease);
        // A model-release upload runs without a progress display, while a plain photo shows one.
        assertFalse(new Photo(context, release, inside).getUploadIntent(context).getBooleanExtra("showProgress", true));

        ExifInterface exif = new ExifInterface(inside.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Matrix rotate90 = new Matrix();
        rotate90.postRotate(90);
        // An EXIF orientation of rotate-90 yields a matrix that rotates by 90 degrees.
        assertEquals(rotate90, Photo.getOrientationMatrixForImage(inside));

        // A file outside the app's external files directory is refused and left in place, while
        // the photo inside it is deleted.
        File outside = File.createTempFile("elsewhere", ".jpg");
        assertFalse(new Photo(context, outside).deletePhotoFile());
        assertTrue(outside.exists());
        assertTrue(photo.deletePhotoFile());
        assertFalse(inside.exists());
    }

    @Test
    public void photoMetaSurvivesTheIntent() {
        PhotoMeta meta = new PhotoMeta("task", 1, "desc", "title", "9 EUR");
        meta.setTask("t3");
        JsonArray steps = new JsonArray();
        steps.add(new JsonPrimitive("price"));
        steps.add(new JsonPrimitive("modelrelease"));
        meta.setSendFlowSteps(steps);
        meta.setFileUri(Uri.parse("content://x/1.jpg"));
        meta.setFilePath("/data/1.jpg");
        meta.setMediaAction("android.media.action.VIDEO_CAPTURE");
        meta.setContest(true);
        // Every field set above must come back through the extras, compared through toString.
        PhotoMeta back = PhotoMeta.fromIntentExtras(new Intent().putExtras(meta.toIntentExtras()), context);
        assertEquals(meta.toString(), back.toString());
        // The video capture action makes the meta count as not an image.
        assertFalse(back.isImage());

        // An intent with no extras gives an empty step list and no file path.
        PhotoMeta scoop = PhotoMeta.fromIntentExtras(new Intent(), context);
        assertTrue(scoop.getSendFlowSteps().isEmpty());
        assertNull(scoop.getFilePath());
    }
}
