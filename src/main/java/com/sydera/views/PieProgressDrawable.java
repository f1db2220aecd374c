/*
 * Draws a circular progress indicator made of a filled background disc, a ring outline and a
 * filled wedge whose sweep follows the drawable's level. onBoundsChange builds the oval rectangles
 * that draw uses, and onLevelChange turns the level into a sweep angle. The rotation angle moves
 * the point where the wedge starts.
 */
package com.sydera.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class PieProgressDrawable extends Drawable {

    /**
     * Start angle of the arc before rotation. On an Android canvas 0 degrees points right, so the
     * default rotation of -90 makes the wedge start at the top.
     */
    private final float START_ANGLE = 0;
    private float mDrawTo;
    private float mRotationAngle;
    private Paint mBackgroundPaint;
    private Paint mForegroundPaint;
    private RectF mInnerBoundsF;
    private RectF mBoundsF;

    public PieProgressDrawable(float rotationAngle) {
        mRotationAngle = rotationAngle;
        mForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public PieProgressDrawable() {
        this(-90);
    }

    /**
     * Converts density-independent units to pixels, so 2 at density 3 gives a 6px stroke. Call
     * this before bounds are set, because onBoundsChange reads the stroke width.
     */
    public void setBorderWidth(float width, DisplayMetrics displayMetrics) {
        float widthPx = width * displayMetrics.density;
        mForegroundPaint.setStrokeWidth(widthPx);
    }

    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
    }

    public void setColor(int color) {
        mForegroundPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        // onBoundsChange must have run first; until then the rectangles are null.
        canvas.drawOval(mBoundsF, mBackgroundPaint);

        // Rotation is about the bounds center, so the ring and wedge stay in place and only the
        // start angle moves. The canvas is restored afterwards, so the host draws unrotated.
        canvas.save();
        canvas.rotate(mRotationAngle, getBounds().centerX(), getBounds().centerY());


        mForegroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(mBoundsF, mForegroundPaint);

        mForegroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(mInnerBoundsF, START_ANGLE, mDrawTo, true, mForegroundPaint);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mInnerBoundsF = new RectF(bounds);
        // Both fields refer to the same RectF, so the inset below shrinks the background disc and
        // the ring as well as the wedge.
        mBoundsF = mInnerBoundsF;

        // Inset the inner bounds by 1/2 the border width
        int borderInset = (int) (mForegroundPaint.getStrokeWidth() / 2f + .5f);
        mInnerBoundsF.inset(borderInset, borderInset);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The level is read as a percentage: level 25 gives a 90-degree sweep and level 100 a full
        // circle. Returning true only when the sweep changes tells the host when a redraw is
        // needed.
        float newDrawTo = START_ANGLE + 360 * level / 100f;
        boolean shouldInvalidate = (newDrawTo != mDrawTo);
        mDrawTo = newDrawTo;
        return shouldInvalidate;
    }

    @Override
    public void setAlpha(int alpha) {
        mForegroundPaint.setAlpha(alpha);
        mBackgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mForegroundPaint.setColorFilter(colorFilter);
        mBackgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
