package com.velvatia.mobiapp.modelrelease;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.view.FaceSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * A face marker made of three circles: the face circle, a delete circle at its upper right corner
 * and a resize circle toward its lower right. It tracks whether the face was detected or placed by
 * hand, and whether it has been handled.
 */
public class FacePlaceholder {

    private static final String TAG = "VFPh";

    private static final int COLOR_NOK = 0xFFFF0000;
    private static final int COLOR_OK = 0xFF00FF00;
    private static final int COLOR_DELETE = 0xFFFF0000;
    private static final int COLOR_RESIZE = 0xFF0000FF;
    private static final int COLOR_MANUAL = 0xFFFFFFFF;

    // Resources for the drawable that will be drawn representing the resize and delete buttons instead of the circles
    private Resources res;
    /**
     * These ids are only turned into drawables in setResources(). Until then the buttons draw as
     * plain circles.
     */
    private int res_id_resize = R.drawable.ic_resize_512dp_white;
    private int res_id_delete = R.drawable.ic_delete_512px;

    // Detected face (if any) and state of this placeholder
    private FaceDetector.Face face = null;
    private boolean detected = false;
    private boolean handled = false;

    // When true, resizing also moves the center of the face circle
    private boolean moveCenterOnResize = false;

    // Delete (close) button
    private boolean showDeleteCircle = true;
    /**
     * When true, the resize circle takes the delete circle's radius at its next placement.
     * Otherwise it uses resizeCircleRadius. Defaults to false.
     */
    private boolean bindResizeButtonRadiusToInitialDeleteButtonRadius;

    // Resize button configuration
    private boolean showResizeCircle = true;
    /**
     * At 45°, cos and sin are both about 0.7071, so with screen y growing downward the resize
     * point lies down and to the right of the face center.
     */
    private final float resizeCirclePositionInDegrees = 45f;
    private final float resizeCirclePositionInRadians = (float) Math.toRadians(resizeCirclePositionInDegrees);
    private final float resizeCircleAngleCos = (float) Math.cos(resizeCirclePositionInRadians);
    private final float resizeCircleAngleSin = (float) Math.sin(resizeCirclePositionInRadians);
    /**
     * Cap for the delete circle radius and the fixed resize circle radius, in the same units as
     * the face coordinates.
     */
    private final float resizeCircleRadius = 50;

    // Whether the bias has already been applied. Applies only for detected face placeholders.
    private boolean biasApplied = false;

    // Circles
    private List<Circle> circles;
    private Circle cFace;
    private Circle cDelete;
    private Circle cResize;

    // Buttons
    private List<Button> buttons;
    private Button bDelete;
    private Button bResize;


    // Constructor from a given position
    public FacePlaceholder(PointF position) {

        // Init
        circles = new ArrayList<>();
        // All three circles must exist before setFaceCircleParameters runs, because it also sizes
        // and places the delete and resize circles.
        cFace = new Circle();
        // The delete and resize circles are the buttons' own circles, as in the constructor with
        // buttons, so drawing and setResources find the buttons.
        bDelete = new Button();
        bResize = new Button();
        cDelete = bDelete.getCircle();
        cResize = bResize.getCircle();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // No color is set on this paint, so the face circle uses Paint's default black at alpha 75
        // of 255.
        p.setAlpha(75);

        // Face circle parameters and paint
        setFaceCircleParameters(position.x, position.y, FaceSelector.getPlaceholderMinimumRadius());
        cFace.setPaint(p);

        // Add face circle to list
        circles.add(cFace);

        // Delete circle paint
        cDelete.setColor(COLOR_DELETE);

        // Add delete circle to list
        circles.add(cDelete);

        // Resize circle paint
        cResize.setColor(COLOR_RESIZE);

        // Add resize circle to list
        circles.add(cResize);
    }

