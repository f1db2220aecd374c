/*
 * An AlertDialog base that runs a subclass action when shown and displays one of three states:
 * working with a progress bar, error with a message and an OK button, or success. onCreate
 * inflates dialog_execution and wires the OK button. onStart resets the dialog to the working
 * state and calls execute(). The subclass reports back by running the runnables from
 * getSuccessRunnable or getErrorRunnable, which change views and so belong on the UI thread.
 * Success shows its view, then after SUCCESS_DELAY the finish runnable dismisses the dialog and
 * calls onSuccess, but only if the dialog is still showing.
 */
package com.sydera.kash_android.controls.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.api.kash.ICaller;
import com.sydera.kash_android.R;
import com.sydera.views.FlatButton;

import java.lang.ref.WeakReference;

abstract public class ExecutionForwardingStateDialog extends AlertDialog implements ICaller {

	private View mTransferringLayout;
	private TextView mTransferringTextView;
	private TextView mErrorDetailsTextView;
	private View mSuccessLayout;
	private View mErrorLayout;
	private FlatButton mOkButton;
	private ProgressBar mProgressBar;
	private Handler mHandler;
	private Activity mActivity;
	private String mWorkingText;
	private Resources mResources;

	public ExecutionForwardingStateDialog(Activity activity) {
		super(activity);
		mActivity = activity;
		mWorkingText = null;
		mResources = mActivity.getResources();
		// The Handler binds to the looper of the constructing thread, so the delayed finish step
		// runs there.
		mHandler = new Handler();
	}

	public ExecutionForwardingStateDialog(Activity activity, String workingText) {
		super(activity);
		mActivity = activity;
		mWorkingText = workingText;
		mResources = mActivity.getResources();
		mHandler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request and setView come before super.onCreate because AlertDialog installs
		// its content there, and window features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_execution, null);
		setView(root);
		mTransferringLayout = root.findViewById(R.id.transferringLayout);
		mTransferringTextView = (TextView) root.findViewById(R.id.transferringTextView);
		if (mWorkingText != null) {
			mTransferringTextView.setText(mWorkingText);
		}
		mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		mSuccessLayout = root.findViewById(R.id.successLayout);
		mErrorLayout = root.findViewById(R.id.errorLayout);
		mErrorDetailsTextView = (TextView) root.findViewById(R.id.errorDetailsTextView);
		mOkButton = (FlatButton) root.findViewById(R.id.okButton);
		int color = mResources.getColor(R.color.kash_dark);
		mOkButton.setDefaultBackgroundColor(color);
		mOkButton.setDefaultTextColor(Color.WHITE);
		color = mResources.getColor(R.color.kash_light);
		mOkButton.setPressedBackgroundColor(color);
		mOkButton.setPressedTextColor(Color.WHITE);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The views must be found before this call touches them; onStart repeats it so each new
		// show starts in the working state.
		enableTransferringView();
		super.onCreate(savedInstanceState);
	}
	
	@Override 	
	protected void onStart() {
		super.onStart();
		enableTransferringView();
		// onStart runs on every show, so execute() runs again each time the dialog is shown.
		execute();
	}
	
	private void enableTransferringView() {
		mSuccessLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);
		mTransferringLayout.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		// While working, the back key cannot dismiss the dialog; only the error state sets it
		// cancelable.
		setCancelable(false);
	}
	
	private void enableErrorView(String errorDetails) {
		mTransferringLayout.setVisibility(View.GONE);
		mSuccessLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.VISIBLE);
		mErrorDetailsTextView.setText(errorDetails);
		setCancelable(true);
	}
	
	private void enableSuccessView() {
		mTransferringLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);
		mSuccessLayout.setVisibility(View.VISIBLE);
		setCancelable(false);
	}
	
	protected abstract void execute();
	
	protected abstract void onSuccess();
	
	/**
	 * How long, in milliseconds, the success view stays before the finish step runs.
	 */
	private long SUCCESS_DELAY = 2000;	// milliseconds
	
	public Runnable getSuccessRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// go to success state
				enableSuccessView();
				// Posting with a delay leaves the success state visible for 2000 ms before
				// dismissal and onSuccess.
				mHandler.postDelayed(getFinishActivityRunnable(), SUCCESS_DELAY);
			}
		};
	}
	
	public Runnable getErrorRunnable(final String message) {
		return new Runnable() {
			@Override
			public void run() {
				// go to error state (FAIL)
				enableErrorView(message);
			}
		};
	}
	
	public Runnable getFinishActivityRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// The runnable already holds the dialog strongly, so get() returns it and the real
				// gate is active().
				WeakReference<ICaller> reference = new WeakReference<ICaller>(
						ExecutionForwardingStateDialog.this);
				ICaller caller = reference.get();
				if (caller == null) {
					return;
				} else if (!caller.active()) {
					return;
				}
				if (isShowing()) {
					dismiss();
				}
				onSuccess();
			}
		};
	}
	
	/**
	 * Reports whether the dialog is showing; the finish runnable uses it to decide whether to
	 * proceed.
	 */
	public boolean active() {
		return isShowing();
	}
}
