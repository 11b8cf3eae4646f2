/*
 * Applies one Matrix to the drawn content. Pinch and double tap scale it around the touch point
 * between 1x and 3x, and a drag translates it only while zoomed. After every change
 * limitTranslation pulls the content back so it still covers the view, and onDraw concatenates the
 * matrix before the drawee draws. Touch handling asks the parent not to intercept while zoomed or
 * while more than one finger is down.
 */
package im.weshine.funny.ui.custom.frescozoom.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.GenericDraweeView;

/**
 * Fresco drawee view that zooms by pinch and double tap and pans while zoomed. While it is not
 * zoomed it leaves touch interception to its parent, so a ViewPager around it can still page.
 */
public class ZoomableDraweeView extends GenericDraweeView {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix transform = new Matrix();
    /**
     * Scratch buffers reused on every matrix read and rect mapping, so no allocation happens per
     * event.
     */
    private final float[] values = new float[9];
    private final RectF mapped = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: it resets to 1x when zoomed, and otherwise zooms to 2x about
                // the tap point.
                if (isZoomed()) {
                    transform.reset();
                    invalidate();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No panning at 1x, where the content already fills the view.
                if (!isZoomed()) {
                    return false;
                }
                transform.postTranslate(-distanceX, -distanceY);
                limitTranslation();
                invalidate();
                return true;
            }
        });
    }

    /** Current zoom factor, 1 when not zoomed. */
    public float getScale() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        // The small margin above 1 treats tiny leftovers from pinching back as not zoomed.
        return getScale() > 1.01f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the resulting scale, e.g. at 2.5x a factor of 1.5 would give 3.75, so the target
        // is 3 and the matrix is scaled by 1.2.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        transform.postScale(target / scale, target / scale, focusX, focusY);
        limitTranslation();
        invalidate();
    }

    /** Keeps the zoomed content covering the view, so no empty border can be dragged in. */
    private void limitTranslation() {
        // Maps the view's own rectangle through the matrix to see where the content's edges land.
        mapped.set(0, 0, getWidth(), getHeight());
        transform.mapRect(mapped);
        float dx = 0;
        float dy = 0;
        // With scale at least 1 the mapped rect is never smaller than the view, so on each axis at
        // most one side can show a gap, e.g. left at 30 is shifted by -30.
        if (mapped.left > 0) {
            dx = -mapped.left;
        } else if (mapped.right < getWidth()) {
            dx = getWidth() - mapped.right;
        }
        if (mapped.top > 0) {
            dy = -mapped.top;
        } else if (mapped.bottom < getHeight()) {
            dy = getHeight() - mapped.bottom;
        }
        transform.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        if (parent != null) {
            // Recomputed on every event, so the parent regains interception once the zoom is back
            // at 1x with one finger down.
            parent.requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        super.onTouchEvent(event);
        // Always consumes the event, so the detectors keep receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore limit the matrix to this view's content drawing.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
