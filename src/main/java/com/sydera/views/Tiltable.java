/*
 * Tilts a view in 3D toward the point being touched. onTouchEvent turns the touch position into X
 * and Y rotation angles. The owning view must call preDraw before drawing its content and postDraw
 * after it. preDraw applies a Camera rotation pivoted at the view center, and postDraw pops the
 * Camera state.
 */
package com.sydera.views;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

public class Tiltable  {

    private View mView;
    private Camera mCamera;
    private Matrix mMatrix;
    private float mRotateX = 0.0F;
    private float mRotateY = 0.0F;

    public Tiltable(View view) {
        mCamera = new Camera();
        mMatrix = new Matrix();

        mView = view;

        mMatrix.reset();
        mRotateX = 0.0F;
        mRotateY = 0.0F;
    }

    /**
     * Maps position over size into the range 0.5..1, with larger values near either edge. 10 of
     * 100 gives 0.1, which is flipped to 0.9; 90 of 100 stays 0.9; a touch outside the view, such
     * as -20, goes above 1 and is clamped to 1.
     */
    private float getRatio(float amount, int distance) {
        float ratio = amount / distance;
        if (ratio < .5) {
            ratio = 1f - ratio;
        }
        if (Math.abs(ratio) > 1.0f) {
            ratio = 1.0f;
        }
        return ratio;
    }

    public void onTouchEvent(MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                final float downX = e.getX();
                final float downY = e.getY();

                mRotateX = 20f * getRatio(e.getY(), mView.getHeight());
                // The half size uses integer division, so for a height of 101 the split is at 50.
                if (downY > mView.getHeight() / 2) {
                    // Reverse top and bottom
                    mRotateX *= -1.0f;
                }
                mRotateY = 5f * getRatio(e.getX(), mView.getWidth());
                if (downX < mView.getWidth() / 2) {
                    // Reverse left and right
                    mRotateY *= -1.0f;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRotateX = 0.0F;
                mRotateY = 0.0F;
                break;
        }
        mView.postInvalidate();
    }

    public void preDraw(Canvas canvas) {
        final boolean shouldRotate = !(mRotateX == 0.0F && mRotateY == 0.0F);
        if (shouldRotate) {
            mCamera.save();
            mCamera.rotate(mRotateX, mRotateY, 0.0F);
            mCamera.getMatrix(mMatrix);

            // Moves the pivot of the rotation from the top-left corner to the view center.
            mMatrix.preTranslate(-(mView.getWidth() / 2), -(mView.getHeight() / 2));
            mMatrix.postTranslate(mView.getWidth() / 2, mView.getHeight() / 2);
            canvas.concat(mMatrix);
        }
    }

    public void postDraw(Canvas canvas) {
        final boolean shouldRotate = !(mRotateX == 0.0F && mRotateY == 0.0F);
        if (shouldRotate) {
            // Pairs with mCamera.save in preDraw. Both run only while a rotation is set.
            mCamera.restore();
        }
    }
}
