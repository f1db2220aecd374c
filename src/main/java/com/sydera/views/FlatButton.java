/*
 * Draws a button as a flat rectangle on a transparent background, swaps the background and text
 * colors while it is pressed, and can tilt in 3D as it is touched. The constructors read colors
 * and the tilt flag from XML when they are given, then init creates the shared paint and a
 * Tiltable bound to this view. onTouchEvent feeds the tilt helper and switches the paint's color.
 * onDraw draws the rectangle and the text between the helper's preDraw and postDraw.
 */
package com.sydera.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.sydera.kash_android.R;

public class FlatButton extends Button {

    /**
     * Inset in pixels on each side of the drawn rectangle. On a 100x40 canvas the rectangle spans
     * 4..96 across and 4..36 down.
     */
    private int mBackgroundPadding = 4;
    private Paint mBackgroundPaint;
    private int mDefaultBackgroundColor = Color.argb(255, 221, 221, 221);
    private int mPressedBackgroundColor = Color.argb(255, 221, 221, 221);
    private int mDefaultTextColor = Color.BLACK;
    private int mPressedTextColor = Color.BLACK;
    private boolean mEnableTilt = true;
    /**
     * Created in init on every constructor path. When tilt is disabled it is still created but
     * never called.
     */
    private Tiltable mTiltable;

    public FlatButton(Context context) {
        super(context);
        init();
    }

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FlatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setDefaultTextColor(int color) {
        mDefaultTextColor = color;
        this.setTextColor(mDefaultTextColor);
    }

    /**
     * Only stored here. It takes effect on the next ACTION_DOWN.
     */
    public void setPressedTextColor(int color) {
        mPressedTextColor = color;
    }

    public void setDefaultBackgroundColor(int color) {
        if (mDefaultBackgroundColor != color) {
            mDefaultBackgroundColor = color;
            mBackgroundPaint.setColor(mDefaultBackgroundColor);
            this.invalidate();
        }
    }

    /**
     * Like the pressed text color, this is applied on the next press, so no redraw is needed here.
     */
    public void setPressedBackgroundColor(int color) {
        if (mPressedBackgroundColor != color) {
            mPressedBackgroundColor = color;
        }
    }

    protected void clearBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Initialize control with the styled attributes, and clear default background
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlatButton);

        mDefaultBackgroundColor = typedArray.getColor(R.styleable.FlatButton_defaultBackgroundColor, mDefaultBackgroundColor);
        mPressedBackgroundColor = typedArray.getColor(R.styleable.FlatButton_pressedBackgroundColor, mPressedBackgroundColor);
        mDefaultTextColor = typedArray.getColor(R.styleable.FlatButton_defaultTextColor, mDefaultTextColor);
        mPressedTextColor = typedArray.getColor(R.styleable.FlatButton_pressedTextColor, mPressedTextColor);
        mEnableTilt = typedArray.getBoolean(R.styleable.FlatButton_tilt, mEnableTilt);

        typedArray.recycle();

        init();
    }

    /**
     * Shared tail of all constructors. Any attributes must already be read, because the paint and
     * the text color come from the fields.
     */
    private void init() {
        // Removes the platform button background so that only the rectangle drawn in onDraw shows
        // behind the text.
        clearBackground();
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(mDefaultBackgroundColor);
        this.setTextColor(mDefaultTextColor);
        mTiltable = new Tiltable(this);
    }

    /**
     * Handle touch to update button state and tilt, then invalidate the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mEnableTilt) {
            mTiltable.onTouchEvent(event);
        }

        // ACTION_MOVE and other actions leave the colors unchanged. A drag keeps the pressed look
        // until the finger lifts or the gesture is canceled.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mBackgroundPaint.setColor(mPressedBackgroundColor);
                this.setTextColor(mPressedTextColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBackgroundPaint.setColor(mDefaultBackgroundColor);
                this.setTextColor(mDefaultTextColor);
                break;
        }

        postInvalidate();

        // Delegating to the superclass keeps the button's normal click and pressed-state handling.
        return super.onTouchEvent(event);
    }

    /**
     * Draw the button
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (mEnableTilt) {
            // preDraw concatenates the tilt matrix onto the canvas without saving the canvas, so
            // the background and the text below are both drawn tilted.
            mTiltable.preDraw(canvas);
        }

        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // Draw the background
        canvas.drawRect(mBackgroundPadding, mBackgroundPadding, width - mBackgroundPadding,
                height - mBackgroundPadding, mBackgroundPaint);
        // Draw the text on top of the background
        super.onDraw(canvas);

        if (mEnableTilt) {
            mTiltable.postDraw(canvas);
        }
    }
}