    // Constructor from a given position, for a detected or a manual face
    public FacePlaceholder(PointF position, boolean detected) {

        // Detected face or manual face
        this.detected = detected;

        // Init
        circles = new ArrayList<>();
        cFace = new Circle();
        // The delete and resize circles are the buttons' own circles, as in the constructor with
        // buttons, so drawing and setResources find the buttons.
        bDelete = new Button();
        bResize = new Button();
        cDelete = bDelete.getCircle();
        cResize = bResize.getCircle();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (detected) {
            p.setColor(COLOR_NOK);
        } else {
            p.setColor(COLOR_MANUAL);
        }
        // After the color, which also replaces the alpha channel.
        p.setAlpha(75);

        // Face circle parameters and paint
        setFaceCircleParameters(position.x, position.y, FaceSelector.getPlaceholderMinimumRadius());
        cFace.setPaint(p);

        // Add face circle to list
        circles.add(cFace);

        // Delete circle paint
        cDelete.setColor(COLOR_DELETE);

        // Add delete circle to list
        circles.add(cDelete);

        // Resize circle paint
        cResize.setColor(COLOR_RESIZE);

        // Add resize circle to list
        circles.add(cResize);

    }

    // Constructor with delete and resize buttons, for a detected or a manual face
    public FacePlaceholder(boolean detected) {

        // Detected face or manual face
        this.detected = detected;

        // Init
        buttons = new ArrayList<>();
        bDelete = new Button();
        bResize = new Button();

        circles = new ArrayList<>();
        cFace = new Circle();
        // The delete and resize circles are the buttons' own circles, so placing them also sets
        // the bounds the button icons are drawn into.
        cDelete = bDelete.getCircle();
        cResize = bResize.getCircle();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (detected) {
            p.setColor(COLOR_NOK);
        } else {
            p.setColor(COLOR_MANUAL);
        }
        // Alpha comes after the color because setColor also replaces the alpha channel. 75 of 255
        // is about 29% opacity.
        p.setAlpha(75);

        // Face circle paint
        cFace.setPaint(p);

        // Add face circle to list
        circles.add(cFace);

        // Delete circle paint
        cDelete.setColor(COLOR_DELETE);

        // Add delete circle to list
        circles.add(cDelete);

        // Resize circle paint
        cResize.setColor(COLOR_RESIZE);

        // Add resize circle to list
        circles.add(cResize);

    }

    /**
     * Rebuilds a placeholder from toBundle() output, so the keys must match. The handled state and
     * the FaceDetector.Face are not stored.
     */
    public static FacePlaceholder create(Bundle fp) {
        FacePlaceholder tempFP = new FacePlaceholder(fp.getBoolean("detected"));
        tempFP.setFaceCircleParameters(fp.getFloat("x"), fp.getFloat("y"), fp.getFloat("radius"));
        // The binding flag is restored only after the circles are placed, so the resize radius set
        // during restore is the unbound 50 until the next placement.
        tempFP.setBindResizeButtonRadiusToInitialDeleteButtonRadius(
                fp.getBoolean("bindResizeButtonRadiusToInitialDeleteButtonRadius"));
        // Restoring this keeps a detected placeholder from being shifted by the bias a second
        // time.
        tempFP.biasApplied = fp.getBoolean("biasApplied");
        return tempFP;
    }

    public void setBindResizeButtonRadiusToInitialDeleteButtonRadius(
            boolean bindResizeButtonRadiusToInitialDeleteButtonRadius) {
        this.bindResizeButtonRadiusToInitialDeleteButtonRadius =
                bindResizeButtonRadiusToInitialDeleteButtonRadius;
    }

    public boolean getBindResizeButtonRadiusToInitialDeleteButtonRadius() {
        return bindResizeButtonRadiusToInitialDeleteButtonRadius;
    }


