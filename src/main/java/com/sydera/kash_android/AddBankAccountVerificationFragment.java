package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.controls.dialogs.ExecutionForwardingStateDialog;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.views.FlatButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Third-level fragment in the flow of adding a bank (unverified or verified)
 *
 *
 */
public class AddBankAccountVerificationFragment extends Fragment {
    /**
     * Text view hosting the routing number
     */
    private TextView mRoutingTextView;

    /**
     * Text view hosting the account number
     */
    private TextView mAccountTextView;

    /**
     * Text view hosting the message of verification
     */
    private TextView mMicroPaymentTextView;

    /**
     * Button for adding a new bank account
     */
    private FlatButton mAddButton;

    /**
     * Application settings accessor
     */
    private Settings mSettings;

    /**
     * Application resources accessor
     */
    private Resources mResources;

    /**
     * Routing number
     */
    private String mRoutingNumber;

    /**
     * Account number
     */
    private String mAccountNumber;
    
    /**
     * Flag stating if the verification is instant or no
     */
    private boolean mInstantlyVerify;

    /**
     * User agreement checkbox
     */
    private CheckBox mUserAgreementCheckBox;

    /**
     * User agreement text view
     */
    private TextView mUserAgreementTextView;

    /**
     * Reference to the activity containing this fragment so that it can call the
     * callbacks defined in the interface.
     */
    private IBankAccountConfirmation mInterface;

    /**
     * Bank account verification execution dialog
     */
    private ExecutionForwardingStateDialog mDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        // The cast must happen here, before any view or network callback runs, because the add
        // flow reports completion only through mInterface; a host activity that does not implement
        // the interface fails immediately instead of later.
        super.onAttach(activity);

