/*
 * Draws a loading ring: a dim full circle as the track and a bright arc over it whose sweep
 * follows the drawable's level. Each level change triggers a redraw, and alpha and the color
 * filter apply to both paints.
 */
package im.weshine.funny.ui.custom.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress image for a Fresco hierarchy: Fresco sets the level from 0 to 10000 while the image
 * loads, and this draws a ring around the centre filled in proportion to it.
 */
public class LoadingDrawable extends Drawable {

    private static final int MAX_LEVEL = 10000;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public LoadingDrawable() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is a tenth of the shorter side, e.g. 200x100 bounds give radius 10 and stroke
        // 2.5; empty bounds draw nothing.
        float radius = Math.min(bounds.width(), bounds.height()) / 10f;
        if (radius <= 0) {
            return;
        }
        float stroke = radius / 4f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        arcBounds.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        canvas.drawOval(arcBounds, trackPaint);
        // The sweep starts at 12 o'clock and is 360 * level / 10000, so level 2500 draws a quarter
        // arc.
        canvas.drawArc(arcBounds, -90, 360f * getLevel() / MAX_LEVEL, false, progressPaint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the change needs a redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Keeps the track's base 0x66 alpha ratio, e.g. alpha 255 gives 0x66 and alpha 128 gives
        // 51.
        trackPaint.setAlpha(alpha * 0x66 / 0xFF);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
