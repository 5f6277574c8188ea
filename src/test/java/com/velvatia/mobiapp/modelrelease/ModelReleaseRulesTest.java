/*
 * Covers the model-release screen and its views. It checks where a face circle's corners land as
 * fractions of the photo, how face thumbs are cropped, how FaceSelector counts faces and releases,
 * FacePlaceholder's drawing and bundle round trip, and SignatureView's touch handling. Activity
 * tests start ModelReleaseActivity on a 400 by 300 JPEG written to the files directory. Faces come
 * from face(), which gives them the resources they need for drawing.
 */
package com.velvatia.mobiapp.modelrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvatia.mobiapp.AlreadyHaveThisFaceException;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.TestSupport;
import com.velvatia.mobiapp.view.FaceSelector;
import com.velvatia.mobiapp.view.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the model-release flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class ModelReleaseRulesTest {

    /**
     * Marks the placeholder as not detected; x and y are the circle's centre in photo pixels, as
     * the corner arithmetic below relies on.
     */
    private static FacePlaceholder face(float x, float y, float radius) {
        FacePlaceholder face = new FacePlaceholder(false);
        face.setResources(RuntimeEnvironment.getApplication().getResources());
        face.setFaceCircleParameters(x, y, radius);
        return face;
    }

    private ModelReleaseActivity releaseActivity() throws Exception {
        // ModelReleaseActivity reads the photo path from the "absolutePath" extra.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Robolectric.buildActivity(ModelReleaseActivity.class,
                new Intent().putExtra("absolutePath", file.getAbsolutePath())).setup().get();
    }

    @Test
    public void faceCornersAreFractionsClampedToThePhoto() throws Exception {
        TestSupport.hostStart();
        TestSupport.loggedIn(TestSupport.newEmail());
        ModelReleaseActivity mr = releaseActivity();
        Bitmap photo = ((FaceSelector) mr.findViewById(R.id.mrPhoto)).getPhoto();
        // A circle centred at (10, 10) with radius 40 spans -30 to 50, so its left and top are
        // clamped to 0 and its right is 50 divided by the photo's width.
        FacePlaceholder edge = face(10, 10, 40);
        mr.getFaces().add(edge);
        mr.onFaceAdded(edge, true);
        // Waits until the view for naming the model by hand has been shown after the face was
        // added.
        TestSupport.await(() -> mr.findViewById(R.id.mrManualName) != null);
        mr.onAllFacesReleased();
        // Each release is a bundle, keyed by its index, inside "modelReleases".
        Bundle release = shadowOf(mr).getResultIntent().getBundleExtra("modelReleases").getBundle("0");
        assertEquals(0f, release.getFloat("faceLeft"), 0);
        assertEquals(0f, release.getFloat("faceTop"), 0);
        assertEquals(50f / photo.getWidth(), release.getFloat("faceRight"), 1e-6);
        // The bottom must fall strictly inside the photo, between 0 and 1.
        assertTrue(release.getFloat("faceBottom") > 0 && release.getFloat("faceBottom") < 1);
        assertEquals(Activity.RESULT_OK, shadowOf(mr).getResultCode());
    }

    @Test
    public void faceThumbIsCroppedInsideThePhoto() throws Exception {
        ModelReleaseActivity mr = releaseActivity();
        MRRecognitionFragment recognition = (MRRecognitionFragment) mr.getSupportFragmentManager().findFragmentById(R.id.mrContainer);
        // A face at the top-left corner keeps its full 80 px diameter in the thumb.
        recognition.addFace(face(0, 0, 40), false);
        Bitmap photo = ((FaceSelector) mr.findViewById(R.id.mrPhoto)).getPhoto();
        int w = photo.getWidth();
        int h = photo.getHeight();
        // This circle reaches 30 px past the right and bottom edges, so the crop runs from w - 50
        // to the edge: 50 wide, and 51 high with the extra row from the selector's offset.
        recognition.addFace(face(w - 10, h - 10, 40), false);
        Bitmap corner = recognition.cropFaceThumb(0);
        assertEquals(80, corner.getWidth());
        // the face reaches past the right and bottom edges: the crop ends there (the top is moved
        // up by the selector's 1 px offset)
        Bitmap edge = recognition.cropFaceThumb(1);
        assertEquals(50, edge.getWidth());
        assertEquals(51, edge.getHeight());
    }

    @Test
    public void selectorAddsOnceAndTellsWhenAllAreReleased() throws Exception {
        FaceSelector selector = new FaceSelector(RuntimeEnvironment.getApplication(), null);
        // With no faces, all of them count as released.
        assertTrue(selector.allModelsReleased());
        FacePlaceholder first = face(50, 50, 30);
        // addFace answers the face count after adding.
        assertEquals(1, selector.addFace(first, false));
        assertEquals(2, selector.addFace(face(150, 50, 30), false));
        try {
            // Adding the same placeholder again throws AlreadyHaveThisFaceException, and the count
            // stays at two.
            selector.addFace(first, false);
            fail("same face twice");
        } catch (AlreadyHaveThisFaceException expected) {
        }
        assertEquals(0, selector.getFaceIndex(first));
        // allModelsReleased turns true only once setImageOk has been called for every index.
        selector.setImageOk(0);
        assertFalse(selector.allModelsReleased());
        selector.setImageOk(1);
        assertTrue(selector.allModelsReleased());
    }

    @Test
    public void placeholderFromAPositionHasItsButtons() {
        FacePlaceholder placed = new FacePlaceholder(new PointF(50, 50), true);
        placed.setResources(RuntimeEnvironment.getApplication().getResources());
        // A placeholder made from a position with its buttons must draw without throwing.
        placed.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void placeholderSurvivesItsBundle() {
        FacePlaceholder original = new FacePlaceholder(true);
        original.setFaceCircleParameters(12.5f, 40f, 33f);
        // The bundle carries the circle and the detected flag, and a different radius alone makes
        // the parameters unequal.
        FacePlaceholder copy = FacePlaceholder.create(original.toBundle());
        assertTrue(copy.hasEqualParameters(original));
        assertTrue(copy.wasDetected());
        assertFalse(copy.hasEqualParameters(face(12.5f, 40f, 34f)));
    }

    @Test
    public void signatureTouchClearAndBitmap() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SignatureView view = new SignatureView(host, null);
        View hint = new View(host);
        boolean[] touched = {false};
        view.setSignatureInteractionListener(() -> touched[0] = true);
        view.setViewToHide(hint);
        host.setContentView(view);
        // Laying the view out at 100 by 100 sets the size that the signature bitmap takes.
        view.layout(0, 0, 100, 100);
        long t = SystemClock.uptimeMillis();
        // A down event followed by a move calls the interaction listener and hides the hint view.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 90, 50, 0));
        assertTrue(touched[0]);
        assertEquals(View.GONE, hint.getVisibility());
        Bitmap signed = view.getBitmap();
        assertEquals(100, signed.getWidth());
        assertEquals(100, signed.getHeight());
        // a cleared view still takes a new signature
        view.clear();
        touched[0] = false;
        // After clear, a new down event calls the listener again.
        view.onTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertTrue(touched[0]);
        // A cancel is not consumed, so onTouchEvent returns false.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_CANCEL, 20, 20, 0)));
    }
}
