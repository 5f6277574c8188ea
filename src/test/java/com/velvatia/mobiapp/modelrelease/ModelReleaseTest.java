/*
 * Drives the model-release step of the send flow under Robolectric. A SendFlowActivity is built
 * from a PhotoMeta whose steps begin with "modelrelease", and the ModelReleaseActivity intent it
 * starts for result is launched. The tests then play face taps, dialog answers, form input and
 * signature strokes on that activity. setUp logs a user in against the in-process ScsServer.
 * Outcomes are checked in three places: the activity's result intent, that account's records on
 * the server, and the local photo database. Every UI action is followed by idling the main looper,
 * so posted dialogs and view changes exist before the next lookup.
 */
package com.velvatia.mobiapp.modelrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velvatia.mobiapp.MainActivity;
import com.velvatia.mobiapp.PhotoDataSource;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.TestSupport;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.sendflow.SendFlowActivity;
import com.velvatia.mobiapp.view.FaceSelector;
import com.velvatia.mobiapp.view.SignatureView;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The model-release step of the send flow, against the SCS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModelReleaseTest {
    /**
     * All three fields are set again before each test. ScsServer instances come only from
     * ScsServer.start, which keeps one per process, so accounts from earlier tests remain and each
     * test reads its own account by email.
     */
    private ScsServer server;
    private MainActivity main;
    private String email;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        email = TestSupport.newEmail();
        main = TestSupport.loggedIn(email);
    }

    /**
     * Runs every task queued on the main looper, so dialogs and views posted by the previous
     * action exist before the next lookup or click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A send flow whose first step is the model release: the intent it starts, and the flow. */
    private SendFlowActivity sendFlow(String steps) throws Exception {
        // A real 400x300 JPEG is written to the app's external files dir, because the meta's file
        // path and URI are set to point at it.
        File file = new File(main.getExternalFilesDir(null), "face.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The steps string is a list such as "modelrelease,description"; toIntentExtras carries it
        // and the file into the flow's start intent.
        PhotoMeta meta = PhotoMeta.Scoop(main);
        meta.setSendFlowSteps(steps);
        meta.setFilePath(file.getAbsolutePath());
        meta.setFileUri(android.net.Uri.fromFile(file));
        // setup() runs create, start and resume, during which the flow starts its first step for
        // result; releaseActivity reads that intent.
        return Robolectric.buildActivity(SendFlowActivity.class, new Intent().putExtras(meta.toIntentExtras())).setup().get();
    }

    private ModelReleaseActivity releaseActivity(SendFlowActivity flow) {
        // Takes the next intent the flow started for result, then checks its class name, so a flow
        // that opened some other step fails here.
        Intent intent = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals(ModelReleaseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ModelReleaseActivity.class, intent).setup().get();
    }

    /** What a tap on the photo does in FaceSelector: a manual placeholder there, then the add-face question. */
    private static FacePlaceholder markFace(ModelReleaseActivity mr, float x, float y, float radius) {
        FacePlaceholder face = new FacePlaceholder(false);
        face.setResources(mr.getResources());
        face.setFaceCircleParameters(x, y, radius);
        // The face joins the activity's face list before the confirmation is asked. The dialog
        // exists only after idle(), and callers answer it through answer().
        mr.getFaces().add(face);
        mr.onFaceAddConfirmation(face);
        idle();
        return face;
    }

    /**
     * Clicks a button, BUTTON_POSITIVE or BUTTON_NEGATIVE, on the most recently shown dialog; the
     * cast needs that dialog to be an androidx AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void draw(SignatureView view) {
        long t = SystemClock.uptimeMillis();
        // One down-move-up stroke, 10 ms apart, from (2,2) through (30,20) to (40,25); the
        // arguments are downTime, eventTime, action, x, y and metaState.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 25, 0));
    }

    @Test
    public void releaseFlowReturnsIssuedReleaseToThePhoto() throws Exception {
        // A second step follows the release, so the end of the test can check that the flow moved
        // on and shows R.id.editText.
        SendFlowActivity flow = sendFlow("modelrelease,description");
        ModelReleaseActivity mr = releaseActivity(flow);
        // Marks a face at (200,100) with radius 40 on the 400x300 photo. TestSupport.await polls
        // until the manual-name form exists, since reaching it takes work that idle() alone does
        // not wait for.
        markFace(mr, 200, 100, 40);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> mr.findViewById(R.id.mrManualName) != null);
        mr.onBackPressed(); // left without confirming, then the face is tapped again
        idle();
        // The placeholder is read back from the FaceSelector view at index 0, so the test retaps
        // the face the selector holds.
        mr.onFaceAddConfirmation(((FaceSelector) mr.findViewById(R.id.mrPhoto)).getFacePlaceholder(0));
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> mr.findViewById(R.id.mrManualName) != null);

        ((EditText) mr.findViewById(R.id.mrManualName)).setText("Model Person");
        ((EditText) mr.findViewById(R.id.mrManualIdNumber)).setText("ID-123");
        // Continue, then agree, leads to the signature pad; the ID number typed above reaches the
        // server under "address", as checked below.
        mr.findViewById(R.id.mrManualContinueButton).performClick();
        idle();
        mr.findViewById(R.id.MRagreeButton).performClick();
        idle();
        // With no stroke drawn yet, the signature's continue button must be disabled.
        assertFalse(mr.findViewById(R.id.sigContinueButton).isEnabled());
        draw(mr.findViewById(R.id.sigView));
        mr.findViewById(R.id.sigContinueButton).performClick();
        idle();
        // The negative answer ("Add more", per the assertion message) returns to the face selector
        // instead of finishing; the one released face must still allow proceeding.
        answer(DialogInterface.BUTTON_NEGATIVE);
        View proceed = mr.findViewById(R.id.mrFaceSelectorContinueButton);
        assertTrue("after Add more, every face is still released", proceed.getVisibility() == View.VISIBLE && proceed.isEnabled());
        proceed.performClick();
        idle();
        // Confirming the proceed dialog finishes the activity with RESULT_OK.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(mr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mr).getResultCode());
        // "modelReleases" holds one bundle per release, keyed by index as a string, so the single
        // release here is "0".
        assertEquals(1, shadowOf(mr).getResultIntent().getBundleExtra("modelReleases").size());
        Bundle release = shadowOf(mr).getResultIntent().getBundleExtra("modelReleases").getBundle("0");
        String id = release.getString("modelReleaseId");
        // The manual form may reach the server after the activity finishes;
        // uploadManualModelRelease sets "name" and "address" on the record, so the test waits for
        // "name".
        TestSupport.await(() -> server.account(email).modelReleases.get(id).has("name"));
        assertEquals("ID-123", server.account(email).modelReleases.get(id).get("address").getAsString());

        PhotoDataSource db = new PhotoDataSource(mr);
        db.open();
        String signature = db.getAllPhotos().get(0).serializeMeta();
        db.close();
        // The stored photo's serialized meta must name the release type "signature" and contain
        // the server's release id.
        assertTrue(signature, signature.contains("\"modelReleaseType\":\"signature\"") && signature.contains(id));

        // Delivers the release result to the flow as onActivityResult would; the flow then shows
        // its next step and its photo meta gains the modelReleaseId.
        shadowOf(flow).receiveResult(new Intent(flow, ModelReleaseActivity.class), Activity.RESULT_OK, shadowOf(mr).getResultIntent());
        idle();
        assertNotNull(flow.findViewById(R.id.editText));
        assertTrue(flow.photo.serializeMeta().contains("\"modelReleaseId\":\"" + id + "\""));
    }

    @Test
    public void backAsksBeforeCancellingAndCancelEndsTheSendFlow() throws Exception {
        SendFlowActivity flow = sendFlow("modelrelease");
        ModelReleaseActivity mr = releaseActivity(flow);
        // The first back press opens a question, and its positive answer keeps the activity open;
        // after the second back press, the negative answer cancels with RESULT_CANCELED.
        mr.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mr.isFinishing());
        mr.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mr.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mr).getResultCode());
        // A cancelled release must end the whole send flow.
        shadowOf(flow).receiveResult(new Intent(flow, ModelReleaseActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(flow.isFinishing());
    }

    @Test
    public void refusedReleaseIdEndsTheActivity() throws Exception {
        ModelReleaseActivity mr = releaseActivity(sendFlow("modelrelease"));
        // Removing every token the server issued to the account makes ScsServer.authenticate
        // reject token-only authentication with AUTHENTICATION_FAILED. The activity must then
        // finish by itself after the face is confirmed.
        server.account(email).tokens.clear();
        markFace(mr, 100, 100, 40);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(mr::isFinishing);
    }
}
