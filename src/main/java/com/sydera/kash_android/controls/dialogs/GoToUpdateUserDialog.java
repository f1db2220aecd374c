/*
 * An AlertDialog that shows the dialog_update_user layout and forwards clicks on its go button to
 * an optional listener. The click does not dismiss the dialog, so closing it is left to the
 * listener or the user.
 */
package com.sydera.kash_android.controls.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.sydera.kash_android.R;
import com.sydera.views.FlatButton;

public class GoToUpdateUserDialog extends AlertDialog {
	
	private OnOkButtonClickedListener mOnOkButtonClickedListener;

	public GoToUpdateUserDialog(Context context) {
		super(context);
	}

	protected GoToUpdateUserDialog(Context context, int theme) {
		super(context, theme);
	}

	protected GoToUpdateUserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_update_user, null);
		setView(root);
		FlatButton goButton = (FlatButton) root.findViewById(R.id.goButton);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it can be set any time before the click;
				// if none is set, the click does nothing.
				if (mOnOkButtonClickedListener != null) {
					mOnOkButtonClickedListener.onOkButtonClicked();
				}
			}
		});
		// setView comes before super.onCreate, where AlertDialog installs its content.
		super.onCreate(savedInstanceState);
	}

	public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
		mOnOkButtonClickedListener = onOkButtonClickedListener;
	}

	public interface OnOkButtonClickedListener {
		public void onOkButtonClicked();
	}
}
