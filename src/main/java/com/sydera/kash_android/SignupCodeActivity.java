/*
 * Second signup step: the user enters a code, which is confirmed with KashApi.validate against the
 * phone number received in the "phone" extra. The keyboard's Next action and both confirm buttons
 * all lead to executeConfirm. executeConfirm builds an ExecutionForwardingStateDialog whose
 * execute() makes the call and whose onSuccess() clears the task and opens CardActivity. A valid
 * response stores user_id and key in Settings, while failures are logged to Crashlytics and post
 * an error runnable to the UI thread. A size listener on the root layout switches between an
 * inline confirm button and a bottom one.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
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

public class SignupCodeActivity extends Activity {

    private Resources mResources;

    private LinearLayout mInlineButtonLayout;
    private FlatButton mInlineConfirmButton;

    private LinearLayout mBottonLayout;
    private FlatButton mHoveringConfirmButton;
    private FlatButton mRequestNewCodeButton;

    private EditText mCodeEditText;
    private ResizeFrameLayout mParentLayout;

    private String mPhoneNumber;

    /**
     * The layout choice that setHoveringButtonVisibility applies. It starts as true, and nothing
     * in this class passes false, so a large height increase always selects the bottom layout.
     */
    private boolean mShowHoveringButton = true;

    /**
     * Checked in executeConfirm, so a confirm is dropped while this activity's verification is in
     * flight.
     */
    private ExecutionForwardingStateDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_code);

        mResources = getResources();

        // get phone number from previous activity
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent. The value is passed to validate
        // unchanged.
        mPhoneNumber = intent.getStringExtra("phone");

        // setup EditText to handle form submit event via keyboard's action button
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action hides the keyboard and submits. Returning false in every
                // case still lets the editor go on with its default handling.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    KeyboardWrapper.hideKeyboard(SignupCodeActivity.this, mCodeEditText);
                    executeConfirm();
                }

                return false;
            }
        });

        // setup inline / top confirm button
        mInlineButtonLayout = (LinearLayout) findViewById(R.id.inlineButtonLayout);
        mInlineConfirmButton = (FlatButton) findViewById(R.id.inlineConfirmButton);
        mInlineConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardWrapper.hideKeyboard(SignupCodeActivity.this, mCodeEditText);
                executeConfirm();
            }
        });

        // setup hovering / bottom confirm button
        mBottonLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        mHoveringConfirmButton = (FlatButton) findViewById(R.id.confirmButton);
        mHoveringConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardWrapper.hideKeyboard(SignupCodeActivity.this, mCodeEditText);
                executeConfirm();
            }
        });

        // setup to allow request new code
        mRequestNewCodeButton = (FlatButton) findViewById(R.id.requestNewCodeButton);
        mRequestNewCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding CLEAR_TASK together with NEW_TASK makes the phone screen the only
                // activity in the task. Signup restarts from there, and Back cannot return here.
                Intent intent = new Intent(SignupCodeActivity.this, SignupPhoneActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // setup keyboard listener for hiding / showing bottom button
        mParentLayout = (ResizeFrameLayout) findViewById(R.id.containerLayout);
        mParentLayout.setOnSizeChangedListener(new ResizeFrameLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldW, int oldH) {
                // Example: a height change from 1000 to 1300 pixels (change 300) re-applies the
                // hovering choice, while a growth of 150 does nothing. Any shrink shows the inline
                // layout and hides the bottom one. Width changes are ignored.
                int change = h - oldH;
                if (h > oldH && change > 200) { // in pixel
                    setHoveringButtonVisibility(mShowHoveringButton);
                } else if (h < oldH) {
                    // keyboard is hidden
                    SignupCodeActivity.this.mBottonLayout.setVisibility(View.GONE);
                    SignupCodeActivity.this.mInlineButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the choice before the null check, so a call made before the layouts are found is
     * still applied on the next large size change.
     */
    private void setHoveringButtonVisibility(boolean showHoveringButtonVisibility) {
        mShowHoveringButton = showHoveringButtonVisibility;

        if (mBottonLayout == null || mInlineButtonLayout == null) {
            return;
        }

        if (showHoveringButtonVisibility) {
            mInlineButtonLayout.setVisibility(View.GONE);
            mBottonLayout.setVisibility(View.VISIBLE);
        } else {
            mBottonLayout.setVisibility(View.GONE);
            mInlineButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void executeConfirm() {

        final Activity activity = this;
        // The code is read before the guard and captured as final for the dialog's execute(). It
        // is sent exactly as typed, without trimming.
        final String code = mCodeEditText.getText().toString();

        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        // A new dialog is built for each attempt. The anonymous subclass supplies the work to run
        // and the screen to open after success.
        mDialog = new ExecutionForwardingStateDialog(this, "Verifying...") {
            @Override
            protected void onSuccess() {
                // CLEAR_TASK combined with NEW_TASK leaves CardActivity as the only activity in
                // its task, so Back cannot return to the signup screens.
                Intent intent = new Intent(activity, CardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            protected void execute() {

                // The response handler is bound to mDialog, which is read when execute() runs
                // rather than when this subclass is created.
                KashApi.getApi().validate(mPhoneNumber, code, new ApiResponseHandler(mDialog, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        // A response that lacks either field returns here without storing anything
                        // or posting any runnable.
                        if (!response.has("key") || !response.has("user_id")) {
                            return;
                        }

                        boolean success = false;
                        Settings settings = KashApplication.getSettings();

                        try {
                            String userId = response.getString("user_id");
                            settings.setUserId(userId);

                            // Set user id crash reports
                            CrashlyticsWrapper.setUserId(userId);

                            success = true;

                        } catch (JSONException je) {
                            CrashlyticsWrapper.logException("Failed to parse JSON response for validate() - user_id property", je);
                            je.printStackTrace();
                        }

                        try {
                            String shared_secret = response.getString("key");
                            settings.setSharedSecret(shared_secret);

                            success = true;

                        } catch (JSONException je) {
                            CrashlyticsWrapper.logException("Failed to parse JSON response for validate() - key property", je);
                            je.printStackTrace();
                        }

                        if (success) {
                            // Both outcomes go through runOnUiThread, so the dialog runnables run
                            // on the UI thread whichever thread delivers the callback.
                            SignupCodeActivity.this.runOnUiThread(getFinishActivityRunnable());
                        } else {
                            // fallback in case we are unable to parse JSON for some reason
                            String defaultError = mResources.getString(R.string.dialog_default_error);
                            // Falls back to the localized default message whenever neither field
                            // could be read from the response.
                            SignupCodeActivity.this.runOnUiThread(getErrorRunnable(defaultError));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        CrashlyticsWrapper.logException("[API Web call failure] validate()", response, error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;
                        // When the response has an "error" string, it replaces the default. A
                        // JSONException while reading it keeps the default.
                        if (response != null && response.has("error")) {
                            try {
                                errorMessage = response.getString("error");
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }

                        SignupCodeActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                    @Override
                    public void onFailure(Throwable error, String responseString) {
                        // The raw response text goes into the log message and, when it is
                        // non-null, also becomes the message the user sees.
                        CrashlyticsWrapper.logException("[API Web call failure] validate(): " + responseString, error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;
                        if (responseString != null) {
                            // check in case the controller logic cannot find a response
                            errorMessage = responseString;
                        }

                        SignupCodeActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // With neither a JSON body nor response text available, only the default
                        // localized message can be shown.
                        CrashlyticsWrapper.logException("[API Web call failure] validate()", error);
                        error.printStackTrace();

                        String defaultError = mResources.getString(R.string.dialog_default_error);
                        String errorMessage = defaultError;


                        SignupCodeActivity.this.runOnUiThread(getErrorRunnable(errorMessage));
                    }

                }));
            }
        };

        mDialog.show();
    }
}
