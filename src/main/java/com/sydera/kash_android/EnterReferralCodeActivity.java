/*
 * Lets the user type a referral code and claim it through KashApi, sending the stored user id and
 * shared secret with it. A tap on the claim button disables the button, shows the spinner and
 * sends the request. The success handler hides the form and shows the success text; each failure
 * handler re-enables the button and shows an error alert. mActive is true between onResume and
 * onPause, and active() reports it to the ApiResponseHandler that wraps the callbacks, because the
 * activity passes itself in as the ICaller.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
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

public class EnterReferralCodeActivity extends Activity implements ICaller {

    private EditText mCodeEditText;
    private Button mClaimButton;
    private ProgressBar mProgressBar;
    private TextView mReferSuccessTextView;

    private TextView mHeadingTextView;
    private TextView mPrompt1TextView;
    private TextView mPrompt2TextView;

    /**
     * False until the first onResume, so active() reports false while the activity is still being
     * created.
     */
    private boolean mActive = false;

    @Override
    protected void onResume(){
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        mActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_referral_code);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        // AllCaps upper-cases letters as they are entered, so the code read on click is already
        // upper case.
        mCodeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        mReferSuccessTextView = (TextView) findViewById(R.id.referSuccessText);
        // Hidden at start; only a successful claim shows it.
        mReferSuccessTextView.setVisibility(View.GONE);

        mHeadingTextView = (TextView) findViewById(R.id.headingTextView);
        mPrompt1TextView = (TextView) findViewById(R.id.prompt1TextView);
        mPrompt2TextView = (TextView) findViewById(R.id.prompt2TextView);

        mClaimButton = (Button) findViewById(R.id.okButton);
        mClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before sending stops a second tap from firing another
                // request while one is pending. The failure handlers turn it back on, and success
                // hides it instead.
                mClaimButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                mReferSuccessTextView.setVisibility(View.GONE);

                Settings settings = KashApplication.getSettings();
                String userId = settings.getUserId();
                String sharedSecret = settings.getSharedSecret();
                // The code is sent as entered apart from upper-casing; empty input is sent as is.
                String referralCode = mCodeEditText.getText().toString();

                // The activity is passed as the ICaller so the response handler can ask active()
                // about its state.
                ICaller caller = EnterReferralCodeActivity.this;

                KashApi.getApi().enterReferralCode(userId, sharedSecret,
                        referralCode,
                        new ApiResponseHandler(
                                caller,
                                new InnerApiResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        mReferSuccessTextView.setVisibility(View.VISIBLE);
                                        mProgressBar.setVisibility(View.GONE);

                                        mClaimButton.setVisibility(View.GONE);
                                        mCodeEditText.setVisibility(View.GONE);

                                        mHeadingTextView.setVisibility(View.GONE);
                                        mPrompt1TextView.setVisibility(View.GONE);
                                        mPrompt2TextView.setVisibility(View.GONE);

                                        // The edit text is hidden by now, so the keyboard is
                                        // closed explicitly using its window token.
                                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
                                    }

                                    @Override
                                    public void onFailure(Throwable e, JSONObject errorResponse) {
                                        mClaimButton.setEnabled(true);
                                        mProgressBar.setVisibility(View.GONE);

                                        // For a JSON error body, getErrorReason is asked for the
                                        // message, with the default dialog text passed in.
                                        String defaultErrorMessage = getResources().getString(R.string.dialog_default_error);
                                        String errorMessage = KashApi.getApi().getErrorReason(errorResponse, defaultErrorMessage);
                                        RunnableUtils.showErrorAlert(EnterReferralCodeActivity.this, errorMessage);
                                    }

                                    @Override
                                    public void onFailure(Throwable e, String errorResponse) {
                                        mClaimButton.setEnabled(true);
                                        mProgressBar.setVisibility(View.GONE);

                                        RunnableUtils.showErrorAlert(EnterReferralCodeActivity.this, errorResponse);
                                    }
                                }
                        )
                );
            }
        });
    }

    @Override
    public boolean active() {
        return mActive;
    }
}
