/*
 * A FrameLayout that reports changes in its measured width or height to one listener, checking
 * just before each draw instead of in onSizeChanged. initialize builds a pre-draw listener that
 * compares the measured size with the last pair it recorded. The attach and detach callbacks add
 * and remove that listener on the view tree observer. Because the recorded size starts at -1, the
 * first pre-draw after construction always counts as a change and passes -1 as oldw and oldh.
 */
package com.sydera.kash_android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class ResizeFrameLayout extends FrameLayout {

	private OnSizeChangedListener mOnSizeChangedListener;
	private int mOldHeight;
	private int mOldWidth;
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public ResizeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ResizeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ResizeFrameLayout(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		mOldHeight = -1;
		mOldWidth = -1;
		mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int newHeight = getMeasuredHeight();
				int newWidth = getMeasuredWidth();
				// The recorded size is updated even when no listener is set, so a listener set
				// later hears only about later changes, not the current size.
				if (newHeight != mOldHeight || newWidth != mOldWidth) {
					if (mOnSizeChangedListener != null) {
						mOnSizeChangedListener.onSizeChanged(newWidth, newHeight, mOldWidth, mOldHeight);
					}
					mOldWidth = newWidth;
					mOldHeight = newHeight;
				}	
				// Returning true lets this frame draw; false would cancel the drawing pass.
				return true;
			}
		};
	}

	/**
	 * The listener sits in the window's observer only while this frame is attached, so a frame
	 * removed from a window that lives on is neither kept nor called.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Passing null stops the reports, but the size is still tracked.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		mOnSizeChangedListener = onSizeChangedListener;
	}
}
