/*
 * Lets a signed-in user send an invitation to a named person, using either an email address or a
 * phone number. The Next button and the keyboard's Done action both call refer. refer runs
 * validateData, which fills mReferralName, mReferralContactInfo and mUsingEmail, and then sends
 * those values with the stored user id and shared secret through KashApi. While the request runs,
 * startProcessing shows the progress bar and disables Next. Each response callback calls
 * stopProcessing before it shows the success text or an error alert.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.RunnableUtils;
import com.sydera.kash_android.system.Settings;

import org.json.JSONObject;

public class ReferralActivity extends Activity implements ICaller {

    Button mNextButton;

    EditText mReferralNameEditText;
    EditText mEmailOrPhoneEditText;

    String mReferralName;
    String mReferralContactInfo;
    /**
     * Set by validateData: true when the contact contains "@", false for a phone number. It is
     * passed to refer next to the contact string.
     */
    Boolean mUsingEmail;

    /**
     * Boxed flag that onResume sets to true and onPause sets to false. active() returns it to meet
     * the ICaller contract, because this activity is handed to ApiResponseHandler as the caller.
     */
    Boolean mActive;

    TextView mReferSuccessTextView;
    ProgressBar mProgressBar;

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        mNextButton = (Button) findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refer();
            }
        });

        mReferralNameEditText = (EditText) findViewById(R.id.referralNameEditText);

        mEmailOrPhoneEditText = (EditText) findViewById(R.id.emailOrPhoneEditText);
        mEmailOrPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled= false;

                // Only the Done action submits. Returning false for any other action leaves that
                // action to the editor's default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    refer();
                    handled = true;
                }
                return handled;
            }
        });

        mReferSuccessTextView = (TextView) findViewById(R.id.referSuccessText);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Checks the name first and stops there if it fails, so each attempt shows at most one alert.
     * Input that contains "@" is treated as an email, which must also contain "." and no space.
     * Any other input is treated as a phone number. The fields are set as a side effect.
     * mReferralContactInfo is set only when errorMessage stays empty, so a failed attempt leaves
     * the previous contact in place.
     */
    private boolean validateData() {
        boolean validData = false;
        String errorMessage = "";
        String userMessage;
        String trimmedData;

        userMessage = "referral name needs at least 1 letter";
        trimmedData = mReferralNameEditText.getText().toString().trim();
        if (trimmedData.length() < 1) {
            RunnableUtils.showErrorAlert(this, userMessage);
        } else {
            mReferralName = trimmedData;

            trimmedData = mEmailOrPhoneEditText.getText().toString().trim();
            if (trimmedData.contains("@")) {
                userMessage = "email is invalid";
                if (!trimmedData.contains(".")) {
                    errorMessage = userMessage;
                    RunnableUtils.showErrorAlert(this, userMessage);
                } else {
                    userMessage = "can't have spaces in email";
                    if (trimmedData.contains(" ")) {
                        errorMessage = userMessage;
                        RunnableUtils.showErrorAlert(this, userMessage);
                    } else {
                        mUsingEmail = true;
                    }
                }
            } else {
                // remove any extraneous chars for phone num
                trimmedData = trimmedData.replaceAll("^1-", "").replaceAll("[^0-9]+", "");
                // Example: "1-(555) 123-4567" first loses its leading "1-" and then all
                // non-digits, which leaves "5551234567". That is 10 digits, so it is accepted.
                // Exactly ten digits must remain after stripping.
                if (trimmedData.length() != 10) {
                    userMessage = "valid 10 digit numeric phone number needed";
                    errorMessage = userMessage;
                    RunnableUtils.showErrorAlert(this, userMessage);
                } else {
                    mUsingEmail = false;
                }
            }

            // errorMessage doubles as the failure marker. In the phone branch, the digits-only
            // string is what gets stored as the contact.
            if (errorMessage.isEmpty()) {
                mReferralContactInfo = trimmedData;
                validData = true;
            }
        }

        return validData;
    }

    /**
     * Does nothing beyond validateData's alerts when validation fails. The buttons are not
     * disabled until validation passes.
     */
    private void refer() {
        if (validateData()) {
            startProcessing();

            Settings settings = KashApplication.getSettings();

            // Sends the normalized contact from validateData, which is either the trimmed email or
            // the ten bare digits.
            KashApi.getApi().refer(
                    settings.getUserId(),
                    settings.getSharedSecret(),
                    mReferralName,
                    mUsingEmail,
                    mReferralContactInfo,
                    new ApiResponseHandler(this, new InnerApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject result) {

                    // Every callback re-enables Next first, so another invitation can be sent
                    // whatever the outcome.
                    stopProcessing();

                    ReferralActivity.this.mReferSuccessTextView.setText("Invitation sent to " + mReferralName);
                    ReferralActivity.this.mReferSuccessTextView.setVisibility(View.VISIBLE);

                    // Make sure the keyboard isn't obscuring this text view
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEmailOrPhoneEditText.getWindowToken(), 0);

                }

                @Override
                public void onFailure(Throwable error, JSONObject errorResponse) {

                    stopProcessing();

                    // The localized default is passed to getErrorReason as the fallback for an
                    // error body that gives no reason.
                    String defaultReason = ReferralActivity.this.getResources().getString(R.string.dialog_default_error);
                    String errorReason = KashApi.getApi().getErrorReason(errorResponse, defaultReason);
                    RunnableUtils.showErrorAlert(ReferralActivity.this, errorReason);
                }

                @Override
                public void onFailure(Throwable error, String content) {

                    stopProcessing();

                    // The raw response text is shown in the alert exactly as received.
                    RunnableUtils.showErrorAlert(ReferralActivity.this, content);
                }

            }));
        }
    }

    @Override
    public boolean active() {
        return mActive;
    }

    /**
     * Disabling Next while a request is in flight stops the button from sending a duplicate
     * invitation. The keyboard's Done action still reaches refer.
     */
    private void startProcessing() {
        mProgressBar.setVisibility(View.VISIBLE);
        mNextButton.setEnabled(false);
    }

    private void stopProcessing() {
        mProgressBar.setVisibility(View.GONE);
        mNextButton.setEnabled(true);
    }
}
