package com.sydera.kash_android.controls.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.api.kash.ICaller;
import com.sydera.kash_android.R;
import com.sydera.views.FlatButton;

/**
 * This is an abstract alert dialog shown during a process of fund transfer, card-adding, etc.
 */
public abstract class ProgressDialog extends AlertDialog implements ICaller {
    private View mTransferringLayout;
    private TextView mTransferringTextView;
    private String mTransferringText;
    private TextView mSuccessTextView;
    private String mSuccessText;
    private ProgressBar mProgressBar;
    private View mErrorLayout;
    private FlatButton mRetryButton;
    private FlatButton mCancelButton;
    private TextView mErrorDetailsTextView;
    private View mSuccessLayout;
    private FlatButton mSuccessButton;

    /**
     * Constructor of the dialog.
     *
     * @param activity - activity
     * @param transferringText - a text displayed above the progress bar during the process. Use
     *      null to display default text.
     * @param successText - a text displayed after the successful completion of non-monitored
     *      process. Use null to display default text.
     */
    public ProgressDialog(Activity activity, String transferringText, String successText) {
        super(activity);
        mTransferringText = transferringText;
        mSuccessText = successText;
    }

    /**
     * Constructor of the dialog, to be used for monitored transfer.
     *
     * @param activity - activity
     */
    public ProgressDialog(Activity activity) {
        this(activity, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set up, so this
        // stays ahead of setView and super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Inflated with a null parent because the root is handed to setView, which attaches it to
        // the dialog's own layout.
        LinearLayout rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_progress,
                null);
        setView(rootView);

        mTransferringLayout = rootView.findViewById(R.id.transferringLayout);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.transferringProgressBar);
        // Progress runs from 0 to 100, so whoever drives it through getProgressBar sets
        // percentages.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mTransferringTextView = (TextView) rootView.findViewById(R.id.transferringTextView);
        // A null text keeps whatever default the layout gives the label.
        if (mTransferringText != null) {
            mTransferringTextView.setText(mTransferringText);
        }

        mSuccessLayout = rootView.findViewById(R.id.successLayout);
        mSuccessButton = (FlatButton) rootView.findViewById(R.id.successButton);
        mSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the subclass hook runs with the dialog already closed.
                dismiss();
                onSuccessButtonPress();
            }
        });

        mSuccessTextView = (TextView) rootView.findViewById(R.id.successTextView);
        if (mSuccessText != null) {
            mSuccessTextView.setText(mSuccessText);
        }

        mErrorLayout = rootView.findViewById(R.id.errorLayout);
        mErrorDetailsTextView = (TextView) rootView.findViewById(R.id.errorDetailsTextView);
        mCancelButton = (FlatButton) rootView.findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mRetryButton = (FlatButton) rootView.findViewById(R.id.retryButton);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry switches back to the progress view before execute, so a fast success or
                // error callback is not hidden again by this switch.
                enableTransferringView();
                execute();
            }
        });

        enableTransferringView();

        // Every view field is assigned before super.onCreate, so nothing that runs during the
        // super call finds them null.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the process is started again whenever the dialog is shown again,
        // not only the first time.
        enableTransferringView();
        execute();
    }

    /**
     * @return
     *      The progress bar of the dialog.
     */
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Enables the view of 'transferring' process.
     */
    private void enableTransferringView() {
        mSuccessLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mTransferringLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // The user cannot back out while the process is in flight; only the error view allows
        // cancelling.
        setCancelable(false);
    }

    /**
     * Enables the view of transfer error.
     *
     * @param errorDetails - the details of the error
     */
    private void enableErrorView(String errorDetails) {
        mTransferringLayout.setVisibility(View.GONE);
        mSuccessLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        // A null detail leaves the previous message, or the layout default, in place.
        if (errorDetails != null) {
            mErrorDetailsTextView.setText(errorDetails);
        }
        setCancelable(true);
    }

    /**
     * Enables the view of successful transfer.
     */
    private void enableSuccessView() {
        mTransferringLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSuccessLayout.setVisibility(View.VISIBLE);
        // Not cancelable here, so the success button is the way out and onSuccessButtonPress
        // always gets called.
        setCancelable(false);
    }

    /**
     * This method is called when the dialog starts and on retry, and initiates the execution of
     * the payment (or other process).
     */
    protected abstract void execute();

    /**
     * This method is called at once the success button is pressed in the success view, after
     * the dialog was dismissed.
     */
    protected abstract void onSuccessButtonPress();

    /**
     * @return - a runnable that is executed when the payment is successfully completed.
     */
    public Runnable getSuccessRunnable() {
        // The runnable only switches views, so it should run on the UI thread and only after
        // onCreate has set the layouts.
        return new Runnable() {
            @Override
            public void run() {
                enableSuccessView();
            }
        };
    }

    /**
     * @param errorDetails - the details of the error
     *
     * @return - a runnable that is executed when an error occurs in the process (the payment is
     *      not performed) .
     */
    public Runnable getErrorRunnable(final String errorDetails) {
        return new Runnable() {
            @Override
            public void run() {
                enableErrorView(errorDetails);
            }
        };
    }

    /**
     * The dialog counts as an active caller only while it is showing, so results arriving after it
     * is dismissed can be recognised.
     */
    @Override
    public boolean active() {
        return isShowing();
    }
}
