/*
 * Robolectric tests that take a photo through MainActivity, step through SendFlowActivity and
 * follow the queued photo through UploadService to the ScsServer from TestSupport.hostStart. setUp
 * logs in a fresh email, waits for the stored categories and installs a camera, so every test
 * starts from a logged-in activity that can take a picture. Helpers click the snap button and
 * write a JPEG where photoMeta points, read the photo table through PhotoDataSource, and run the
 * service the queue started. Upload tests keep one order: queue a row, call runUpload, then await
 * the row count or status.
 */
package com.velvatia.mobiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvatia.mobiapp.legacy.UploadService;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.sendflow.SendFlowActivity;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import okio.ByteString;

/** Camera, send flow and chunked upload, against the SCS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureAndUploadTest {
    /**
     * Server from hostStart; tests read its call names and per-email accounts.
     */
    private ScsServer server;
    /**
     * Logged-in activity that every test acts on, either directly or through its shadow.
     */
    private MainActivity a;
    /**
     * Fresh address for this test, used to look up the server account the upload landed in.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        email = TestSupport.newEmail();
        a = TestSupport.loggedIn(email);
        // Waits until CATEGORIES_KEY is stored under PREFS_SPACE, so no test races the background
        // write of the categories.
        TestSupport.await(() -> a.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.CATEGORIES_KEY));
        TestSupport.installCamera();
    }

    /**
     * Runs posted main-looper work, which send-flow clicks need before the next step's views
     * exist.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app's part: writes a real JPEG of the given size to the file. */
    static void writeJpeg(File file, int width, int height) throws Exception {
        // ARGB_8888 at the given size, so 160x120 gives 19200 pixels to fill.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeding with the width makes the noise repeatable for a given size, and noise keeps the
        // JPEG large enough to need several chunks.
        Random random = new Random(width);
        for (int y = 0; y < height; y++) {
            // Red is random, green follows x and blue follows y, each kept in 0..255.
            for (int x = 0; x < width; x++) bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), x % 256, y % 256));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Presses the camera button, lets the camera write a photo and answers RESULT_OK: the send-flow intent. */
    private Intent takePhotoWithCameraButton() throws Exception {
        // The snap button is the view of the fragment tagged SNAP_BUTTON_FRAGMENT; clicking it
        // fills a.photoMeta and starts the camera for a result.
        a.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT).getView().performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Writes where photoMeta points, playing the camera's part before the result arrives.
        writeJpeg(new File(a.photoMeta.getFilePath()), 160, 120);
        // The result carries no data, so MainActivity must find the photo through its stored path.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // MainActivity answers the camera result by starting the send flow for a result; that
        // intent is returned.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private List<Photo> all() {
        // A fresh PhotoDataSource each call, closed in finally, so each read sees rows written
        // since the last one.
        PhotoDataSource db = new PhotoDataSource(a);
        try {
            db.open();
            return db.getAllPhotos();
        } catch (java.sql.SQLException e) {
            // Wrapped as unchecked so the lambdas passed to TestSupport.await can call all().
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    private Photo onlyRow() {
        // Fails unless the table holds exactly one row, then reads the table a second time to
        // return it.
        assertEquals(1, all().size());
        return all().get(0);
    }

    private int rows() {
        return all().size();
    }

    @Test
    public void cameraButtonOpensSendFlowAndCancelDropsIt() throws Exception {
        com.velvatia.mobiapp.model.User.get(a).setEmailVerified(true);
        // The page asks for a contest photo for task c1 with no send-flow steps.
        TestSupport.bridge(a).sendPhoto("{\"uploadMeta\":{\"type\":\"task\",\"task\":\"c1\",\"contest\":true},\"sendFlowSteps\":[]}");
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Cancelling the camera must clear photoMeta.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(a.photoMeta);
        // Drains every started-for-result intent; none may name a component, so no
        // SendFlowActivity was opened.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            assertNull("no send flow after cancel", r.intent.getComponent());
        }

        // A later camera-button photo is a scoop with an empty step string and a file that has
        // content.
        Intent send = takePhotoWithCameraButton();
        assertEquals(SendFlowActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("scoop", send.getStringExtra("type"));
        assertTrue(new File(send.getStringExtra("filePath")).length() > 0);
        assertEquals("", send.getStringExtra("sendFlowSteps"));
        // The URL is taken before the send result, so any contest callback left over from the
        // cancel would change it.
        String page = TestSupport.lastUrl(a);
        shadowOf(a).receiveResult(send, Activity.RESULT_OK, null);
        assertEquals("the scoop is not reported as the cancelled contest", page, TestSupport.lastUrl(a));
    }

    @Test
    public void contestSendIsReportedToThePage() throws Exception {
        com.velvatia.mobiapp.model.User.get(a).setEmailVerified(true);
        TestSupport.bridge(a).sendPhoto("{\"uploadMeta\":{\"type\":\"task\",\"task\":\"c1\",\"contest\":true},\"sendFlowSteps\":[]}");
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // A small 32x32 JPEG is enough here; only the callback matters.
        writeJpeg(new File(a.photoMeta.getFilePath()), 32, 32);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent send = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(send, Activity.RESULT_OK, null);
        // A finished contest send calls the page's onSentContestPhoto with an empty object,
        // guarded by an 'in callbacks' check.
        assertEquals("javascript:if ('onSentContestPhoto' in callbacks) { callbacks.onSentContestPhoto({}); }", TestSupport.lastUrl(a));
    }

    @Test
    public void priceStepWithoutStoredRatings() throws Exception {
        // With no stored ratings, a send flow whose only step is price must still finish and store
        // one row.
        a.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).edit().remove(AsyncTasks.RATINGS_KEY).commit();
        Intent send = takePhotoWithCameraButton();
        send.putExtra("sendFlowSteps", "price");
        SendFlowActivity s = Robolectric.buildActivity(SendFlowActivity.class, send).setup().get();
        s.findViewById(R.id.sendFlowSendButton).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, rows());
    }

    @Test
    public void cameraResultAfterTheActivityWasRecreated() throws Exception {
        // A second activity built by the test, so it can be recreated between the camera start and
        // its result.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT).getView().performClick();
        writeJpeg(new File(c.get().photoMeta.getFilePath()), 16, 16);
        // Recreating destroys the instance that started the camera.
        c.recreate();
        // The result is handed straight to the new instance; the send intent's file must still
        // exist, so the photo path survives recreation.
        c.get().onActivityResult(CameraLauncherActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        Intent send = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(SendFlowActivity.class.getName(), send.getComponent().getClassName());
        assertTrue(new File(send.getStringExtra("filePath")).exists());
    }

    @Test
    public void defaultStepsQueueThePhotoAndBackSteps() throws Exception {
        SendFlowActivity s = Robolectric.buildActivity(SendFlowActivity.class, takePhotoWithCameraButton()).setup().get();
        ((EditText) s.findViewById(R.id.editText)).setText("Harbour at dawn");
        // Default steps: the first click leaves the description step for the price step.
        s.findViewById(R.id.sendFlowSendButton).performClick();
        idle();
        SeekBar slider = s.findViewById(R.id.priceSlider);
        // Price slider starts at progress 2, shown as 30 EUR.
        assertEquals(2, slider.getProgress());
        assertEquals("30 EUR", ((TextView) s.findViewById(R.id.ratingPrice)).getText().toString());
        slider.setProgress(3);
        s.findViewById(R.id.sendFlowSendButton).performClick();
        idle();
        // After the price step the Send button stays disabled until a category is picked.
        assertFalse(s.findViewById(R.id.sendFlowSendButton).isEnabled());
        // Back returns to the price step; the following click moves forward again.
        s.onBackPressed();
        idle();
        assertNotNull(s.findViewById(R.id.priceSlider));
        s.findViewById(R.id.sendFlowSendButton).performClick();
        idle();

        ListView list = s.findViewById(android.R.id.list);
        // Picking list position 1 enables the button, now labelled sendwizard_send, and gives
        // categories [2] in the stored meta.
        list.performItemClick(null, 1, 1);
        assertTrue(s.findViewById(R.id.sendFlowSendButton).isEnabled());
        assertEquals(s.getString(R.string.sendwizard_send), ((TextView) s.findViewById(R.id.sendFlowSendButton)).getText().toString());
        s.findViewById(R.id.sendFlowSendButton).performClick();
        assertTrue(s.isFinishing());
        // Sending finishes the activity, shows upload_queued and leaves one row.
        assertEquals(s.getString(R.string.upload_queued), ShadowToast.getTextOfLatestToast());
        String meta = onlyRow().serializeMeta();
        // The stored rating is one above slider progress: progress 3 gives rating 4.
        assertTrue(meta, meta.contains("\"description\":\"Harbour at dawn\"") && meta.contains("\"rating\":\"4\"")
                && meta.contains("\"categories\":[2]") && meta.contains("\"type\":\"scoop\""));
    }

    @Test
    public void taskStepsAndMissingPhoto() throws Exception {
        File file = new File(a.getExternalFilesDir(null), "task.jpg");
        writeJpeg(file, 32, 32);
        // A task photo built by hand, with priceStr 5 EUR given in the constructor.
        PhotoMeta meta = new PhotoMeta("task", 2, "D", "T", "5 EUR");
        meta.setTask("t7");
        meta.setSendFlowSteps("price");
        meta.setFilePath(file.getAbsolutePath());
        meta.setFileUri(android.net.Uri.fromFile(file));
        // The meta reaches the send flow through its intent extras, as the camera path would send
        // it.
        SendFlowActivity s = Robolectric.buildActivity(SendFlowActivity.class, new Intent().putExtras(meta.toIntentExtras())).setup().get();
        // With only the price step and a task, the button already reads Send.
        assertEquals(s.getString(R.string.sendwizard_send), ((TextView) s.findViewById(R.id.sendFlowSendButton)).getText().toString());
        s.findViewById(R.id.sendFlowSendButton).performClick();
        String stored = onlyRow().serializeMeta();
        // The unchanged slider (progress 2) stores rating 3, and the task id and priceStr are
        // kept.
        assertTrue(stored, stored.contains("\"task\":\"t7\"") && stored.contains("\"priceStr\":\"5 EUR\"") && stored.contains("\"rating\":\"3\""));

        // An intent with no photo must finish the activity at once with result code -9 and show no
        // step.
        SendFlowActivity none = Robolectric.buildActivity(SendFlowActivity.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(-9, shadowOf(none).getResultCode());
        assertNull("no step is shown without a photo", none.getSupportFragmentManager().findFragmentById(R.id.sendFlowFrame));
    }

    /** Runs the service that UploadQueue started, as Android would. */
    private void runUpload() {
        // UploadQueue starts the service, and Robolectric only records that start; this takes the
        // recorded intent.
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), intent.getComponent().getClassName());
        // Builds the service from that intent and delivers one start command, as the system would.
        Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    private List<String> chunkCalls() {
        // Keeps only the server's chunk calls, which start with chunk/.
        return server.calls().stream().filter(c -> c.startsWith("chunk/")).collect(Collectors.toList());
    }

    @Test
    public void queuedPhotoReachesServerInCheckedChunks() throws Exception {
        SendFlowActivity s = Robolectric.buildActivity(SendFlowActivity.class, takePhotoWithCameraButton()).setup().get();
        // Two clicks pass the description and price steps with their defaults.
        s.findViewById(R.id.sendFlowSendButton).performClick();
        s.findViewById(R.id.sendFlowSendButton).performClick();
        idle();
        ((ListView) s.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        s.findViewById(R.id.sendFlowSendButton).performClick();
        File file = new File(onlyRow().getAbsolutePath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The 160x120 noise JPEG must exceed 16384 bytes, so four quarters each meet the 4096
        // minimum.
        assertTrue("several chunks", bytes.length > 4 * 4096);
        runUpload();
        TestSupport.await(() -> rows() == 0);
        assertEquals(a.getString(R.string.upload_completed), ShadowToast.getTextOfLatestToast());
        // Completion shows upload_completed and posts notification 4999.
        assertNotNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(4999));
        ScsServer.Account account = server.account(email);
        assertEquals(bytes.length, account.photos.get(0).get("size").getAsLong());
        // The server must hold the exact file: same size and a SHA-1 hex in uploadedHashes.
        assertTrue(account.uploadedHashes.contains(ByteString.of(bytes).sha1().hex()));

        // chunks of a quarter of the file, at least the server's minimum
        long chunk = Math.max(bytes.length / 4, 4096);
        List<String> chunks = chunkCalls();
        // Ceiling division: 20003 bytes gives chunk 5000 and five calls, the last carrying 3
        // bytes.
        assertEquals((bytes.length + chunk - 1) / chunk, chunks.size());
        // The first call's path holds a hex value, offset 0, the first chunk's length and a
        // number.
        assertTrue(chunks.get(0), chunks.get(0).matches("chunk/binary/[0-9a-f]+/0/" + Math.min(chunk, bytes.length) + "/\\d+"));
    }

    private Photo queue(byte[] content) throws Exception {
        // A nanoTime name keeps each queued file apart in the external files dir.
        File file = new File(a.getExternalFilesDir(null), System.nanoTime() + ".jpg");
        Files.write(file.toPath(), content);
        Photo photo = new Photo(a, file);
        photo.setMediaType("photo");
        // Adding to the queue starts the upload service that runUpload then runs.
        UploadQueue.get(a).addPhoto(photo);
        return photo;
    }

    @Test
    public void failedUploadIsMarkedAndRepeatIsDropped() throws Exception {
        byte[] content = new byte[5000];
        new Random(1).nextBytes(content);
        // First upload of these 5000 random bytes completes and empties the table.
        queue(content);
        runUpload();
        TestSupport.await(() -> rows() == 0);

        queue(content);
        runUpload();
        TestSupport.await(() -> rows() == 0);
        // The same bytes again are dropped with already_uploaded, and the account still holds one
        // photo.
        assertEquals(a.getString(R.string.already_uploaded), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.account(email).photos.size());

        // New bytes, so this upload is not a repeat.
        new Random(2).nextBytes(content);
        queue(content);
        // Call count before the run, so the wait below can see a new chunkedStart.
        int started = Collections.frequency(server.calls(), "chunkedStart");
        runUpload();
        // the transfer has started (its answer waits on the main looper); the session then ends
        okhttp3.Dispatcher calls = TestSupport.apiCalls();
        // Polls for at most ten seconds so a stalled transfer cannot hang the test.
        long end = System.currentTimeMillis() + 10000;
        while ((Collections.frequency(server.calls(), "chunkedStart") == started || calls.runningCallsCount() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Clearing the account's tokens makes the session end mid-transfer; the row must end
        // failed with upload_failed.
        server.account(email).tokens.clear();
        TestSupport.await(() -> "failed".equals(onlyRow().getStatus()));
        assertEquals(a.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmRetriesQueueAndStaleRowsAreResentOrDropped() throws Exception {
        // Building MainActivity schedules the repeating queue alarm; the one with a 15-minute
        // interval is picked.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream()
                .filter(al -> al.getIntervalMs() == 15 * 60 * 1000).findFirst().get();
        File file = new File(a.getExternalFilesDir(null), "queued.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        PhotoDataSource db = new PhotoDataSource(a);
        db.open();
        db.createPhoto(new Photo(a, file));
        db.close();
        // Firing the alarm's PendingIntent must start the upload service for the queued file.
        alarm.operation.send();
        idle();
        assertEquals(file.getAbsolutePath(), shadowOf(a.getApplication()).getNextStartedService().getStringExtra("filePath"));

        db.open();
        db.deleteAllPhotos();
        long hour = 3600 * 1000;
        // Rows in status sending aged 10 minutes, 2 hours and 8 days.
        for (long age : new long[] {10 * 60 * 1000, 2 * hour, 8 * 24 * hour}) {
            Photo photo = new Photo(a, new UploadMeta(), file.getAbsolutePath(), "sending");
            photo.setCreated(System.currentTimeMillis() - age);
            db.createPhoto(photo);
        }
        db.close();
        UploadQueue.get(a).uploadItemsInQueue();
        // Afterwards two rows remain and exactly one service start is recorded.
        assertEquals(2, rows());
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        assertNull("only the row over an hour old is resent", shadowOf(a.getApplication()).getNextStartedService());

        db.open();
        db.deleteAllPhotos();
        db.close();
        // With the table empty, running the queue deletes the leftover file.
        UploadQueue.get(a).uploadItemsInQueue();
        assertFalse(file.exists());
    }
}