        // This is necessary in order for the fragment to be able to pass data and events back to the activity
        try {
            // Cast activity as IBankAccountConfirmation since the activity needs to implement this interface
            mInterface = (IBankAccountConfirmation) activity;
        } catch (ClassCastException e) {
            // Put together the exception message
            String exceptionMessage = activity.toString() + " must implement IBankAccountConfirmation";

            // Throw exception
            throw new ClassCastException(exceptionMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources and settings are captured once here so the network callbacks below can read
        // them without calling back into the fragment after it may have been detached.
        super.onCreate(savedInstanceState);

        // Initialize resources accessor
        mResources = getResources();

        // Initialize settings accessor
        mSettings = KashApplication.getSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate views
        View rootView = inflater.inflate(R.layout.fragment_add_bank_account_verification, container, false);
        // On a recreated view these fields still hold the numbers from the previous pass, so the
        // text views are refilled before the arguments are read again.
        mRoutingTextView = (TextView) rootView.findViewById(R.id.routingTextView);
        if (mRoutingNumber != null) {
            mRoutingTextView.setText(mRoutingNumber);
        }
        mAccountTextView = (TextView) rootView.findViewById(R.id.accountTextView);
        if (mAccountNumber != null) {
            mAccountTextView.setText(mAccountNumber);
        }
        mMicroPaymentTextView = (TextView) rootView.findViewById(R.id.microPaymentTextView);
        
        // Initialize the value of the instant verification
        mInstantlyVerify = false;
        
        // Retrieve all needed parameters from the arguments
        Bundle args = this.getArguments();
        // With no arguments, mInstantlyVerify stays false and the micro payment text keeps
        // whatever visibility the layout gives it.
        if (args != null) {
            // Retrieve the arguments
            String routingNumber = args.getString("routingNumber");
            String accountNumber = args.getString("accountNumber");
            
            // Update the routing & account number if needed
            if ((routingNumber != null) && (accountNumber != null)) {
                // Update state
                mRoutingNumber = routingNumber;
                // Both numbers must be present together; if either is missing, the previous values
                // stay and the add request is sent with them, which may be null.
                mAccountNumber = accountNumber;
                
                // Update views if needed
                if (mRoutingTextView != null) {
                    mRoutingTextView.setText(mRoutingNumber);
                }
                // This checks the number rather than the view, but mAccountTextView was already
                // assigned above, so the call does not hit a null view here.
                if (mAccountNumber != null) {
                    mAccountTextView.setText(mAccountNumber);
                }
                
                // Mark the verification as instant
                mInstantlyVerify = true;
            }
            
            // Overwrite with the flag passed in the arguments
            mInstantlyVerify = args.getBoolean("instantlyVerify");
            
            // Depending on the value, update the text
            if (mInstantlyVerify) {
                // Hide the micro payment explanation
                mMicroPaymentTextView.setVisibility(View.GONE);
            }
            else {
                // Update the micro payment text to explain what will happen
                mMicroPaymentTextView.setVisibility(View.VISIBLE);
            }
        }

        // Create user agreement functionality
        mUserAgreementCheckBox = (CheckBox) rootView.findViewById(R.id.userAgreementCheckBox);
        // The listener does nothing; the checkbox state is read only when the add button is
        // pressed.
        mUserAgreementCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
            }
        });

        // Create the link for user agreement
        mUserAgreementTextView = (TextView) rootView.findViewById(R.id.userAgreementTextView);
        // Without LinkMovementMethod the ClickableSpan below would be drawn but never receive
        // taps.
        mUserAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The span is placed by searching the laid-out text for the link string, so the layout
        // text must contain that resource string exactly.
        String userAgreementText = mUserAgreementTextView.getText().toString();
        String linkText = mResources.getString(R.string.add_bank_account_verification_user_agreement_link);
        SpannableString spannableUserAgreement = new SpannableString(userAgreementText);
        ClickableSpan clickObject = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Track the desire to view the user agreement
                trackViewAgreement();

                // Get the terms and conditions web link
                String termsAndConditionsURL = mResources.getString(R.string.pad_agreement_link);

                // Open the web browser to the link passed in
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsAndConditionsURL));
                startActivity(intent);
            }
        };

        // Set the object
        int selectionStart = userAgreementText.indexOf(linkText);
        // If the link text is not found, indexOf returns -1 and setSpan throws, so the two strings
        // must stay in sync across every translation.
        spannableUserAgreement.setSpan(clickObject, selectionStart, selectionStart + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mUserAgreementTextView.setText(spannableUserAgreement);

        // Setup behavior for add to save the information
        mAddButton = (FlatButton) rootView.findViewById(R.id.addButton);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the information to our server
                boolean isCheckboxChecked = mUserAgreementCheckBox.isChecked();
                // An unchecked agreement is only tracked; no message is shown and no request is
                // sent.
                if (isCheckboxChecked) {
                    // Save the information
                    saveInformation(mRoutingNumber, mAccountNumber);
                }
                else {
                    // Track the confirmation prompt
                    trackConfirm("need agreement");
                }
            }
        });

        // Track finding the add bank step
        trackFinalAddBankStep();

        // Return the newly created view
        return rootView;
    }

    /**
     * Save the information to the server given the values
     * @param routingNumber The routing number
     * @param accountNumber The account number
     */
    private void saveInformation(final String routingNumber, final String accountNumber) {
        // Validation
        if ((mDialog == null) || (!mDialog.isShowing())) {
            // Initialize activity reference
            final Activity activity = getActivity();

            // Create the progress dialog
            mDialog = new ExecutionForwardingStateDialog(getActivity()) {
                // Everything in execute runs while the dialog is up; the dialog is handed to
                // ApiResponseHandler so the response can move it to its success or error state.
                @Override
                protected void execute() {
                    // Track the confirmation prompt
                    trackConfirm("via manual entry or instant verification");

                    // Define the API response handler to add the bank account
                    InnerApiResponseHandler addBankResponseHandler = new InnerApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Create error flag
                            boolean isError = true;

                            // Check that the data returned is correct
                            if (response.has("account")) {
                                // Success requires an "account" object; a response without it, or
                                // with any of the read keys missing, goes to the generic error
                                // path.
                                isError = false;

                                // Retrieve the account
                                try {
                                    // Retrieve the JSON object
                                    final JSONObject account = response.getJSONObject("account");

                                    // Retrieve the name
                                    String bankName = account.getString("name");

                                    // Retrieve the id
                                    String bankId = account.getString("id");

                                    // Add the information to the manager
                                    SettingsWrapper.addNewBankAccount(bankId, bankName);

                                    // Retrieve the state from the account
                                    String externalUpdateState = account.getString("verification_state");
                                    // Only a verified state moves the stored bank state forward;
                                    // either state completes through the dialog's onSuccess.
                                    if (externalUpdateState.equalsIgnoreCase(BankAccount.State.Verified.toString())) {
                                        // Move the state to verified
                                        SettingsWrapper.updateBankState(BankAccount.State.Verified);
                                    }
                                } catch (JSONException ex) {
                                    // Flag the error
                                    isError = true;

                                    // Log the fact that the data was not able to retrieve the account id
                                    CrashlyticsWrapper.logException("Failed to parse JSON response for addBankAccount()", ex);

                                    // Notify user & logging
                                    ex.printStackTrace();
                                }
                            }

                            // Check if it was error
                            if (!isError) {
                                // Track the success of this handler
                                trackSuccess();

                                // Report back to the user that success occurred
                                activity.runOnUiThread(getSuccessRunnable());
                            }
                            else {
                                // The error message that will be displayed to the user
                                final String errorDisplayMessage = "Unexpected response from Kash servers";

                                // Report back to the user that error occurred
                                activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                            }
                        }

                        // Each failure overload logs, tracks and shows the error. Because the
                        // callbacks come off the UI thread, every dialog update is posted with
                        // runOnUiThread on the activity captured before the request.
                        @Override
                        public void onFailure(Throwable e, JSONObject errorResponse) {
                            // Log the failure
                            CrashlyticsWrapper.logException("[API Web call failure] addBankAccount()", errorResponse, e);

                            // Logging & notification
                            e.printStackTrace();

                            // Retrieve the error reason
                            final String defaultErrorMessage = mResources.getString(R.string.dialog_default_error);
                            // The server's error reason is preferred, and the localized default is
                            // used only when none can be read.
                            final String errorDisplayMessage = KashApi.getApi().getErrorReason(errorResponse, defaultErrorMessage);

                            // Track the error in mixpanel
                            trackError(errorDisplayMessage);

                            // Report back to the user that error occurred
                            activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            // Log the failure
                            CrashlyticsWrapper.logException("[API Web call failure] addBankAccount(): " + errorResponse, e);

                            // Logging & notification
                            e.printStackTrace();

                            // Get the error
                            final String defaultErrorMessage = mResources.getString(R.string.dialog_default_error);
                            // A raw string body is shown to the user as is, and the default is
                            // used only when it is null.
                            final String errorDisplayMessage = (errorResponse != null) ? errorResponse : defaultErrorMessage;

                            // Track the error in mixpanel
                            trackError(errorDisplayMessage);

                            // Report back to the user that error occurred
                            activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                        }

                        // A failure with no response body falls back to the default message;
                        // unlike the other overloads it is not reported to trackError.
                        @Override
                        public void onFailure(Throwable e) {
                            // Log the failure
                            CrashlyticsWrapper.logException("[API Web call failure] addBankAccount()", e);

                            // Logging & notification
                            e.printStackTrace();

                            // Get the error
                            final String errorDisplayMessage = mResources.getString(R.string.dialog_default_error);

                            // Report back to the user that error occurred
                            activity.runOnUiThread(getErrorRunnable(errorDisplayMessage));
                        }
                    };

                    // Push the API call to add the bank account
                    KashApi.getApi().addBankAccount(mSettings.getUserId(), mSettings.getSharedSecret(), routingNumber, accountNumber,
                            mInstantlyVerify, new ApiResponseHandler(mDialog, addBankResponseHandler));
                }

                // This is reached after the success runnable completes the dialog, so the host is
                // notified for both verified and unverified accounts.
                @Override
                protected void onSuccess() {
                    if (mInterface != null) {
                        mInterface.onConfirmationComplete();
                    }
                }
            };

            // Start the progress bar to start the loading process
            mDialog.show();
        }
    }

    /**
     * Track final add bank step
     */
    private void trackFinalAddBankStep() {
        // Track the flow
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-final-step");
    }

    /**
     * Track viewing the user agreement
     */
    private void trackViewAgreement() {
        // Track the flow
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-final-step-view-agreement");
    }

    /**
     * Failed to add the bank account
     * @param reason The reason the user failed to add the bank account
     */
    private void trackError(String reason) {
        // Create failure property
        JSONObject properties = new JSONObject();

        // The put can only fail on a bad key or value, so the event is still sent without
        // properties rather than being dropped.
        try {
            // Add the reason the user failed to add their bank account
            properties.put("reason", reason);
        } catch (JSONException e) {
            // Log the exception
            e.printStackTrace();
        }

        // Track the flow
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-final-step-fail", properties);
    }

    /**
     * Track success of adding the bank account
     */
    private void trackSuccess() {
        // Track the flow
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-final-step-success");
    }

    /**
     * Track initiated confirmation of bank account
     * @param notes Notes on the action
     */
    private void trackConfirm(String notes) {
        // Create the critical data that we need in order to track the event
        JSONObject properties = new JSONObject();

        // As in trackError, a failed put still sends the event with empty properties.
        try {
            // Set the necessary data
            properties.put("notes", notes);
        } catch (JSONException e) {
            // Log the JSON Exception
            e.printStackTrace();
        }

        // Track the event
        MixpanelUtils.getInstance(getActivity()).track("app-add-bank-final-step-confirm", properties);
    }

    /**
     * Event listener for when the confirmation has responded
     */
    public interface IBankAccountConfirmation {
        /**
         * When submit happened
         */
        public void onConfirmationComplete();
    }
}
