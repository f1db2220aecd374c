/*
 * An AlertDialog base that runs a subclass action when shown and moves between working, error and
 * success views. Unlike a timed finish, success waits for the user. onCreate inflates
 * dialog_execution_with_success_button and wires two buttons. The success button dismisses and
 * then calls onSuccessButtonPress, and the OK button on the error view only dismisses. onStart
 * resets the dialog to working and calls execute(). The subclass reports by running the runnables
 * from getSuccessRunnable or getErrorRunnable on the UI thread.
 */
package com.sydera.kash_android.controls.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.api.kash.ICaller;
import com.sydera.kash_android.R;
import com.sydera.views.FlatButton;

public abstract class ExecutionWithSuccessButtonDialog extends AlertDialog implements ICaller {

	private View mTransferringLayout;
	private TextView mTransferringTextView;
	private TextView mErrorDetailsTextView;
	private View mSuccessLayout;
	private View mErrorLayout;
	private FlatButton mOkButton;
	private ProgressBar mProgressBar;
	private Activity mActivity;
	private String mTransferringText;
	private Resources mResources;
	private FlatButton mSuccessButton;
	private TextView mSuccessTextView;
	private String mSuccessText;

	public ExecutionWithSuccessButtonDialog(Activity activity) {
		// Null texts keep whatever the layout shows for the working and success messages.
		this(activity, null, null);
	}

	public ExecutionWithSuccessButtonDialog(Activity activity, String workingText, String successText) {
		super(activity);
		mActivity = activity;
		mTransferringText = workingText;
		mSuccessText = successText;
		mResources = mActivity.getResources();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request and setView come before super.onCreate because AlertDialog installs
		// its content there.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_execution_with_success_button, null);
		setView(root);
		mTransferringLayout = root.findViewById(R.id.transferringLayout);
		mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		mTransferringTextView = (TextView) root.findViewById(R.id.transferringTextView);
		if (mTransferringText != null) {
			mTransferringTextView.setText(mTransferringText);
		}
		// Both colors are resolved once and shared by the two buttons: dark when idle, light when
		// pressed, with white text in both.
		int dark = mResources.getColor(R.color.kash_dark);
		int light = mResources.getColor(R.color.kash_light);
		mSuccessLayout = root.findViewById(R.id.successLayout);
		mSuccessButton = (FlatButton) root.findViewById(R.id.successButton);
		mSuccessButton.setDefaultBackgroundColor(dark);
		mSuccessButton.setDefaultTextColor(Color.WHITE);
		mSuccessButton.setPressedBackgroundColor(light);
		mSuccessButton.setPressedTextColor(Color.WHITE);
		mSuccessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the subclass callback runs.
				dismiss();
				onSuccessButtonPress();
			}
		});
		mSuccessTextView = (TextView) root.findViewById(R.id.successTextView);
		if (mSuccessText != null) {
			mSuccessTextView.setText(mSuccessText);
		}
		mErrorLayout = root.findViewById(R.id.errorLayout);
		mErrorDetailsTextView = (TextView) root.findViewById(R.id.errorDetailsTextView);
		mOkButton = (FlatButton) root.findViewById(R.id.okButton);
		mOkButton.setDefaultBackgroundColor(dark);
		mOkButton.setDefaultTextColor(Color.WHITE);
		mOkButton.setPressedBackgroundColor(light);
		mOkButton.setPressedTextColor(Color.WHITE);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The views must be found before this call touches them; onStart repeats it so each show
		// starts in the working state.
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
		// The back key cannot close the success state.
		setCancelable(false);
	}

	protected abstract void execute();

	protected abstract void onSuccessButtonPress();

	/**
	 * There is no delay here; the next step waits for the success button press.
	 */
	public Runnable getSuccessRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// go to success state
				enableSuccessView();
			}
		};
	}

	public Runnable getErrorRunnable(final String errorDetails) {
		return new Runnable() {
			@Override
			public void run() {
				// go to error state (FAIL)
				enableErrorView(errorDetails);
			}
		};
	}
	
	/**
	 * Reports whether the dialog is showing.
	 */
	public boolean active() {
		return isShowing();
	}
}
