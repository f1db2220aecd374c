package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.KeyboardWrapper;
import com.sydera.kash_android.controls.ResizeFrameLayout;
import com.sydera.kash_android.controls.dialogs.ExecutionForwardingStateDialog;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.views.FlatButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Bank account verification fragment
 *
 *
 */
public class BankAccountVerificationFragment extends Fragment {
    /**
     * Whether the hovering confirm button is shown
     */
    private boolean mShowHoveringButton;

    /**
     * Hovering layout
     */
    private LinearLayout mBottonLayout;

    /**
     * Hovering confirm button
     */
    private FlatButton mHoveringConfirmButton;

    /**
     * Inline layout
     */
    private LinearLayout mInlineButtonLayout;

    /**
     * Inline confirm button
     */
    private FlatButton mInlineConfirmButton;

    /**
     * Parent layout (frame view) that allows resizing
     */
    private ResizeFrameLayout mParentLayout;

    /**
     * First transaction edit text
     */
    private EditText mFirstTransactionEditText;

    /**
     * Second transaction edit text
     */
    private EditText mSecondTransactionEditText;

    /**
     * Application resource accessor
     */
    private Resources mResources;

    /**
     * Dialog displaying the verification process
     */
    private ExecutionForwardingStateDialog mDialog;

    /**
     * Settings
     */
    private Settings mSettings;

    /**
     * Root view
     */
    private View mRootView;

    /**
     * Account id
     */
    private String mAccountId;

    /**
     * Account name
     */
    private String mAccountName;

    /**
     * Default constructor
     */
    public BankAccountVerificationFragment() {
        // Show the hovering button by default
        mShowHoveringButton = true;
    }

    /**
     * Process arguments if they're not null
     */
    public void processArguments(Bundle args) {
        // Save the arguments
        mAccountName = args.getString("account_name");
        // This is also public so a host can reuse an existing instance for another account; it
        // replaces the id and clears old amounts.
        mAccountId = args.getString("account_id");

        // Reset the input
        if (mFirstTransactionEditText != null) {
            // The edit texts exist only after onCreateView, so when this is called early it stores
            // the ids and skips the reset.
            mFirstTransactionEditText.setText("");
        }
        if (mSecondTransactionEditText != null) {
            mSecondTransactionEditText.setText("");
        }
    }

