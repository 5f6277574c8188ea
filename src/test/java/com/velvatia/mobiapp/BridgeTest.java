/*
 * Calls NativeBridge methods as the web app does, for a user logged in before each test. Each test
 * checks what the calls leave behind: the web view's URL, reload count and colour, preferences,
 * dialogs, started activities and services, the photo database, and the server's calls and mails.
 * bridge, web and lastUrl are TestSupport helpers for the activity's Bridge, web view and last
 * loaded URL. idle runs posted main-looper work before its results are checked.
 */
package com.velvatia.mobiapp;

import static com.velvatia.mobiapp.TestSupport.bridge;
import static com.velvatia.mobiapp.TestSupport.lastUrl;
import static com.velvatia.mobiapp.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.User;
import com.velvatia.mobiapp.sendflow.SendFlowActivity;
import com.velvatia.stubs.scs.ScsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** The Bridge methods, called as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ScsServer server;
    private MainActivity a;
    private NativeBridge bridge;
    private String email;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        email = TestSupport.newEmail();
        a = TestSupport.loggedIn(email);
        bridge = bridge(a);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void navigationCalls() throws Exception {
        // A 4x4 PNG is put on the server at the title-logo path, so the logo fetch started by
        // navigate finds an image.
        Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putImage("logos/t42.png", png.toByteArray());
        String node = a.getString(R.string.node_server_url) + "#";

        // Loads the node URL with the path after #, stores 42 from /task/42 as current_task_id and
        // fetches the titleLogo.
        bridge.navigate("{\"path\":\"/task/42\",\"titleLogo\":\"logos/t42.png\"}", null);
        assertEquals(node + "/task/42", lastUrl(a));
        assertEquals("42", a.getSharedPreferences("com.velvatia.notification", 0).getString("current_task_id", null));
        // the title logo is fetched, then the task page is loaded again
        TestSupport.settle();
        assertTrue(server.calls().contains("logos/t42.png"));
        assertEquals(node + "/task/42", lastUrl(a));

        bridge.navigateMobipath("/profile", null);
        String language = Locale.getDefault().getLanguage();
        // The default language is added first, then the country: with an en_US locale, /profile
        // becomes mobile_url followed by /profile/en/US.
        assertEquals(a.getString(R.string.mobile_url) + "/profile/" + language + "/" + Locale.getDefault().getCountry(), lastUrl(a));

        bridge.openInMainView("{\"path\":\"/feed\"}");
        assertEquals(node + "/feed", lastUrl(a));

        bridge.setTitle("Contest");
        idle();
        // The title is shown upper-cased, so Contest appears as CONTEST.
        assertEquals("CONTEST", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());

        // Both rgb(r, g, b) and hex strings are accepted; an unparsable string keeps the previous
        // colour, here #336699.
        bridge.setBackgroundColor("rgb(10, 20, 30)");
        assertEquals(Color.rgb(10, 20, 30), shadowOf(web(a)).getBackgroundColor());
        bridge.setBackgroundColor("#336699");
        assertEquals(Color.parseColor("#336699"), shadowOf(web(a)).getBackgroundColor());
        bridge.setBackgroundColor("not a colour");
        assertEquals(Color.parseColor("#336699"), shadowOf(web(a)).getBackgroundColor());

        bridge.fullScreen("{\"fullScreen\":true}");
        idle();
        assertFalse(a.getSupportActionBar().isShowing());
        bridge.fullScreen("{\"fullScreen\":false}");
        idle();
        assertTrue(a.getSupportActionBar().isShowing());

        bridge.play("{\"url\":\"http://127.0.0.1/v.mp4\"}");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        bridge.shareURL("{\"url\":\"http://127.0.0.1/p/1\"}");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://127.0.0.1/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cashoutPostsTheSession() {
        bridge.navigateMobipath("/cashout", null);
        idle();
        // the web view is told to post the session to go/cashout, not to load a page
        assertFalse(String.valueOf(shadowOf(web(a)).getLastLoadedUrl()).contains("cashout"));
        User.destroy(a);
        bridge.navigateMobipath("/cashout", null);
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void settingsAndSession() throws Exception {
        assertFalse(new JSONObject(bridge.getLocalSettings()).getBoolean("publishName"));
        bridge.saveLocalSettings("{\"publishName\":true}");
        assertTrue(new JSONObject(bridge.getLocalSettings()).getBoolean("publishName"));

        assertEquals(User.get(a).getAccessToken(), bridge.getXAuth());
        bridge.saveApiToken("new-token");
        assertEquals("new-token", bridge.getXAuth());
        assertTrue(a.getSharedPreferences("com.velvatia.user", 0).getString("com.velvatia.user.USER", "").contains("new-token"));

        JSONObject info = new JSONObject(bridge.deviceInfo());
        assertEquals("android", info.getString("type"));
        assertEquals(a.getSupportActionBar().getHeight(), info.getInt("actionBarHeight"));

        bridge.copyToClipboard("{\"text\":\"copied\"}");
        assertEquals("copied", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        bridge.recordEvent("{\"action\":\"tapped\",\"value\":3}");
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("action=tapped")));

        bridge.getCurrentPosition();
        TestSupport.await(() -> ShadowLog.getLogsForTag("NativeBridge").stream().anyMatch(l -> l.msg.contains("Failed getting fused location")));
    }

    @Test
    public void unauthorizedDialogLogsInAgain() {
        bridge.errorHandler(401);
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(User.get(a));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT));
        assertEquals(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
    }

    /**
     * Writes a 4-byte file with a unique nanoTime name, stores it as a photo of media type photo,
     * and returns the last row read back, so the returned Photo carries the id used by the Bridge
     * calls.
     */
    private Photo queuedPhoto() throws Exception {
        File file = new File(a.getExternalFilesDir(null), "q" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        Photo photo = new Photo(a, file);
        photo.setMediaType("photo");
        PhotoDataSource db = new PhotoDataSource(a);
        db.open();
        db.createPhoto(photo);
        Photo stored = db.getAllPhotos().get(db.getAllPhotos().size() - 1);
        db.close();
        return stored;
    }

    @Test
    public void actionSheetButtonsCancelAndRemoveUnsent() throws Exception {
        bridge.actionSheet("{\"title\":\"Pick\",\"buttons\":\"[{\\\"title\\\":\\\"One\\\",\\\"callbackIndex\\\":0},{\\\"title\\\":\\\"Two\\\"}]\","
                + "\"cancelButton\":{\"title\":\"Cancel\"}}");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick", shadowOf(sheet).getTitle().toString());
        assertEquals("Cancel", sheet.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shadowOf(sheet).clickOnItem(0);
        assertEquals("javascript:callbacks.actionSheet[0]();", lastUrl(a));

        Photo photo = queuedPhoto();
        // Pressing removeUnsent with the photo's id deletes its file and row and reloads the web
        // view once.
        bridge.actionSheet("{\"destructiveButton\":{\"title\":\"Remove\",\"nativeAction\":\"removeUnsent\",\"nativeId\":" + photo.getId() + "}}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(photo.getAbsolutePath()).exists());
        assertEquals("[]", bridge.getUnsentPhotosSync());
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());

        bridge.actionSheet("{\"destructiveButton\":{\"title\":\"Log out\",\"nativeAction\":\"logout\"}}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(User.get(a));
    }

    @Test
    public void unsentPhotosListedAndSent() throws Exception {
        Photo photo = queuedPhoto();
        JSONArray unsent = new JSONArray(bridge.getUnsentPhotosSync());
        assertEquals(1, unsent.length());
        assertEquals(photo.getId(), unsent.getJSONObject(0).getLong("guid"));
        assertEquals("queued", unsent.getJSONObject(0).getString("status"));
        assertEquals("localimage" + photo.getAbsolutePath(), unsent.getJSONObject(0).getString("url"));

        // The argument indexes the unsent list, so 0 is the only queued photo; the upload service
        // gets its path and the entry turns to sending.
        bridge.sendUnsent(0);
        Intent upload = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(photo.getAbsolutePath(), upload.getStringExtra("filePath"));
        assertEquals("sending", new JSONArray(bridge.getUnsentPhotosSync()).getJSONObject(0).getString("status"));
    }

    @Test
    public void joinUnquotedKeepsSlashesAndBackslashes() throws Exception {
        assertEquals("http://x/y,a\\b,it's", com.velvatia.util.JSONUtils.joinUnquoted(new JSONArray("[\"http://x/y\",\"a\\\\b\",\"\\\"it's\\\"\"]")));
    }

    @Test
    public void sendPhotoAsksForVerificationThenOpensCamera() throws Exception {
        String task = "{\"uploadMeta\":{\"type\":\"task\",\"task\":\"m5\",\"subtask\":\"s9\",\"title\":\"T\",\"subtitle\":\"D\",\"reward\":\"5\"},"
                + "\"acceptedMediaType\":\"photo\",\"sendFlowSteps\":[\"description\"]}";
        bridge.sendPhoto(task);
        idle();
        androidx.appcompat.app.AlertDialog verify = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("emailNotVerified"));
        verify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> server.account(email).mails.contains("verification"));

        User.get(a).setEmailVerified(true);
        TestSupport.installCamera();
        bridge.sendPhoto("{\"sendFlowSteps\":[]}");
        assertNull(a.photoMeta);
        bridge.sendPhoto("{\"uploadMeta\":{}}");
        assertFalse(a.photoMeta.isTask());
        bridge.sendPhoto(task);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(a.photoMeta.getFileUri(), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(new File(a.photoMeta.getFilePath()).exists());
        assertTrue(a.photoMeta.isTask());

        // A 32x32 JPEG is written at the capture path before the camera result is delivered, which
        // starts SendFlowActivity; its send button stores the photo.
        CaptureAndUploadTest.writeJpeg(new File(a.photoMeta.getFilePath()), 32, 32);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        SendFlowActivity flow = Robolectric.buildActivity(SendFlowActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        flow.findViewById(R.id.sendFlowSendButton).performClick();
        PhotoDataSource db = new PhotoDataSource(a);
        db.open();
        String stored = db.getAllPhotos().get(0).serializeMeta();
        db.close();
        assertTrue("a mission keeps its subtask: " + stored, stored.contains("\"task\":\"m5\"") && stored.contains("\"subtask\":\"s9\"")
                && !stored.contains("priceStr"));
    }
}