    /**
     * The two-argument getDrawable exists from API 21. res must already be set.
     */
    private Drawable getDrawable(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return res.getDrawable(id, null);
        } else {
            return res.getDrawable(id);
        }
    }

    public Bundle toBundle() {
        Bundle fpb = new Bundle();

        // Pass face parameters read back by create()
        fpb.putBoolean("detected", detected);
        // This is the current face circle center, including any bias or moves, not the detector's
        // midpoint.
        fpb.putFloat("x", getFaceCircleMidpoint().x);
        fpb.putFloat("y", getFaceCircleMidpoint().y);
        fpb.putFloat("radius", getFaceCircleRadius());
        fpb.putBoolean("bindResizeButtonRadiusToInitialDeleteButtonRadius", getBindResizeButtonRadiusToInitialDeleteButtonRadius());
        fpb.putBoolean("biasApplied", biasApplied);

        // Return
        return fpb;
    }

    /**
     * Must be called before draw() to get icons. The resize icon is tinted blue with MULTIPLY
     * after its drawable is set, since tinting needs an existing drawable.
     */
    public void setResources(Resources resources) {
        res = resources;

        // Assign delete drawable
        bDelete.setDrawable(getDrawable(res_id_delete));

        // Assign resize drawable
        bResize.setDrawable(getDrawable(res_id_resize));

        // Set resize drawable color to COLOR_RESIZE
        bResize.setDrawableColor(COLOR_RESIZE);

    }


    // Calculate the distance between a corner of the face circle (squared NW or SE corner) and the perimeter of the circle
    private float calculateDistanceFromFaceCornerToCirclePerimeter() {

        // Distance between diagonal corner and circle perimeter
        float distance = (float) ((Math.sqrt(2) - 1) * cFace.getRadius());

        // A corner of the bounding square lies r·√2 from the center, so the gap to the perimeter
        // is (√2 − 1)·r. For r = 100 that is about 41.4.
        return distance;
    }

    // Calculate the distance between a point and the perimeter of a face circle
    private float calculateDistanceFromPointToCirclePerimeter(PointF a) {

        // Distance between p and center of face circle
        float d = calculateDistanceFromPointToFaceCircleCenter(a);

        // Distance from p to face circle perimeter
        float distanceFromP = (float) (d * (Math.sqrt(2) - 1));

        return distanceFromP;
    }

    // Calculate the distance between two PointFs
    private double distance(PointF a, PointF b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    // Calculate the distance between a point a and the face circle center
    private float calculateDistanceFromPointToFaceCircleCenter(PointF a) {

        // Distance between p and center of face circle
        return (float) distance(cFace.getCenter(), a);
    }

    // Set delete circle parameters (radius, x, y)
    private void setDeleteCircleParametersInRelationToFace(Circle face) {

        // This must be done once. The delete circle radius does not change afterwards.
        if (cDelete.getRadius() <= 0) {
            // Radius
            float distance = calculateDistanceFromFaceCornerToCirclePerimeter();
            // The radius is min(gap, 50). For r = 100 it is 41.4, and for r = 200 the gap of 82.8
            // is capped at 50. It is computed only at the first placement, while the radius is
            // still the unsized -1, and stays fixed afterwards.
            float radius = 0;
            if (distance > resizeCircleRadius) {
                radius = resizeCircleRadius;
            } else {
                radius = distance;
            }

            cDelete.setRadius(radius);
        }

        // Place the delete circle at the upper right corner of the face square
        cDelete.setX(face.getSE().x);
        // Right edge from SE and top edge from NW give the upper right corner, since screen y
        // grows downward.
        cDelete.setY(face.getNW().y);
    }

    /**
     * Moves only the center. The radius is unchanged.
     */
    private void setResizeCirclePosition(PointF position) {
        cResize.setX(position.x);
        cResize.setY(position.y);
    }

    private void setResizeCirclePositionWhileKeepingCourse(PointF previousPoint) {
        // Get current face circle radius
        float faceRadius = cFace.getRadius();

        // Get position of center of face circle
        float faceX = cFace.getX();
        float faceY = cFace.getY();

        // Calculate new distance between current position of resize circle and face circle center
        float offset = Math.min(previousPoint.x, previousPoint.y);
        float distance = calculateDistanceFromPointToFaceCircleCenter(new PointF(offset, offset));

        // Calculate new position along the resize circle's angle
        float newX = faceX + (resizeCircleAngleCos * distance);
        float newY = faceY + (resizeCircleAngleSin * distance);

        // Set position
        cResize.setX(newX);
        cResize.setY(newY);
    }


    // Returns the point on the face circle perimeter at the given angle
    private PointF calculatePositionOnFaceCirclePerimeterAtAngle(float angle) {
        float r = cFace.getRadius();
        float faceX = cFace.getX();
        float faceY = cFace.getY();
        // The offsets are r·cos and r·sin of the angle. At 45° and r = 100, the point is
        // (x + 70.7, y + 70.7).
        PointF position = new PointF(faceX + r * (float) Math.cos(angle), faceY + r * (float) Math.sin(angle));
        return position;
    }

    // Set resize circle parameters
    private void setResizeCircleParametersInRelationToFace(Circle face) {
        // This runs on every placement, so a change to the binding flag takes effect at the next
        // move or resize.
        if (bindResizeButtonRadiusToInitialDeleteButtonRadius) {
            // Set radius to same as delete button
            cResize.setRadius(cDelete.getRadius());
        } else {
            // Set resize circle radius to a fixed value
            cResize.setRadius(resizeCircleRadius);
        }
        // Position in relation to the face circle's perimeter
        setResizeCirclePosition(calculatePositionOnFaceCirclePerimeterAtAngle(resizeCirclePositionInRadians));
    }

    // Place the resize circle on the face circle perimeter at the resize circle's angle
    private void setResizeCirclePositionInRelationToFace(Circle face) {
        // Fixed resize circle radius
        cResize.setRadius(resizeCircleRadius);

        // Calculate resize circle position once
        float faceRadius = face.getRadius();
        float faceX = face.getX();
        float faceY = face.getY();

        // Set position
        float newX = faceX + (resizeCircleAngleCos * faceRadius);
        float newY = faceY + (resizeCircleAngleSin * faceRadius);
        cResize.setX(newX);
        cResize.setY(newY);
    }

    /**
     * The delete circle must be placed before the resize circle, because a bound resize radius
     * copies the delete radius.
     */
    public void setFaceCircleParameters(float x, float y, float radius) {
        cFace.setX(x);
        cFace.setY(y);
        cFace.setRadius(radius);

        // Sort out delete button position
        setDeleteCircleParametersInRelationToFace(cFace);

        // Sort out resize button position
        setResizeCircleParametersInRelationToFace(cFace);
    }

    // Custom for when a face has been detected by the FaceDetector
    public void setFaceCircleParameters(FaceDetector.Face face) {
        // Kept for getFaceMidpoint(), which applyBiasForDetectedFace() reads.
        this.face = face;

        // Real position of face
        PointF position = new PointF();
        // FaceDetector reports the point midway between the eyes. The circle is centered there.
        face.getMidPoint(position);
        cFace.setX(position.x);
        cFace.setY(position.y);

        // Determine radius
        float radius = 0;
        // The radius is max(2 × eyesDistance, minimum). Eyes 40 apart give 80, unless the minimum
        // is larger.
        if (face.eyesDistance() * 2 >= FaceSelector.getPlaceholderMinimumRadius()) {
            radius = face.eyesDistance() * 2;
        } else {
            radius = FaceSelector.getPlaceholderMinimumRadius();
        }
        cFace.setRadius(radius);

        // Sort out delete button position
        setDeleteCircleParametersInRelationToFace(cFace);

        // Sort out resize button position
        setResizeCircleParametersInRelationToFace(cFace);
    }

    // Translate a detected face circle by the given bias, only once
    public void applyBiasForDetectedFace(PointF bias) {
        // Manual placeholders ignore the bias. The shift is measured from the detector's midpoint,
        // not the current center, so earlier moves are discarded. This needs
        // setFaceCircleParameters(Face) first.
        if (detected && !biasApplied) {
            PointF faceMidpoint = getFaceMidpoint();
            cFace.setX(faceMidpoint.x + bias.x);
            cFace.setY(faceMidpoint.y + bias.y);

            // Sort out delete button position
            setDeleteCircleParametersInRelationToFace(cFace);

            // Sort out resize button position
            setResizeCircleParametersInRelationToFace(cFace);

            // Mark as applied
            biasApplied = true;
        }
    }


    // Set face circle paint color
    public void setFaceCirclePaint(Paint p) {
        cFace.setPaint(p);
    }

    // Resize the face circle in accordance to a tap-point representing a distance away from the face's center
    public void resizeAccordingTo(MotionEvent event, PointF firstResizePlaceDrawnPoint) {
        // Get tap point
        PointF tap = new PointF(event.getX(), event.getY());

        // Apply horizontal translation to tap point if an initial touch point for a resize was recorded
        if (firstResizePlaceDrawnPoint != null) {
            // Only x is shifted. y stays as tapped.
            tap.x += firstResizePlaceDrawnPoint.x;
        }

        // Set new resize circle position
        setResizeCirclePosition(tap);

        // Calculate distance between tap point and center of the face circle
        float newCircleRadius = (float) FaceSelector.distance(cFace.getCenter(), tap);

        // Set new radius
        // First, determine whether the new radius is big enough
        Log.i(TAG, "previous face radius: " + cFace.getRadius());
        // A radius under the minimum is not clamped to it. The previous radius is kept instead,
        // while the resize circle still follows the tap.
        if (newCircleRadius < FaceSelector.getPlaceholderMinimumRadius()) {
            Log.i(TAG, "new radius candidate is too short, will use current radius instead.");
            newCircleRadius = cFace.getRadius();
        }

        // Only the delete circle is re-placed after this. The resize circle stays at the tap
        // point.
        cFace.setRadius(newCircleRadius);
        Log.i(TAG, "new face radius: " + newCircleRadius);

        // Move the center while resizing
        if (moveCenterOnResize) {
            // Calculate deltas between tap point and face center
            float dx = tap.x - cFace.getX();
            float dy = tap.y - cFace.getY();

            // Normalize asymmetric rectangle
            float normalizedDelta = Math.min(Math.abs(dx), Math.abs(dy));

            moveTo(cFace.getX() + (normalizedDelta / 2), cFace.getY() + (normalizedDelta / 2));
        }

        // Move delete button accordingly
        setDeleteCircleParametersInRelationToFace(cFace);
    }

    // Move the face circle by a given delta
    public void moveBy(float deltaX, float deltaY) {
        moveTo(cFace.getX() + deltaX, cFace.getY() + deltaY);
    }

    // Move the face circle to a given position
    public void moveTo(float x, float y) {
        // Both buttons are re-placed from the new center, so the resize circle leaves the tap
        // point.
        cFace.setX(x);
        cFace.setY(y);

        // Move dependent buttons too
        setDeleteCircleParametersInRelationToFace(cFace);
        setResizeCircleParametersInRelationToFace(cFace);
    }

    /**
     * Requires a detected face to have been set. Returns the detector's point, not the circle
     * center.
     */
    public PointF getFaceMidpoint() {
        PointF p = new PointF();
        face.getMidPoint(p);
        return p;
    }

    /**
     * Returns the circle's own PointF. Changing it bypasses setX/setY and leaves the bounding
     * square stale.
     */
    public PointF getFaceCircleMidpoint() {
        return cFace.getCenter();
    }

    public float getFaceCircleRadius() {
        return cFace.getRadius();
    }

    /**
     * setRadius replaces the NW and SE objects, so references held from here go stale after a
     * radius change.
     */
    public PointF getFaceNW() {
        return cFace.getNW();
    }

    public PointF getFaceSE() {
        return cFace.getSE();
    }

    public PointF getDeleteButtonMidpoint() {
        return null;
    }

    public PointF getDeleteCircleMidpoint() {
        return cDelete.getCenter();
    }

    public float getDeleteCircleRadius() {
        return cDelete.getRadius();
    }

    public PointF getResizeCircleMidpoint() {
        return cResize.getCenter();
    }

    public float getResizeCircleRadius() {
        return cResize.getRadius();
    }

    public boolean wasDetected() {
        return detected;
    }

    public boolean hasEqualParameters(FacePlaceholder aPlaceholder) {
        // Exact float comparison of center and radius only. Paint, detected and handled are
        // ignored.
        return ((aPlaceholder.getFaceCircleMidpoint().x == this.getFaceCircleMidpoint().x) &&
                (aPlaceholder.getFaceCircleMidpoint().y == this.getFaceCircleMidpoint().y)) &&
                (aPlaceholder.getFaceCircleRadius() == this.getFaceCircleRadius());
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Only true changes anything visible. Passing false does not restore the color or the buttons.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
        // Set colors of the face box, making it OK
        if (this.handled) {
            Paint p = cFace.getPaint();
            p.setColor(COLOR_OK);
            p.setAlpha(75);
            cFace.setPaint(p);

            // Hide delete and resize buttons
            setShowDeleteCircle(false);
            setShowResizeCircle(false);
        }

    }

    /**
     * Returns every circle hit, so overlaps give several tags and a miss gives an empty list.
     * Visibility flags are not checked, so hidden buttons still register hits.
     */
    public List<String> gotHit(PointF a) {
        List<String> returnThese = new ArrayList<>();

        boolean faceCircleHit = cFace.isInside(a);
        boolean deleteCircleHit = cDelete.isInside(a);
        boolean resizeCircleHit = cResize.isInside(a);

        if (faceCircleHit) {
            returnThese.add("face");
        }
        if (deleteCircleHit) {
            returnThese.add("delete");
        }
        if (resizeCircleHit) {
            returnThese.add("resize");
        }

        return returnThese;
    }

    public void setShowDeleteCircle(boolean showDeleteCircle) {
        this.showDeleteCircle = showDeleteCircle;
    }

    public boolean isDeleteCircleShown() {
        return showDeleteCircle;
    }

    public void setShowResizeCircle(boolean showResizeCircle) {
        this.showResizeCircle = showResizeCircle;
    }

    /**
     * Makes the delete circle visible again and redraws the whole placeholder.
     */
    public void returnDeleteCircle(Canvas canvas) {
        setShowDeleteCircle(true);
        draw(canvas);
    }

    public void move(MotionEvent e, Canvas c) {
        move(new PointF(e.getX(), e.getY()), c);
    }

    public void move(PointF e, Canvas c) {

    }

    public void resize(MotionEvent e, Canvas c) {
        resize(new PointF(e.getX(), e.getY()), c);
    }

    public void resize(PointF e, Canvas c) {

    }

    public void delete(MotionEvent e, Canvas c) {
        delete(new PointF(e.getX(), e.getY()), c);
    }

    public void delete(PointF e, Canvas c) {

    }


    // Draw a given circle
    private void drawCircle(Circle aCircle, Canvas c) {
        c.drawCircle(aCircle.getX(), aCircle.getY(), aCircle.getRadius(), aCircle.getPaint());
    }

    /**
     * Draws at a fixed 300×300 at the canvas origin, regardless of the circle positions.
     */
    @Deprecated
    public void drawDeleteFromDrawable(Canvas c) {
        Drawable d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = res.getDrawable(R.drawable.ic_delete_512px, null);
        } else {
            d = res.getDrawable(R.drawable.ic_delete_512px);
        }
        Rect delete = new Rect(0, 0, 300, 300);
        d.setBounds(delete);
        d.draw(c);
    }

    @Deprecated
    public void drawResizeFromDrawable(Canvas c) {
        Drawable d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = res.getDrawable(R.drawable.ic_resize_512dp_white, null);
        } else {
            d = res.getDrawable(R.drawable.ic_resize_512dp_white);
        }
        Rect resize = new Rect(0, 0, 300, 300);
        d.setBounds(resize);
        d.draw(c);
    }

    /**
     * The face is drawn first so the buttons paint over it.
     */
    public void draw(Canvas c) {

        // Draw the face circle
        drawCircle(cFace, c);

        // Draw delete button if applicable
        if (showDeleteCircle) {
            bDelete.draw(c);
        }

        // Draw resize button if applicable
        if (showResizeCircle) {
            bResize.draw(c);
        }
    }

    // Draw face rectangle
    public void drawFaceRectangle(Canvas c) {
        // Paint
        Paint p = new Paint();
        p.setColor(Color.YELLOW);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);

        // 1-pixel yellow outline of the face's bounding square.
        c.drawRect(cFace.getNW().x, cFace.getNW().y, cFace.getSE().x, cFace.getSE().y, p);
    }


    /**
     * Center plus a cached bounding square (nw, se) that setX, setY and setRadius keep in sync.
     */
    public class Circle {

        private PointF center;
        private float radius;
        private PointF nw;
        private PointF se;
        private Paint paint;

        /**
         * Radius -1 marks an unsized circle. isInside never matches it, and the delete circle
         * sizing treats radius ≤ 0 as "not yet sized".
         */
        public Circle() {

            // Initialize radius
            radius = -1;

            // Paint object
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Center parameters
            center = new PointF();

            // Square parameters
            nw = new PointF();
            se = new PointF();

        }

        public Circle(float x, float y, float radius) {

            // Radius
            this.radius = radius;

            // Center parameters
            center = new PointF(x, y);

            // Square parameters
            nw = new PointF(x - radius, y - radius);
            se = new PointF(x + radius, y + radius);

            // Paint object
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        }

        // Copy constructor; the paint object is shared
        public Circle(Circle aCircle) {

            // Radius
            this.radius = aCircle.radius;

            // Center parameters
            center = new PointF(aCircle.center.x, aCircle.center.y);

            // Square parameters
            nw = new PointF(center.x - radius, center.y - radius);
            se = new PointF(center.x + radius, center.y + radius);

            // Paint object
            this.paint = aCircle.paint;

        }

        // Get center
        public PointF getCenter() {
            return center;
        }

        // Get nw
        public PointF getNW() {
            return nw;
        }

        // Get se
        public PointF getSE() {
            return se;
        }

        // Get x
        public float getX() {
            return center.x;
        }

        // Set x
        public void setX(float x) {
            // Set center parameter
            center.x = x;
            // Consequently, set square parameters
            nw.x = x - radius;
            // With the default radius of -1 the square is inverted (nw.x = x + 1, se.x = x − 1)
            // until setRadius runs.
            se.x = x + radius;
        }

        // Get y
        public float getY() {
            return center.y;
        }

        // Set y
        public void setY(float y) {
            // Set center parameter
            center.y = y;
            // Set square parameters
            nw.y = y - radius;
            se.y = y + radius;
        }

        // Get radius
        public float getRadius() {
            return radius;
        }

        // Set radius
        public void setRadius(float r) {
            // Set radius
            this.radius = r;
            // Set square parameters
            nw = new PointF(center.x - radius, center.y - radius);
            // New objects are created here rather than updating the old ones in place.
            se = new PointF(center.x + radius, center.y + radius);
        }

        // Get paint
        public Paint getPaint() {
            return paint;
        }

        // Calculate the distance between a point and the center of this circle
        private float distanceToCenter(PointF a) {

            // Distance between p and center of this circle
            return (float) Math.sqrt(Math.pow(center.x - a.x, 2) + Math.pow(center.y - a.y, 2));
        }

        // Check if a point is inside this circle
        public boolean isInside(PointF p) {

            // First measure distance from center
            float d = distanceToCenter(p);
            // Strict comparison, so a point exactly on the perimeter is outside.
            boolean tapped = (d < radius);

            return tapped;
        }

        // Return a rectangle representing the border of the circle
        public Rect getBounds() {
            // Rounded for drawable bounds. Center (100, 100) with r = 41.4 gives Rect(59, 59, 141,
            // 141).
            return new Rect(Math.round(nw.x), Math.round(nw.y), Math.round(se.x), Math.round(se.y));
        }

        // Set paint
        public void setPaint(Paint paint) {
            this.paint = paint;
        }

        // Set paint color
        public void setColor(int color) {
            // Changes the paint in place, so any circle sharing it via the copy constructor
            // changes too.
            this.paint.setColor(color);
        }

        // Draw to canvas
        public void draw(Canvas c) {

            c.drawCircle(getX(), getY(), getRadius(), getPaint());

        }
    }

    /**
     * Draws its icon into the circle's bounding square when one is set, otherwise the plain
     * circle.
     */
    public class Button {

        private Circle circle;
        private Drawable drawable;

        public Button() {

            // Circle parameters
            circle = new Circle();

        }

        public Circle getCircle() {
            return circle;
        }

        public void setDrawable(Drawable d) {
            drawable = d;
        }

        public void setDrawableColor(int color) {
            // MULTIPLY on a white icon yields the given color. Requires setDrawable first.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        public void draw(Canvas c) {
            if (drawable == null) {
                circle.draw(c);
            } else {
                drawable.setBounds(circle.getBounds());
                drawable.draw(c);
            }
        }
    }
}
