/*
 * A plain Dialog with a title, body text, an OK action and an optional cancel action. The setters
 * only store values that onCreate reads, so the title and text must be set before the first show.
 * OK and cancel each dismiss the dialog first and then run their callback if one is set. The
 * cancel view is made visible whenever a cancel callback exists, whether it was set before or
 * after onCreate.
 */
package com.sydera.kash_android.controls.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sydera.kash_android.R;

public class KashAlertDialog extends Dialog {
	
	private TextView mCancelTextView;
	private String mText;
	private String mTitle;
	private Runnable mOnOK;
	private Runnable mOnCancelled;

	public KashAlertDialog(Context context) {
		super(context);
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	/**
	 * A String argument picks this overload over Dialog's setTitle(CharSequence), so it only
	 * stores the value for onCreate and does not set the window title.
	 */
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setOnOKCallback(Runnable onDimissedCallback) {
		mOnOK = onDimissedCallback;
	}
	
	public void setOnCancelCallback(Runnable onCancelCallback) {
		mOnCancelled = onCancelCallback;
		// Before onCreate the view is still null; onCreate then checks mOnCancelled itself.
		if (mCancelTextView != null) {
			mCancelTextView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature is requested after super.onCreate, which sets no content, and before
		// setContentView, which is the order window features need.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kash_alert_dialog);
		TextView text = (TextView) findViewById(R.id.text);
		// Text and title set after onCreate are not shown, because they are read only here.
		text.setText(mText);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mTitle);
		// ok
		TextView okTextView = (TextView) findViewById(R.id.okTextView);
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnOK != null) {
					mOnOK.run();
				}
            }
        });
		mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
		// Without a cancel callback the cancel view keeps the visibility the layout gives it.
		if (mOnCancelled != null) {
			mCancelTextView.setVisibility(View.VISIBLE);
		}
		mCancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnCancelled != null) {
					mOnCancelled.run();
				}
            }
        });
	}

}
