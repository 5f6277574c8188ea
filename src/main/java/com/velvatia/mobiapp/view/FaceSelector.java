/*
 * Shows a photo on a SurfaceView and lets the user mark faces on it as circular placeholders: a
 * tap on an empty part of the photo creates one, a tap on a face asks the recognition listener for
 * its details, a tap on its delete circle removes it, and a drag moves or resizes it. Raw touches
 * reach onTouchEvent, which feeds the gesture detector while the mode is WAITING; onDown,
 * onSingleTapUp and onScroll then pick a placeholder and may switch the mode to MOVING or
 * RESIZING. While a drag is under way, onTouchEvent handles the events itself until ACTION_UP.
 * Every redraw locks the canvas, clears it to black, draws the photo, redraws the other
 * placeholders and then draws the edited one on top. The touch callbacks share vbias and
 * thisHeight, and the placeholder list is saved and restored as nested Bundles keyed "0", "1", and
 * so on.
 */
package com.velvatia.mobiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.velvatia.mobiapp.AlreadyHaveThisFaceException;
import com.velvatia.mobiapp.listeners.FaceRecognitionInteractionListener;
import com.velvatia.mobiapp.modelrelease.FacePlaceholder;
import com.velvatia.mobiapp.modelrelease.ModelReleaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FaceSelector extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnGestureListener {
    
    /**
     * Base radii before scaling by display density; 100f / 3 is about 33.3, so on a density of 3 a
     * new circle gets a radius of 100 px.
     */
    private static final float PLACEHOLDER_DEFAULT_INITIAL_RADIUS        = 100f / 3;
    private static final float PLACEHOLDER_DEFAULT_MINIMUM_RADIUS        = 80f / 3;
    /**
     * Static, so the density of the most recently constructed instance sets these radii for every
     * instance.
     */
    private static float PLACEHOLDER_INITIAL_RADIUS;
    private static float PLACEHOLDER_MINIMUM_RADIUS;
    
    private static final String TAG = "FaceSelector";
    
    // for handling of drawing
    protected Bitmap photo;
    protected SurfaceHolder surfaceHolder;
    protected Paint paint;
    
    /**
     * WAITING lets the gesture detector interpret touches; MOVING and RESIZING make onTouchEvent
     * drive the drag directly until the finger is lifted.
     */
    private enum Mode {WAITING, MOVING, RESIZING};
    private Mode mode;
    
    private MotionEvent prevMotionEvent;
    private boolean mode_move;
    private boolean mode_resize;
    private boolean wasMoving;
    
    // face placeholders and their handling
    private List<FacePlaceholder> facePlaceholders;
    /**
     * Set by onDown to the placeholder under the finger, or null, and by onScroll when a move
     * starts; onTouchEvent moves or resizes this placeholder during a drag.
     */
    private FacePlaceholder clickedPlaceholder;
    
    private List<ClickableFace> faces;
    
    private ClickableFace clickedFace;
    /**
     * Created only in surfaceCreated, so touches in WAITING mode need the surface to have been
     * created first.
     */
    private GestureDetectorCompat gestureDetector;
    
    /**
     * Offset from the circle centre to the finger at the start of a move, so the circle keeps its
     * position relative to the finger instead of jumping its centre under it.
     */
    private PointF diffPriorToMoving;
    
    private float imageWidth, imageHeight; // the size of the selected photo to be annotated
    /**
     * Provides the placeholder list in setRecognitionListener and is asked to confirm a face when
     * one is tapped; the tap handling in onSingleTapUp needs it to be set.
     */
    private FaceRecognitionInteractionListener recognitionListener;
    
    /**
     * Read and cleared in onSingleTapUp; while true, the next tap on an empty spot is consumed
     * instead of creating a placeholder.
     */
    private boolean justDeletedAFacePlaceholderWhileMoving;
    


    
    // getters / setters
    public static float getPlaceholderMinimumRadius() {
        // Returns the density-scaled minimum set by the last constructor, or 0 if no instance has
        // been built yet.
        return FaceSelector.PLACEHOLDER_MINIMUM_RADIUS;
    }
    
    /**
     * Registering this view as the holder callback means the first drawing happens in
     * surfaceCreated, not here.
     */
    public FaceSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.facePlaceholders = new ArrayList<FacePlaceholder>();
        clickedFace = null;
        clickedPlaceholder = null;
        prevMotionEvent = null;
        mode_move = false;
        mode_resize = false;
        wasMoving = false;
        
        // dimensions of face circles
        float scaleDensity = context.getResources().getDisplayMetrics().density;
        // Converts the base radii to pixels, e.g. 80f / 3 times a density of 2 gives a minimum
        // radius of about 53.3 px.
        FaceSelector.PLACEHOLDER_MINIMUM_RADIUS  = scaleDensity*(PLACEHOLDER_DEFAULT_MINIMUM_RADIUS);
        FaceSelector.PLACEHOLDER_INITIAL_RADIUS  = scaleDensity*(PLACEHOLDER_DEFAULT_INITIAL_RADIUS);
        
        // retrieve the surface holder, specify the callback
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }
    
    /**
     * Moves only the placeholders found by the detector down by the photo's top margin, as an
     * offset of (0, -vbias) with a locally computed bias; with a surface height of 1800 and a
     * photo height of 1200 the bias is -300, so the offset passed is (0, 300).
     */
    private void applyBiasForDetectedFaces() {
        int vbias = calculateVerticalBias();
        for(FacePlaceholder facePlaceholder: facePlaceholders) {
            if(facePlaceholder.wasDetected()) {
                facePlaceholder.applyBiasForDetectedFace(new PointF(0, -vbias));
            }
        }
    }
    
    /**
     * The bias is applied first, then the photo and placeholders are drawn, and only then is the
     * gesture detector created and handed to a ModelReleaseActivity host; the mode becomes WAITING
     * only when a canvas was actually locked.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        applyBiasForDetectedFaces();
        Canvas c = null;
        try {
            c = holder.lockCanvas();
            synchronized (holder) {
                drawPhoto(c);
                drawFacePlaceholders(c, null, null);
            }
            gestureDetector = new GestureDetectorCompat(getContext(), this);
            if (getContext() instanceof ModelReleaseActivity) {
                ((ModelReleaseActivity)getContext()).setGestureDetector(gestureDetector);
            }
        } catch (Exception e) {
            Log.e(TAG, "Draw error: " + e.getMessage(), e);
        } finally {
            if (c != null) {
                holder.unlockCanvasAndPost(c);
                mode = Mode.WAITING;
            }
        }
    }
    
    /**
     * Add the provided face placeholder if it's different from those in the list
     * @param otherFacePlaceholder the provided face placeholder
     * @return whether the provided face placeholder was really added
     */
    private boolean addToFacePlaceholdersIfDifferent(FacePlaceholder otherFacePlaceholder) {
        boolean areEqualToCurrentFacePlaceholders = false;
        for(FacePlaceholder facePlaceholder : facePlaceholders) {
            areEqualToCurrentFacePlaceholders = otherFacePlaceholder.hasEqualParameters(facePlaceholder);
            if(areEqualToCurrentFacePlaceholders) {
                break;
            }
        }
        boolean wasAdded = !areEqualToCurrentFacePlaceholders;
        if(wasAdded) {
            facePlaceholders.add(otherFacePlaceholder);
        }
        return wasAdded;
    }
    
    /**
     * Reads child bundles under the keys "0", "1", "2" and so on, and stops at the first missing
     * key, so keys 0, 1 and 3 restore only the first two; duplicates of placeholders already in
     * the list are skipped.
     */
    private void extractFacePlaceholderBundles(Bundle bundle) {
        int i = 0;
        boolean atLeastOneIterationLeft;
        do {
            String s = String.valueOf(i);
            Bundle facePlaceholderBundle = bundle.getBundle(s);
            atLeastOneIterationLeft = facePlaceholderBundle != null;
            if(atLeastOneIterationLeft) {
                i++;
                FacePlaceholder facePlaceholder = FacePlaceholder.create(facePlaceholderBundle);
                boolean wasAdded = addToFacePlaceholdersIfDifferent(facePlaceholder);
                if(wasAdded) {
                    // Only placeholders that were actually kept get this view's resources.
                    facePlaceholder.setResources(getResources());
                }
            }
        } while(atLeastOneIterationLeft==true);
    }
    
    //override of View so it can restore the underlying data
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle;
        if (state instanceof Bundle) {
            bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superState");
            Bundle facePlaceholdersBundle = bundle.getBundle("facePlaceholders");
            if(facePlaceholdersBundle!=null) {
                extractFacePlaceholderBundles(facePlaceholdersBundle);
            }
            state = superState;
        }
        super.onRestoreInstanceState(state);
    }
    
    //override of view so it can save the underlying data
    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is nested under "superState" so onRestoreInstanceState can pass it
        // back to the parent.
        Parcelable superState = super.onSaveInstanceState();
        
        // save data
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        bundle.putBundle("facePlaceholders", makeFacePlaceholderBundle());
        return bundle;
    }
    
    /**
     * Keys follow list order without gaps, e.g. three placeholders give "0", "1" and "2", which is
     * the contiguous sequence extractFacePlaceholderBundles reads back.
     */
    private Bundle makeFacePlaceholderBundle() {
        Bundle facesBundle = new Bundle();
        int i = 0;
        for(FacePlaceholder facePlaceholder : facePlaceholders) {
            Bundle facePlaceholderBundle = facePlaceholder.toBundle();
            String n = String.valueOf(i);
            facesBundle.putBundle(n, facePlaceholderBundle);
            i++;
        }
        return facesBundle;
    }
    
    /**
     * The list object returned by getFaces becomes this view's list, so later adds and removes
     * here act on that same object; a null listener keeps the current list.
     */
    public void setRecognitionListener(FaceRecognitionInteractionListener recognitionListener) {
        this.recognitionListener = recognitionListener;
        if(recognitionListener!=null) {
            this.facePlaceholders = recognitionListener.getFaces();
        }
    }
    
    /**
     * Draws the bitmap unscaled at x = 0 and y = (surface height - photo height) / 2, e.g. 300 for
     * 1800 and 1200; a photo taller than the surface gets a negative y, cropping its top and
     * bottom equally. setPhoto must have been called first.
     */
    public void drawPhoto(Canvas c) {
        // center the photo vertically on the surface
        float vdiff = getHeight() - imageHeight;
        c.drawBitmap(this.photo, 0, vdiff / 2, null);
    }
    
    /**
     * Draws each placeholder at its stored position; placeholders whose radius is below the
     * minimum are removed through the iterator, which avoids a ConcurrentModificationException
     * during the loop.
     */
    public void drawFaces(Canvas c) {
        int surfaceWidth = getWidth(), surfaceHeight = getHeight();
        float portionW = 1f, portionH = 1f;
        float dx = 0, dy = 0;
        Iterator<FacePlaceholder> iterator = facePlaceholders.iterator();
        while(iterator.hasNext()) {
            FacePlaceholder face = iterator.next();
            surfaceWidth = getWidth();
            portionW = surfaceWidth / imageWidth;
            surfaceHeight = getHeight();
            portionH = surfaceHeight / imageHeight;
            surfaceWidth = this.getWidth();
            surfaceHeight = this.getHeight();
            if((this.getWidth() > this.getHeight()) && (imageWidth < imageHeight)) {
                portionH /= portionW;
                portionW = 1;
                dx = face.getFaceMidpoint().x;
                dy = face.getFaceMidpoint().y;
            }
            else {
                portionW /= portionH;
                portionH = 1;
                dx = face.getFaceMidpoint().x;
                dy = face.getFaceMidpoint().y;
            }
            // delete the placeholder if radius is below minimum value
            if(face.getFaceCircleRadius() < PLACEHOLDER_MINIMUM_RADIUS) {
                iterator.remove();
            }
            else {
                face.draw(c);
            }
        }
    }
    
    /**
     * Maps each placeholder's circle midpoint from photo coordinates to surface coordinates,
     * stores the result back in the placeholder, and draws it, or removes it if its radius is
     * below the minimum. facePlaceholderToIgnore is skipped (compared with equals) so the caller
     * can update and draw it on top afterwards.
     */
    public void drawFacePlaceholders(Canvas c, FacePlaceholder facePlaceholderToIgnore, PointF bias) {
        int surfaceWidth = getWidth(), surfaceHeight = getHeight();
        PointF point;
        Iterator<FacePlaceholder> iterator = facePlaceholders.iterator();
        if(vbias > 0) {
            calculateVerticalBias();
        }
        while(iterator.hasNext()) {
            FacePlaceholder facePlaceholder = iterator.next();
            if(facePlaceholder.equals(facePlaceholderToIgnore)) {
                continue;
            }
            // Float ratio of surface width to photo width, e.g. 1080 / 540 = 2.
            float scale_factor = surfaceWidth / imageWidth;
            point = facePlaceholder.getFaceCircleMidpoint();
            float x, y;
            // Landscape surface with a portrait photo: the photo is fitted to the surface height,
            // e.g. surface 1920x1080 and photo 600x1200 give fw = 540, x = 0.9 * px + 690 and y =
            // 0.9 * py.
            if((getWidth() > getHeight()) && (imageWidth < imageHeight)) {
                // photo fitted to the surface height and centered horizontally
                float fw = (surfaceHeight*imageWidth)/imageHeight;
                x = (fw / imageWidth)*point.x + (surfaceWidth - fw)/2;
                y = (surfaceHeight/imageHeight)*point.y;
            }
            else {
                // The y factor surfaceWidth * imageHeight / imageWidth / imageHeight reduces to
                // surfaceWidth / imageWidth, so both axes use the same factor, e.g. 2 for a
                // 1080-wide surface and a 540-wide photo.
                x = scale_factor*point.x;
                y = point.y*(surfaceWidth*imageHeight/imageWidth/imageHeight);
            }
            float r = facePlaceholder.getFaceCircleRadius();
            // The mapped position replaces the stored one and the radius is kept as is, so each
            // later call starts from these values; with a factor of 1 and no horizontal offset the
            // position stays the same.
            facePlaceholder.setFaceCircleParameters(x, y, r);
            // delete the placeholder if radius is below minimum value
            if(r < PLACEHOLDER_MINIMUM_RADIUS) {
                iterator.remove();
            }
            else {
                facePlaceholder.draw(c);
            }
        }
    }
    
    /**
     * The index comes from getFaceIndex or from the list order; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void setImageOk(int index) {
        FacePlaceholder placeholder = facePlaceholders.get(index);
        placeholder.setHandled(true);
        this.invalidate();
    }
    
    public Bitmap getPhoto() {
        return photo;
    }
    
    public FacePlaceholder getFacePlaceholder(int index) {
        return facePlaceholders.get(index);
    }
    
    /**
     * Stops at the first unhandled placeholder and returns false; an empty list returns true.
     */
    public boolean allModelsReleased() {
        boolean allModelsReleased = true;
        for(FacePlaceholder placeholder: facePlaceholders) {
            allModelsReleased = placeholder.isHandled();
            if(allModelsReleased==false) {
                break;
            }
        }
        return allModelsReleased;
    }
    
    /**
     * Must run before any drawing or touch handling, since the photo size is used as a divisor and
     * as the basis of the vertical bias.
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        this.imageWidth = photo.getWidth();
        this.imageHeight = photo.getHeight();
    }
    
    /**
     * Passes the negation of wasDetected to the placeholder constructor and adds the placeholder
     * unless an equal one is present. It returns the list size, not an index, e.g. 3 after adding
     * to a list of two, or still 2 if the face was already there.
     */
    public int addFace(FaceDetector.Face face, boolean wasDetected) {
        FacePlaceholder facePlaceholder = new FacePlaceholder(!wasDetected);
        facePlaceholder.setBindResizeButtonRadiusToInitialDeleteButtonRadius(true);
        facePlaceholder.setResources(getResources());
        facePlaceholder.setFaceCircleParameters(face);
        if(!this.facePlaceholders.contains(facePlaceholder)) {
            this.facePlaceholders.add(facePlaceholder);
        }
        return this.facePlaceholders.size();
    }
    
    /**
     * manuallyAdded is not used; a duplicate by equals throws instead of being skipped.
     */
    public int addFace(FacePlaceholder facePlaceholder, boolean manuallyAdded) throws AlreadyHaveThisFaceException {
        // Returns the list size after adding, so the new placeholder's index is the result minus
        // one.
        if(this.facePlaceholders.contains(facePlaceholder)) {
            Log.i(TAG, "Already got that face.");
            throw new AlreadyHaveThisFaceException();
        }
        else {
            Log.i(TAG, "Well that's a new face.");
            this.facePlaceholders.add(facePlaceholder);
        }
        return this.facePlaceholders.size();
    }
    
    public int getFaceIndex(FacePlaceholder facePlaceholder) {
        // Uses equals and returns -1 when the placeholder is not in the list.
        return this.facePlaceholders.indexOf(facePlaceholder);
    }
    
    /**
     * Euclidean distance, e.g. (0, 0) to (3, 4) gives 5.
     */
    public static double distance(PointF point0, PointF point1) {
        double dist = Math.pow((point0.x - point1.x), 2) + Math.pow((point0.y - point1.y), 2);
        return Math.sqrt(dist);
    }
    
    /**
     * Redraws the photo and the placeholders, then draws a translucent white circle of radius 100
     * px at the point shifted by bias, or at the point itself when bias is null; it returns
     * without drawing if the surface is invalid or cannot be locked.
     */
    private void confirmNewFace(PointF point, PointF bias) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFaces(c);
                paint.setColor(Color.WHITE);
                // Alpha is set after the colour because setColor also sets alpha from the opaque
                // white, so the order gives roughly 30 % opacity (75 of 255).
                paint.setAlpha(75);
                if(bias==null) {
                    c.drawCircle(point.x, point.y, 100, paint);
                }
                else {
                    c.drawCircle(point.x + bias.x, point.y + bias.y, 100, paint);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Drawing new face circle fails", e);
        } finally {
            // Posting in finally releases the locked canvas even when drawing throws, so later
            // lockCanvas calls can still get it.
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * finds the face placeholder that is clicked
     * @param point - the clicked point
     * @param bias - offset added to the clicked point
     * @return the hit FacePlaceholder if found,
     *         null if no face placeholder is found
     */
    private FacePlaceholder findFace(PointF point, PointF bias) {
        Iterator<FacePlaceholder> iterator = facePlaceholders.iterator();
        FacePlaceholder targetFacePlaceholder = null;
        PointF biasedPoint = new PointF(point.x + bias.x, point.y + bias.y);
        while(iterator.hasNext()) {
            FacePlaceholder facePlaceholder = iterator.next();
            if(facePlaceholder.gotHit(biasedPoint).size()>0) {
                targetFacePlaceholder = facePlaceholder;
                break;
            }
            else {
                targetFacePlaceholder = null;
            }
        }
        return targetFacePlaceholder;
    }
    
    /**
     * Draws the photo and the existing placeholders, then creates a placeholder at the tapped
     * point with the initial radius and draws it last. It is added to the list after
     * drawFacePlaceholders, so its position is not remapped in this frame. Returns null when the
     * surface is invalid or cannot be locked.
     */
    private FacePlaceholder markAFace(PointF point) {
        if(!surfaceHolder.getSurface().isValid()) {
            return null;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return null;
        }
        FacePlaceholder facePlaceholder = null;
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                facePlaceholder = new FacePlaceholder(false);
                Log.i(TAG, "drawing a face placeholder " + facePlaceholder + " at " + point.x + ", "+ point.y);
                facePlaceholder.setBindResizeButtonRadiusToInitialDeleteButtonRadius(true);
                facePlaceholder.setResources(getResources());
                facePlaceholder.setFaceCircleParameters(point.x, point.y, PLACEHOLDER_INITIAL_RADIUS);
                Log.i(TAG, "initial radius of new face circle: " + facePlaceholder.getFaceCircleRadius());
                drawFacePlaceholders(c, null, point);
                facePlaceholders.add(facePlaceholder);
                facePlaceholder.draw(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "Drawing a new face circle failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
        return facePlaceholder;
    }
    
    /**
     * Hides the delete circle while resizing so the drag cannot also delete;
     * reenablePlaceholderDeletion shows it again when onTouchEvent sees ACTION_UP. The resized
     * placeholder is excluded from the general redraw and drawn last, on top.
     */
    private void resizePlaceholder(FacePlaceholder facePlaceholder, MotionEvent motion, PointF bias) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                // hide delete circle to disable deletion
                facePlaceholder.setShowDeleteCircle(false);
                facePlaceholder.resizeAccordingTo(motion, bias);
                drawFacePlaceholders(c, facePlaceholder, null);
                facePlaceholder.draw(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Redraws everything except the given placeholder, then shows its delete circle again through
     * returnDeleteCircle on the same canvas.
     */
    private void reenablePlaceholderDeletion(FacePlaceholder facePlaceholder) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFacePlaceholders(c, facePlaceholder, null);
                // restore delete circle to enable deletion again
                facePlaceholder.setShowDeleteCircle(true);
                facePlaceholder.returnDeleteCircle(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Absolute move: the circle's new position is the given point.
     */
    private void movePlaceholderTo(Canvas c, FacePlaceholder facePlaceholder, PointF point) {
        facePlaceholder.moveTo(point.x, point.y);
        facePlaceholder.draw(c);
    }
    
    /**
     * Moves to the event's raw coordinates, without the grab offset kept in diffPriorToMoving.
     */
    private void movePlaceholder(FacePlaceholder facePlaceholder, MotionEvent motion) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFacePlaceholders(c, facePlaceholder, null);
                movePlaceholderTo(c, facePlaceholder, new PointF(motion.getX(), motion.getY()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Variant used by onScroll and onTouchEvent, which pass a point already corrected by the grab
     * offset and clamped to the photo band.
     */
    private void movePlaceholder(FacePlaceholder facePlaceholder, PointF point) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFacePlaceholders(c, facePlaceholder, null);
                movePlaceholderTo(c, facePlaceholder, point);
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Relative move: the point is treated as an offset added to the current position.
     */
    private void movePlaceholderBy(Canvas c, FacePlaceholder facePlaceholder, PointF point) {
        facePlaceholder.moveBy(point.x, point.y);
        facePlaceholder.draw(c);
    }
    
    /**
     * Passes the event's raw x and y to movePlaceholderBy, which applies them as an offset.
     */
    private void movePlaceholderAccordingTo(FacePlaceholder facePlaceholder, MotionEvent motion) {
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized (c) {
                PointF diff = new PointF(motion.getX(), motion.getY());
                diff.x -= facePlaceholder.getFaceCircleMidpoint().x;
                diff.y -= facePlaceholder.getFaceCircleMidpoint().y;
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFacePlaceholders(c, facePlaceholder, null);
                movePlaceholderBy(c, facePlaceholder, new PointF(motion.getX(), motion.getY()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Only redraws the surface without the target; the caller removes it from the list afterwards,
     * so it stays in the list during this redraw and is skipped as the ignored placeholder.
     */
    private void deletePlaceHolder(FacePlaceholder target){
        if(!surfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas c = surfaceHolder.lockCanvas();
        if (c == null) {
            return;
        }
        try {
            synchronized(c){
                c.drawColor(Color.BLACK);
                drawPhoto(c);
                drawFacePlaceholders(c, target, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Moving a face placeholder failed", e);
        } finally {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
    
    /**
     * Absolute value of the rounded vbias, e.g. 300 for a vbias of -300; before the first touch
     * vbias still holds its initial 1, so this returns 1.
     */
    public int getOffsetFromDisplayTopToImageTop() {
        int surfaceTopToPhotoTop = Math.round((float)vbias);
        surfaceTopToPhotoTop = Math.abs(surfaceTopToPhotoTop);
        return surfaceTopToPhotoTop;
    }

    /**
     * Path length of pointer 0 from (curX, curY) through every historical sample to the current
     * position, e.g. from (0, 0) via (3, 4) to (6, 8) gives 5 + 5 = 10.
     */
    private float getMileage(float curX, float curY, MotionEvent event) {
        float mileage = 0;
        float prevX = curX, prevY = curY, diffX, diffY;
        int historySize = event.getHistorySize();
        for(int i = 0; i < historySize; i++) {
            curX = event.getHistoricalX(0, i);
            curY = event.getHistoricalY(0, i);
            diffX = curX - prevX;
            diffY = curY - prevY;
            mileage += Math.sqrt(diffX*diffX + diffY*diffY);
            prevX = curX;
            prevY = curY;
        }
        curX = event.getX(0);
        curY = event.getY(0);
        diffX = curX - prevX;
        diffY = curY - prevY;
        mileage += Math.sqrt(diffX*diffX + diffY*diffY);
        return mileage;
    }
    
    /**
     * Starts with the straight distance from (curX, curY) to the current position and, only if
     * that is below maxMileage, adds segments from the start through the historical samples,
     * stopping once the sum reaches maxMileage. The result can exceed the limit: start (0, 0),
     * current (3, 4), one sample (6, 8) and a limit of 10 give 5 + 10 = 15.
     */
    private float getMileageUntil(float curX, float curY, MotionEvent event, float maxMileage) {
        float mileage = 0;
        float prevX = curX, prevY = curY, diffX, diffY;
        int historySize = event.getHistorySize();
        curX = event.getX(0);
        curY = event.getY(0);
        diffX = curX - prevX;
        diffY = curY - prevY;
        mileage += Math.sqrt(diffX*diffX + diffY*diffY);
        if(mileage<maxMileage) {
            for(int i = 0; i<historySize; i++) {
                curX = event.getHistoricalX(0, i);
                curY = event.getHistoricalY(0, i);
                diffX = curX - prevX;
                diffY = curY - prevY;
                mileage += Math.sqrt(diffX*diffX + diffY*diffY);
                if(mileage >= maxMileage) {
                    break;
                }
                prevX = curX;
                prevY = curY;
            }
        }
        return mileage;
    }
    
    /**
     * Size changes trigger no redraw; the surface is repainted only by the gesture handlers.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    
    
    /**
     * Scratch field reused in onSingleTapUp for the face-circle midpoint and then the
     * delete-circle midpoint.
     */
    PointF midpoint;
    
    /**
     * Starts at 1, meaning not yet computed; the touch callbacks replace it with -(view height -
     * photo height) / 2 while it is positive, e.g. -300 for 1800 and 1200. A photo taller than the
     * surface gives a positive value, e.g. 100 for a photo height of 2000, so it is recomputed on
     * each touch.
     */
    int vbias = 1;
    
    /**
     * Tap point moved vertically by vbias; onSingleTapUp uses it for the second placeholder
     * lookup.
     */
    PointF biasedTapPoint;

    
    /**
     * -1 until the first touch callback stores the view height; the boundary and validity checks
     * depend on it.
     */
    int thisHeight = -1;
    float fvdiff = -1;
    int ivdiff = -1;
    
    /**
     * creates a new face placeholder, deletes one or asks for its details if tapped onto the point specified by {@link MotionEvent} e
     * @return the result reported to the gesture detector
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // set the place of the click
        PointF point = new PointF();
        // calculate vertical bias
        if(vbias > 0) {
            thisHeight = this.getHeight();
            fvdiff = thisHeight - this.imageHeight;
            ivdiff = Math.round(fvdiff);
            // Integer division truncates toward zero, e.g. an ivdiff of 601 gives -300.
            vbias = -ivdiff / 2;
        }
        point.x = e.getX();
        point.y = e.getY();
        biasedTapPoint = new PointF(point.x, point.y + vbias);
        // see if another placeholder is selected
        PointF bias = new PointF(0, 0);
        // The first lookup uses the raw tap point with a zero bias.
        FacePlaceholder facePlaceholder = findFace(point, bias);
        if(facePlaceholder==null) {
            if(justDeletedAFacePlaceholderWhileMoving) {
                justDeletedAFacePlaceholderWhileMoving = false;
                return true;
            }
            // Taps outside the photo band never create a placeholder, e.g. y = 100 when the band
            // starts at 300.
            if(isValidPoint(point)==false) {
                Log.i(TAG, "INVALID POINT (non-biased): "+point.x+", "+point.y);
                return false;
            }
            Log.i(TAG, "creating a face placeholder at "+point.x+", "+point.y);
            markAFace(point);
        }
        else {
            Log.i(TAG, "tapped while having a placeholder selected");
            // Only the x of the stored face and delete midpoints is scaled by surface width over
            // photo width; their y is used as stored.
            float scale_factor = this.getWidth() / imageWidth;
            midpoint = facePlaceholder.getFaceCircleMidpoint();
            double dist = distance(point, new PointF(midpoint.x * scale_factor, midpoint.y));
            float circle_radius = facePlaceholder.getFaceCircleRadius();
            midpoint = facePlaceholder.getDeleteCircleMidpoint();
            boolean hitDelete = (distance(point, new PointF(midpoint.x * scale_factor, midpoint.y)) < facePlaceholder.getDeleteCircleRadius());
            Log.i(TAG, "hitDelete? " + hitDelete);
            // next check if delete button touched
            if (hitDelete && facePlaceholder.isDeleteCircleShown()) {
                if(facePlaceholder.isHandled()) {
                    Log.i(TAG, "hit delete of a handled face placeholder -> ignoring this event.");
                    return true;
                }
                else {
                    Log.i(TAG, "hit delete: deleting the placeholder (1/2).");
                    // Redraws without the placeholder first, then removes it from the list.
                    deletePlaceHolder(facePlaceholder);
                    facePlaceholders.remove(facePlaceholder);
                }
                return false;
            }
            // if touched the face, add name/model release
            else if(dist < circle_radius) {
                Log.i(TAG, "tapped on a placeholder -- add MR?");
                if(facePlaceholder.isHandled()==false) {
                    // An unhandled face asks the listener for confirmation; a handled one only
                    // consumes the tap.
                    recognitionListener.onFaceAddConfirmation(facePlaceholder);
                }
                return false;
            }
            // if touched a different face placeholder
            else {
                Log.i(TAG, "maybe user wants to switch the placeholder to another?");
                Log.i(TAG, "prevPh: "+facePlaceholder.hashCode());
                // try see if another placeholder is selected
                FacePlaceholder facePlaceholderNew = findFace(biasedTapPoint, bias);
                Log.i(TAG, "newPh: "+((facePlaceholderNew==null) ? "null" : facePlaceholderNew.hashCode()));
                if(facePlaceholderNew == null) {
                    if(wasMoving) {
                        Log.i(TAG, "was moving, won't mark a face");
                        wasMoving = false;
                    }
                }
                else {
                    Log.i(TAG, "switched placeholder");
                    // Compares references, so the listener is asked only when the lookup found a
                    // different placeholder object.
                    if(facePlaceholder!=facePlaceholderNew) {
                        Log.i(TAG, "enter details?");
                        recognitionListener.onFaceAddConfirmation(facePlaceholderNew);
                    }
                }
            }
        }
        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        PointF point = new PointF();
        // calculate vertical bias
        if(vbias > 0) {
            thisHeight = this.getHeight();
            fvdiff = thisHeight - this.imageHeight;
            ivdiff = Math.round(fvdiff);
            vbias = -ivdiff / 2;
        }
        point.x = e.getX();
        point.y = e.getY();
        clickedPlaceholder = findFace(point, new PointF(0, 0));
        if(clickedPlaceholder == null && clickedPlaceholder != null) {
            CharSequence text;
            text = "onDown: didn't hit a face placeholder and forgot the previous";
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    
    }
    
    /**
     * called for touching over placeholders & moving or resizing them
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // set the place of the click
        PointF point = new PointF();
        if(vbias > 0) {
            thisHeight = this.getHeight();
            fvdiff = thisHeight - this.imageHeight;
            ivdiff = Math.round(fvdiff);
            vbias = -ivdiff / 2;
        }
        point.x = e2.getX();
        point.y = e2.getY();
        biasedTapPoint = new PointF(point.x, point.y + vbias);
        // see if another placeholder is selected
        FacePlaceholder facePlaceholder = (clickedPlaceholder == null)
                ? findFace(point, new PointF(0, 0))
                : clickedPlaceholder;
        if(facePlaceholder==null) {
            return false;
        }
        if(isValidPoint(point)==false) {
            Log.e(TAG, "INVALID POINT");
            return false;
        }
        // Distances are measured from the raw touch point to the placeholder's stored midpoints.
        double distanceToDelete = distance(point, facePlaceholder.getDeleteCircleMidpoint());
        float deleteCircleRadius = facePlaceholder.getDeleteCircleRadius();
        boolean hitDelete = distanceToDelete < deleteCircleRadius;
        double distanceToResize = distance(point, facePlaceholder.getResizeCircleMidpoint());
        float resizeButtonRadius = facePlaceholder.getResizeCircleRadius();
        boolean hitResize = distanceToResize < resizeButtonRadius;
        double distanceToFace = distance(point, facePlaceholder.getFaceCircleMidpoint());
        double faceRadius = facePlaceholder.getFaceCircleRadius();
        boolean hitFace = distanceToFace < faceRadius;
        boolean hitPhoto = !(hitResize || hitFace || hitDelete);
        if(!hitPhoto) {
            Log.i(TAG, distanceToFace + " -> face; "+distanceToResize + " -> resize; " + distanceToDelete + " -> delete");
        }
        if(hitPhoto) {
            Log.i(TAG, "hit photo; distance to face perimeter is " + (distanceToFace - faceRadius));
        }
        // if the facePlaceholder is handled, ignore this event
        else
        if(facePlaceholder.isHandled()) {
            Log.i(TAG, "hit a handled face circle set, ignoring this event.");
        }
        else
        // compare, if is resize point
        if(hitResize) {
            Log.i(TAG, "hit resize; set mode to resize. event #" + e2.hashCode());
            // Later events go straight to the resizing branch of onTouchEvent instead of the
            // gesture detector.
            mode = Mode.RESIZING;
            resizePlaceholder(facePlaceholder, e2, new PointF(0, 0));
        //if face is clicked
        }
        else if(hitFace) {
            Log.i(TAG, "hit unhandled face; set mode to move.");
            if(hitResize) {
                Log.i(TAG, "hit resize, too.");
            }
            if(hitDelete) {
                Log.i(TAG, "hit delete, too.");
            }
             if(isValidPoint(point)) {
                 Log.i(TAG, "moving");
                 mode = Mode.MOVING;

                 clickedPlaceholder = facePlaceholder;
                 // Grab offset, e.g. centre (200, 400) touched at (230, 410) gives (30, 10), so a
                 // later touch at (300, 500) puts the centre at (270, 490).
                 diffPriorToMoving = new PointF(
                         point.x - facePlaceholder.getFaceCircleMidpoint().x,
                         point.y - facePlaceholder.getFaceCircleMidpoint().y
                 );
                 PointF correctedPoint = new PointF(e2.getX() - diffPriorToMoving.x, e2.getY() - diffPriorToMoving.y);
                 // Keeps the centre inside the photo band; only the centre is clamped, not the
                 // circle's edge.
                 correctedPoint = correctPointOntoBoundaryOnCollision(correctedPoint);
                 movePlaceholder(facePlaceholder, correctedPoint);
                 return true;
             }
             else {
                 Log.e(TAG, "INVALID POINT");
                 return true;
             }
        }
        // False whenever no move started, including for handled placeholders and resizes.
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    
    /**
     * override onTouchEvent for motions
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean event_handled = true;
        int action = motionEvent.getAction();
        
        PointF point = new PointF();
        point.x = motionEvent.getX();
        point.y = motionEvent.getY();
        
        boolean shouldNotHandleMainEventTypes = false;
        
        // move the placeholder according to touch
        if(Mode.MOVING.equals(mode)) {
            shouldNotHandleMainEventTypes = true;
            // Lifting the finger ends the move; the last frame drawn stays on the surface.
            if(action == MotionEvent.ACTION_UP) {
                mode = Mode.WAITING;
            }
            else {
                // Applies the grab offset from onScroll so the circle follows the finger without
                // jumping.
                PointF correctedPoint = new PointF(point.x - diffPriorToMoving.x, point.y - diffPriorToMoving.y);
                Log.i(TAG, "executing move to " + correctedPoint.x + ", " + correctedPoint.y);
                correctedPoint = correctPointOntoBoundaryOnCollision(correctedPoint);
                movePlaceholder(clickedPlaceholder, correctedPoint);
            }
        }
        else if(Mode.RESIZING.equals(mode)){
            Log.i(TAG, "still resizing");
            shouldNotHandleMainEventTypes = true;
            if(action == MotionEvent.ACTION_UP) {
                Log.i(TAG, "stop resizing? set mode to waiting. event #"+motionEvent.hashCode());
                mode = Mode.WAITING;
                // Shows the delete circle again if the resize hid it.
                if(clickedPlaceholder != null)
                if(!clickedPlaceholder.isDeleteCircleShown()) {
                    reenablePlaceholderDeletion(clickedPlaceholder);
                }
            }
            else {
                if(clickedPlaceholder != null)
                resizePlaceholder(clickedPlaceholder, motionEvent, new PointF(0, 0));
            }
        }
        if(!shouldNotHandleMainEventTypes) {
            // Relies on gestureDetector having been created in surfaceCreated.
            event_handled = gestureDetector.onTouchEvent(motionEvent);
        }
        return event_handled;
    }
    
    /**
     * True only strictly outside 0 to the view width; both edges count as inside.
     */
    private boolean isAtHorizontalBoundary(PointF point) {
        return (0.f > point.x || point.x > this.getWidth());
    }
    
    /**
     * Clamps x to 0 or to the view width, e.g. -15 becomes 0 and width + 20 becomes width; points
     * inside are returned as is.
     */
    private PointF correctPointOntoHorizontalBoundaryOnCollision(PointF point) {
        if(isAtHorizontalBoundary(point)) {
            PointF correctedPoint = new PointF(point.x, point.y);
            if (0f >= point.x) {
                correctedPoint.x = 0f;
            }
            else if (this.getWidth() <= point.x) {
                correctedPoint.x = this.getWidth();
            }
            point = correctedPoint;
        }
        return point;
    }
    
    private boolean isAtVerticalBoundary(PointF point) {
        // The vertical band is the photo, from -vbias to thisHeight + vbias; a photo taller than
        // the surface (positive vbias) fills it all.
        return (Math.max(0, -vbias) > point.y || point.y > thisHeight - Math.max(0, -vbias));
    }
    
    /**
     * Clamps y into the photo band, e.g. with vbias -300 and height 1800, y = 200 becomes 300 and
     * y = 1600 becomes 1500.
     */
    private PointF correctPointOntoVerticalBoundaryOnCollision(PointF point) {
        if(isAtVerticalBoundary(point)) {
            PointF correctedPoint = new PointF(point.x, point.y);
            if (Math.max(0, -vbias) >= point.y) {
                correctedPoint.y = Math.max(0, -vbias);
            }
            else if (thisHeight - Math.max(0, -vbias) <= point.y) {
                correctedPoint.y = thisHeight - Math.max(0, -vbias);
            }
            point = correctedPoint;
        }
        return point;
    }
    
    /**
     * The axes are clamped independently, so running them one after the other corrects a corner
     * overshoot on both.
     */
    private PointF correctPointOntoBoundaryOnCollision(PointF point) {
        point = correctPointOntoHorizontalBoundaryOnCollision(point);
        point = correctPointOntoVerticalBoundaryOnCollision(point);
        return point;
    }
    
    /**
     * The photo height is rounded before subtracting, and -vdiff / 2 is integer division that
     * truncates toward zero, e.g. vdiff 601 gives -300 and vdiff -601 gives 300.
     */
    private int calculateVerticalBias() {
        int vdiff = this.getHeight() - Math.round(this.imageHeight);
        return Math.round(-vdiff / 2);
    }
    
    /**
     * Inclusive version of the same band, e.g. y 300..1500 for an 1800 px surface with vbias -300,
     * and the whole surface for a positive vbias.
     */
    private boolean isValidPoint(PointF point) {
        return point.y >= Math.max(0, -vbias)
                && point.y <= thisHeight - Math.max(0, -vbias)
                && point.x >= 0
                && point.x <= getWidth();
    }
    
    /**
     * Inner class that reads the outer photo to clamp a square box, 2 * eyesDistance wide, around
     * a face midpoint.
     */
    public class ClickableFace {
        private PointF midPoint;
        private float eyesDistance;
        private boolean ok;
        private boolean manually_added;
        
        public ClickableFace(PointF midPoint, float eyesDistance) {
            this.midPoint = midPoint;
            this.eyesDistance = eyesDistance;
            this.ok = false;
            this.manually_added = false;
        }
        
        public boolean isOk() {
            return ok;
        }
        
        public void setOk(boolean ok) {
            this.ok = ok;
        }
        
        public void setManuallyAdded(boolean added) {
            manually_added = added;
        }
        
        public boolean isManuallyAdded() {
            return manually_added;
        }
        
        /**
         * Top-left corner, clamped to the photo so the whole box fits, e.g. photo 1000x800 and
         * eyesDistance 100: midpoint (50, 400) gives (0, 300) and midpoint (980, 400) gives (800,
         * 300).
         */
        public PointF getNW() {
            // width and height
            int ph_width = photo.getWidth();
            int ph_height = photo.getHeight();
            // total size of the rect
            int size = Math.round(2*this.eyesDistance);
            // the position
            int x = Math.max(0, Math.round(this.midPoint.x - this.eyesDistance));
            int y = Math.max(0, Math.round(this.midPoint.y - this.eyesDistance));
            // if the position is out of bounds
            x = Math.min(x, ph_width - size);
            y = Math.min(y, ph_height - size);
            return new PointF(x,y);
        }
        
        /**
         * Bottom-right corner, kept at least one box size from the origin and inside the photo,
         * e.g. photo 1000x800 and eyesDistance 100: midpoint (50, 400) gives (200, 500) and
         * midpoint (980, 400) gives (1000, 500).
         */
        public PointF getSE() {
            // width and height
            int ph_width = photo.getWidth();
            int ph_height = photo.getHeight();
            // total size of the rect
            int size = Math.round(2*this.eyesDistance);
            // the position
            int x = Math.max(size, Math.round(this.midPoint.x + this.eyesDistance));
            int y = Math.max(size, Math.round(this.midPoint.y+ this.eyesDistance));
            // if the position is out of bounds
            x = Math.min(ph_width, x);
            y = Math.min(ph_height, y);
            return new PointF(x,y);
        }
        
        public String toString() {
            return "ClickableFace, midPoint: " + this.midPoint + ", eyesDistance: " + this.eyesDistance + ", " + (this.ok? "OK" : "Not OK");
        }
        
    }
}
