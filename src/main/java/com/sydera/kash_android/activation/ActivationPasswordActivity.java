/*
 * Collects a numeric PIN twice, checks its length and that both entries match, then stores it,
 * marks the account Activated and starts the target class as the root of a new task. The target
 * arrives as the "targetIntent" extra. Two OK buttons do the same thing: a hovering one in a
 * bottom bar and an inline one. A size-change listener on the root layout swaps between them as
 * the layout shrinks or grows, which is how the on-screen keyboard appearing and disappearing
 * shows up here. onRestart closes the screen if a password already exists.
 */
package com.sydera.kash_android.activation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.R;
import com.sydera.kash_android.controls.KeyboardWrapper;
import com.sydera.kash_android.controls.ResizeFrameLayout;
import com.sydera.kash_android.system.Constants;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.views.FlatButton;

public class ActivationPasswordActivity extends Activity {

    private Resources mResources;
    private Settings mSettings;
    private EditText mPasswordEditText;
    private EditText mPasswordAgainEditText;
    private LinearLayout mInlineButtonLayout;
    private FlatButton mInlineOkButton;
    private ResizeFrameLayout mParentLayout;
    private LinearLayout mBottonLayout;
    private FlatButton mHoveringOkButton;
    /**
     * The preferred button when the layout is at full height; shrinking switches to the inline
     * button without changing this value.
     */
    private boolean mShowHoveringButton = true;
    private Class<?> mIntentTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_password);

        // Class object passed by the caller, for example CardActivity from ActivationBankActivity.
        mIntentTarget = (Class<?>)getIntent().getSerializableExtra("targetIntent");

        mResources = getResources();
        mSettings = KashApplication.getSettings();
        mPasswordEditText = (EditText)findViewById(R.id.passwordEditText);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Focus moves only when the length equals PASSWORD_PIN_LENGTH exactly, so typing
                // beyond it does not move focus again.
                if (value != null && value.length() == Constants.PASSWORD_PIN_LENGTH) {
                    mPasswordAgainEditText.requestFocus();
                }
            }
        });

        mPasswordAgainEditText = (EditText) findViewById(R.id.passwordAgainEditText);
        mPasswordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done key on the second field submits; other editor actions fall back to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    executeDone();
                    handled = true;
                }
                return handled;
            }
        });

        mInlineButtonLayout = (LinearLayout) findViewById(R.id.inlineButtonLayout);
        mInlineOkButton = (FlatButton) findViewById(R.id.inlineOkButton);
        mInlineOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed before validation, so error marks show on a
                // full-height layout.
                KeyboardWrapper.hideKeyboard(ActivationPasswordActivity.this, mPasswordEditText);
                executeDone();
            }
        });

        mBottonLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        mHoveringOkButton = (FlatButton)findViewById(R.id.okButton);
        mHoveringOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardWrapper.hideKeyboard(ActivationPasswordActivity.this, mPasswordEditText);
                executeDone();
            }
        });

        mParentLayout = (ResizeFrameLayout)findViewById(R.id.containerLayout);

        mParentLayout.setOnSizeChangedListener(new ResizeFrameLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldW, int oldH) {
                // Only growth above 200 px counts as the keyboard closing. A change from 1000 to
                // 1500 restores the preferred button, while growth of 150 is ignored.
                if (h > oldH) {
                    if (h - oldH > 200) {
                        setHoveringButtonVisibility(mShowHoveringButton);
                    }
                }
                else if (h < oldH) {
                    mBottonLayout.setVisibility(View.GONE);
                    mInlineButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // When a verified bank account already exists, both buttons are relabelled OK; otherwise
        // they keep their layout text.
        if (SettingsWrapper.hasBankAccount() && SettingsWrapper.getBankIsVerified()) {
            mHoveringOkButton.setText("OK");
            mInlineOkButton.setText("OK");
        }

        trackPINSetup();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs when the user returns to this stopped screen; if a password was set
        // meanwhile, the screen closes itself.
        if (SettingsWrapper.hasPassword()) {
            finish();
        }
    }

    private boolean validatePassword() {
        boolean error = false;

        String pin = mPasswordEditText.getText().toString();
        String pinAgain = mPasswordAgainEditText.getText().toString();

        // Both checks always run, so a short PIN that also differs marks both fields at once.
        if (pin.length() != Constants.PASSWORD_PIN_LENGTH) {
            String errorMessage = mResources.getString(R.string.activity_create_password_length_error);
            mPasswordEditText.setError(errorMessage);
            error = true;
        }

        if (!pin.equals(pinAgain)) {
            String errorMessage = mResources.getString(R.string.activity_create_password_mismatch_error);
            mPasswordAgainEditText.setError(errorMessage);
            error = true;
        }

        // True only when neither check set an error.
        return !error;
    }

    private void executeDone() {

        if (validatePassword()) {
            // Tracked before the PIN and state are stored.
            trackPINSetupComplete();
            String password = mPasswordEditText.getText().toString();
            mSettings.setPassword(password);
            mSettings.setKashState(Settings.KashState.Activated);

            Intent intent = new Intent(this, mIntentTarget);
            // CLEAR_TASK with NEW_TASK clears the whole task, this screen and the bank activity
            // included, so back from the target cannot return to activation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void setHoveringButtonVisibility(boolean showHoveringButtonVisibility) {
        // The preference is stored even when the layouts are not yet bound, so a later size change
        // still honours it.
        mShowHoveringButton = showHoveringButtonVisibility;
        if (mBottonLayout == null || mInlineButtonLayout == null) {
            return;
        }

        if (showHoveringButtonVisibility) {
            mInlineButtonLayout.setVisibility(View.GONE);
            mBottonLayout.setVisibility(View.VISIBLE);
        }
        else {
            mBottonLayout.setVisibility(View.GONE);
            mInlineButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    // Analytics

    private void trackPINSetup() {
        MixpanelUtils.getInstance(this).track("app-activate-pin-setup");
    }

    private void trackPINSetupComplete() {
        MixpanelUtils.getInstance(this).track("app-activate-pin-setup-complete");
    }
}