    /**
     * The button click captures the activity here, so a confirmation started on this view reports
     * to the activity that was attached when the view was created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize resources
        mResources = getResources();

        // Initialize settings accessor
        mSettings = KashApplication.getSettings();

        // Inflate view
        mRootView = inflater.inflate(R.layout.fragment_verification_confirmation, container, false);

        // Retrieve the transaction inputs
        mFirstTransactionEditText = (EditText) mRootView.findViewById(R.id.firstTransactionEditText);
        mSecondTransactionEditText = (EditText) mRootView.findViewById(R.id.secondTransactionEditText);

        // Create a reference to the activity
        final Activity activity = getActivity();

        // Retrieve the button layouts
        mBottonLayout = (LinearLayout) mRootView.findViewById(R.id.bottomLayout);
        mInlineButtonLayout = (LinearLayout) mRootView.findViewById(R.id.inlineButtonLayout);

        // Configure inline button to confirm
        mInlineConfirmButton = (FlatButton) mRootView.findViewById(R.id.inlineConfirmButton);
        mInlineConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm the verification request
                confirm(activity);
            }
        });

        // Process arguments if any were passed in
        Bundle args = this.getArguments();
        if (args != null) {
            processArguments(args);
        }

        // Return the new view
        return mRootView;
    }

    /**
     * Confirm button clicked
     */
    private void confirm(final Activity activity) {
        // Hide keyboard
        KeyboardWrapper.hideKeyboard(getActivity(), mFirstTransactionEditText);

        // Retrieving values
        final String first = mFirstTransactionEditText.getText().toString();
        final String second = mSecondTransactionEditText.getText().toString();

        // Validation
        if (validation(first, second)) {
            // While this fragment's verification dialog is showing, a second confirm is ignored.
            if ((mDialog == null) || (!mDialog.isShowing())) {
                // Create the dialog
                mDialog = new ExecutionForwardingStateDialog(activity, "Verifying...") {
                    @Override
                    protected void execute() {
                        // Add the two transactions together
                        List<String> transactions = new ArrayList<String>();
                        // The amounts are sent as typed, after only a blank check; their order
                        // matches the two fields.
                        transactions.add(first);
                        transactions.add(second);

                        // Create response handler
                        InnerApiResponseHandler handler = new InnerApiResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Update the bank state to verified
                                SettingsWrapper.updateBankState(BankAccount.State.Verified);

                                // Run completion
                                activity.runOnUiThread(getSuccessRunnable());
                            }

                            // A JSON error body may carry an "error" string that replaces the
                            // generic message; if reading it fails, the default message is kept.
                            @Override
                            public void onFailure(Throwable error, JSONObject response) {
                                // Log the failure
                                CrashlyticsWrapper.logException("[API Web call failure] verifyBankAccount()", response, error);

                                // Logging & notification
                                error.printStackTrace();

                                // Get the error
                                String defaultErrorMessage = mResources.getString(R.string.dialog_default_error);

                                // If an error response has been received, check the error message to
                                // determine the exact error that occurred
                                if ((response != null) && response.has("error")) {
                                    // Attempt to get the error description
                                    try {
                                        defaultErrorMessage = response.getString("error");
                                    }
                                    catch (JSONException e) {
                                        // Log exception
                                        e.printStackTrace();
                                    }
                                }

                                // Report back to the user that error occurred
                                activity.runOnUiThread(getErrorRunnable(defaultErrorMessage));
                            }

                            @Override
                            public void onFailure(Throwable error, String message) {
                                // Log the failure
                                CrashlyticsWrapper.logException("[API Web call failure] verifyBankAccount(): " + message, error);

                                // Logging & notification
                                error.printStackTrace();

                                // Get the error
                                String defaultErrorMessage = mResources.getString(R.string.dialog_default_error);
                                // A text body, when present, is shown as the error message.
                                String errorDisplayMessage = (message != null) ? message : defaultErrorMessage;

                                // Report back to the user that error occurred
                                activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Log the failure
                                CrashlyticsWrapper.logException("[API Web call failure] verifyBankAccount()", error);

                                // Logging & notification
                                error.printStackTrace();

                                // Get the error
                                String errorDisplayMessage = mResources.getString(R.string.dialog_default_error);

                                // Report back to the user that error occurred
                                activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                            }
                        };

                        // Verify the bank account
                        KashApi.getApi().verifyBankAccount(mSettings.getUserId(), mSettings.getSharedSecret(), mAccountId, transactions, new ApiResponseHandler(mDialog, handler));
                    }

                    // CLEAR_TASK has effect only together with NEW_TASK, so the card screen starts
                    // a fresh task and the user cannot go back into the add bank flow.
                    @Override
                    protected void onSuccess() {
                        // Go to card activity
                        Intent cardIntent = new Intent(activity, CardActivity.class);
                        cardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        cardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(cardIntent);
                    }
                };

                // Start the dialog
                mDialog.show();
            }
        }
    }

    /**
     * Validation checks if the transaction inputs are correct
     */
    private boolean validation(String first, String second) {
        // Create an error flag
        boolean isError = false;

        // Generate an appropriate error message
        String errorString = mResources.getString(R.string.fragment_bank_account_verification_error);

        // Check first transaction
        if ((first == null) || (first.trim().length() == 0)) {
            // Both fields are checked before returning, so every empty field shows its error at
            // once; input that is only spaces counts as empty.
            mFirstTransactionEditText.setError(errorString);
            isError = true;
        }

        // Check second transaction
        if ((second == null) || (second.trim().length() == 0)) {
            mSecondTransactionEditText.setError(errorString);
            isError = true;
        }

        // Return the result
        return !isError;
    }
}
