/*
 * Records finger strokes into one Path and draws it as a 6-pixel black anti-aliased stroke. Each
 * touch-down starts a new subpath at the touch point, hides the optional view and calls the
 * optional listener. Moves and the lift extend the line. clear empties the path, and getBitmap
 * renders the current drawing onto a white bitmap the size of the view.
 */
package com.velvatia.mobiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the strokes of a finger. The first touch hides the instruction view and tells the
 * listener; getBitmap renders the strokes on white.
 */
public class SignatureView extends View {

    public interface SignatureInteractionListener {
        void onSignatureViewTouched();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignatureInteractionListener listener;
    private View viewToHide;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    public void setSignatureInteractionListener(SignatureInteractionListener listener) {
        this.listener = listener;
    }

    public void setViewToHide(View view) {
        viewToHide = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                if (viewToHide != null) viewToHide.setVisibility(GONE);
                if (listener != null) listener.onSignatureViewTouched();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            // Other actions, such as ACTION_CANCEL, are not consumed and cause no redraw.
            default:
                return false;
        }
        // Redraws after each handled event so a segment appears as it is drawn.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public Bitmap getBitmap() {
        // Width and height are clamped to 1 because createBitmap throws for a zero size, which the
        // view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // draw paints the view, its background and the path, over the white fill.
        draw(canvas);
        return bitmap;
    }
}
