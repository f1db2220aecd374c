/*
 * First signup step: collects the user's phone number and registers it with KashApi.signUp. The
 * field is prefilled from TelephonyManager when the device reports a number. The keyboard's Next
 * action and both signup buttons lead to executeSignUp, which normalizes the input with
 * cleanPhoneNumber and runs the call inside an ExecutionForwardingStateDialog. On success the
 * number is saved to Settings and Crashlytics, and the dialog's onSuccess opens SignupCodeActivity
 * in a new task with the number in the "phone" extra. The same resize listener as the code screen
 * switches between the inline and bottom buttons. onCreate also turns two phrases of the agreement
 * text into links.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.KeyboardWrapper;
import com.sydera.kash_android.controls.ResizeFrameLayout;
import com.sydera.kash_android.controls.dialogs.ExecutionForwardingStateDialog;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.views.FlatButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupPhoneActivity extends Activity {

    private Resources mResources;
    private EditText mPhoneEditText;
    private TextView mUserAgreementTextView;

    private LinearLayout mInlineButtonLayout;
    private FlatButton mInlineSignupButton;

    private LinearLayout mBottonLayout;
    private FlatButton mHoveringSignupButton;

    private ResizeFrameLayout mParentLayout;

    /**
     * Starts as true. The only caller passes the current value back in, so it stays true and large
     * height increases select the bottom layout.
     */
    private boolean mShowHoveringButton = true;

    /**
     * Checked by executeSignUp, so a second request is not started while one signup dialog is
     * still showing.
     */
    private ExecutionForwardingStateDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_phone);

        mResources = getResources();

        // figure out phone number
        TelephonyManager tMgr = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null or an empty string. In that case the field keeps whatever
        // text the layout gives it.
        String phone_num = tMgr.getLine1Number();

        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);

        if (phone_num != null && !phone_num.isEmpty()) {
            // The formatted value is shown with separators; cleanPhoneNumber strips dashes, spaces
            // and parentheses before sending.
            String formattedPhoneNumber = PhoneNumberUtils.formatNumber(phone_num);

            mPhoneEditText.setText(formattedPhoneNumber);
        }

        // setup EditText to handle form submit event via keyboard's action button
        mPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the two buttons, this path submits without hiding the keyboard. Returning
                // false leaves the action to the editor's default handling as well.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    executeSignUp();
                }

                return false;
            }
        });

        // setup inline / top signup button
        mInlineButtonLayout = (LinearLayout) findViewById(R.id.inlineButtonLayout);
        mInlineSignupButton = (FlatButton) findViewById(R.id.inlineSignupButton);
        mInlineSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardWrapper.hideKeyboard(SignupPhoneActivity.this, mPhoneEditText);
                executeSignUp();
            }
        });

        // setup hovering / bottom signup button
        mBottonLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        mHoveringSignupButton = (FlatButton) findViewById(R.id.signupButton);
        mHoveringSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardWrapper.hideKeyboard(SignupPhoneActivity.this, mPhoneEditText);
                executeSignUp();
            }
        });

        mParentLayout = (ResizeFrameLayout) findViewById(R.id.containerLayout);
        mParentLayout.setOnSizeChangedListener(new ResizeFrameLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldW, int oldH) {
                // Example: a height change from 900 to 1200 pixels (change 300) re-applies the
                // hovering choice, while a growth of 150 does nothing. Any shrink brings back the
                // inline layout.
                int change = h - oldH;
                if (h > oldH && change > 200) { // in pixel
                    setHoveringButtonVisibility(mShowHoveringButton);
                } else if (h < oldH) {
                    // keyboard is hidden
                    SignupPhoneActivity.this.mBottonLayout.setVisibility(View.GONE);
                    SignupPhoneActivity.this.mInlineButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mUserAgreementTextView = (TextView) findViewById(R.id.userAgreementTextView);
        // LinkMovementMethod is what makes the ClickableSpans set below respond to taps on this
        // TextView.
        mUserAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Span offsets are found by searching this displayed text for the link phrases from string
        // resources. Each phrase must therefore appear in the agreement text exactly as written in
        // its resource.
        String userAgreementFullText = mUserAgreementTextView.getText().toString();
        String userLink = mResources.getString(R.string.activity_signup_phone_user_link);
        String privacyLink = mResources.getString(R.string.activity_signup_phone_privacy_link);

        SpannableString userAgreementSpannableString = new SpannableString(userAgreementFullText);

        ClickableSpan userAgreementClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Builds an ACTION_VIEW intent from the agreement URL resource, so any app that
                // handles that link can open it.
                String link = mResources.getString(R.string.user_agreement_link);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(i);
            }
        };

        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String link = mResources.getString(R.string.privacy_policy_link);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(i);
            }
        };

        // Example: if the full text is "Read the Terms" and userLink is "Terms", indexOf returns 9
        // and the span covers 9 to 14. Only the first occurrence of the phrase is linked.
        int startIndex = userAgreementFullText.indexOf(userLink);
        userAgreementSpannableString.setSpan(
                userAgreementClick,
                startIndex,
                startIndex + userLink.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = userAgreementFullText.indexOf(privacyLink);
        userAgreementSpannableString.setSpan(
                privacyPolicyClick,
                startIndex,
                startIndex + privacyLink.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The TextView receives the spanned copy only after both spans have been set on it.
        mUserAgreementTextView.setText(userAgreementSpannableString);
    }

    /**
     * Records the choice before the null check, so a call made before the layouts are found still
     * takes effect on the next large size change.
     */
    private void setHoveringButtonVisibility(boolean showHoveringButtonVisibility) {
        mShowHoveringButton = showHoveringButtonVisibility;

        if (mBottonLayout == null || mInlineButtonLayout == null) {
            return;
        }

        if (mShowHoveringButton) {
            mInlineButtonLayout.setVisibility(View.GONE);
            mBottonLayout.setVisibility(View.VISIBLE);
        } else {
            mBottonLayout.setVisibility(View.GONE);
            mInlineButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void executeSignUp() {
        // parse phone number into format of +1234567890
        String rawPhoneString = mPhoneEditText.getText().toString();

        // The number is normalized before the guard and captured as final. The same string is used
        // for the request, Settings and the extra given to SignupCodeActivity, so the code screen
        // validates the number that was registered.
        final String phone = cleanPhoneNumber(rawPhoneString);
        final Activity activity = this;

        // A dialog still showing blocks a new signup.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        // A new dialog is built for each attempt. Its anonymous subclass supplies the signUp call
        // and the move to the code screen.
        mDialog = new ExecutionForwardingStateDialog(this, "Signing up...") {
            @Override
            protected void onSuccess() {
                // The "phone" extra key must match the key SignupCodeActivity reads in onCreate.
                // CLEAR_TASK together with NEW_TASK leaves that activity alone in its task.
                Intent intent = new Intent(activity, SignupCodeActivity.class);
                intent.putExtra("phone", phone);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            protected void execute() {
                // The response handler is bound to mDialog, which is read when execute() runs
                // rather than when this subclass is created.
                KashApi.getApi().signUp(phone, new ApiResponseHandler(mDialog, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Settings settings = KashApplication.getSettings();
                        // Only a successful signUp stores the number, so Settings is left
                        // untouched by every failure path.
                        settings.setUserPhoneNumber(phone);

                        // Set user phone number in CrashlyticsWrapper
                        CrashlyticsWrapper.setUserPhoneNumber(phone);

                        SignupPhoneActivity.this.runOnUiThread(getFinishActivityRunnable());
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        CrashlyticsWrapper.logException("[API Web call failure] signUp()", response, error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;
                        // When the JSON body carries an "error" string, it replaces the localized
                        // default. A JSONException while reading it keeps the default.
                        if (response != null && response.has("error")) {
                            try {
                                errorMessage = response.getString("error");
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }

                        SignupPhoneActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                    @Override
                    public void onFailure(Throwable error, String responseString) {
                        CrashlyticsWrapper.logException("[API Web call failure] signUp(): " + responseString, error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;
                        // The raw response text, when non-null, is shown to the user as it is and
                        // is also added to the logged message.
                        if (responseString != null) {
                            // check in case the controller logic cannot find a response
                            errorMessage = responseString;
                        }

                        SignupPhoneActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CrashlyticsWrapper.logException("[API Web call failure] signUp()", error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;

                        // With no response body or text available, only the default localized
                        // message can be shown.
                        SignupPhoneActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                }));
            }
        };

        mDialog.show();
    }

    /**
     * Assumes a North American number and never validates it. Example: "1 555-123-4567" gives
     * "+15551234567", and "555 123 4567" gives "+15551234567". Parentheses are dropped too, so
     * "(555) 123-4567" gives "+15551234567"; dots are kept.
     */
    private String cleanPhoneNumber(String rawPhoneNumber) {
        String resultPhoneNumber = rawPhoneNumber;

        // A leading "1" only gets a "+", so the next check sees "+1" and does not add a second
        // country code.
        if (resultPhoneNumber.startsWith("1")) {
            resultPhoneNumber = "+" + resultPhoneNumber;
        }

        if (!resultPhoneNumber.startsWith("+1")) {
            resultPhoneNumber = "+1" + resultPhoneNumber;
        }

        // Stripping happens after the prefix checks, so the prefix is decided on the raw text,
        // including any leading spaces or parentheses.
        return resultPhoneNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
    }
}
