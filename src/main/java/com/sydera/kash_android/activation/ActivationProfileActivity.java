/*
 * Drives the profile and passcode steps of activation, which share one screen in two modes. In
 * entry mode, Next or Done/Enter on the phone field validates the form and sends a normalised
 * number to signUp; on success the profile goes to Settings, the verifying flag is set and the
 * screen switches to code mode. There the same triggers send the stored number and passcode to
 * validate, store the returned user id and key, then call updateUser. Only after that succeeds is
 * the state set to Registered and ActivationBankActivity started. mProcessing blocks a second
 * request while one is pending.
 */
package com.sydera.kash_android.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.R;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.RunnableUtils;
import com.sydera.kash_android.system.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step in the activation process. (activity_activation_profile)
 * <p>
 * It collects the name, email and phone number. And upon a successful user registration, it proceeds to the next step.
 */

public class ActivationProfileActivity extends Activity implements ICaller {

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private Button mNextButton;
    /**
     * True only between onResume and onPause; its value is what active() returns for the ICaller
     * passed to each ApiResponseHandler.
     */
    private boolean mActive = false;
    /**
     * Set by startProcessing and cleared by stopProcessing; while true, register and verifyPhone
     * return at once, so a repeated tap or key press cannot start a second request.
     */
    private boolean mProcessing = false;
    private ProgressBar mProgressBar;
    /**
     * Row holding the passcode field; verifyCodeMode makes it visible.
     */
    private TableRow mCodeRow;
    private EditText mCodeEditText;
    private TextView mInstructionTextView;
    /**
     * Selects the mode: false means the phone is still to be registered, true means a passcode is
     * awaited. It is set only by verifyCodeMode and decides both what the Next button calls and
     * which field validateData checks.
     */
    private boolean mRegisteredPhone = false;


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
        setContentView(R.layout.activity_activation_profile);

        mFirstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        mLastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        // Submits on the Done action or on an Enter key-down only, so a hardware Enter press calls
        // register once rather than on both down and up; returning true consumes the event, false
        // lets other actions through.
        mPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
                    handled = true;
                }
                else if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        register();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        // Same rules as the phone listener, but submits the passcode through verifyPhone.
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyPhone();
                    handled = true;
                }
                else if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        verifyPhone();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        mCodeRow = (TableRow) findViewById(R.id.codeRow);

        mInstructionTextView = (TextView) findViewById(R.id.instructionTextView);
        mInstructionTextView.setText("A passcode will be sent to your number to authorize your phone to use Kash");

        mNextButton = (Button) findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both modes, so mRegisteredPhone alone decides which request it
                // sends.
                if (mRegisteredPhone) {
                    verifyPhone();
                }
                else {
                    register();
                }
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        // Enabled here, but verifyCodeMode below disables it again when a pending verification is
        // resumed.
        mPhoneEditText.setEnabled(true);

        Settings settings = KashApplication.getSettings();
        // A set flag means signUp succeeded before this activity was created but no passcode was
        // confirmed, so the saved profile is restored and the screen opens straight in code mode
        // instead of asking for the details again.
        if (settings.isVerifyingPhone()) {
            prepopulateProfileInput();
            verifyCodeMode();
        } else {
            TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string when the number is unknown, so the
            // field is prefilled only when a value is present.
            String phoneNumber = tMgr.getLine1Number();
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                String formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                mPhoneEditText.setText(formattedPhoneNumber);
            }
        }
        trackProfileView();
    }

    private boolean validateData() {
        boolean valid = false;

        if (mFirstNameEditText.getText().toString().trim().length() < 1) {
            RunnableUtils.showErrorAlert(this, "first name needs at least 1 letter");
            return valid;
        }
        if (mLastNameEditText.getText().toString().trim().length() < 2) {
            RunnableUtils.showErrorAlert(this, "last name needs at least 2 letters");
            return valid;
        }
        String email = mEmailEditText.getText().toString().trim();
        if (email.length() == 0) {
            RunnableUtils.showErrorAlert(this, "please enter your email");
            return valid;
        }
        if (email.length() < 6) {
            RunnableUtils.showErrorAlert(this, "email is too short");
            return valid;
        }
        if (!(email.indexOf("@") >= 0)) {
            RunnableUtils.showErrorAlert(this, "email is invalid");
            return valid;
        }
        if (!(email.indexOf(".") >= 0)) {
            RunnableUtils.showErrorAlert(this, "email is invalid");
            return valid;
        }
        if (email.indexOf(" ") >= 0) {
            RunnableUtils.showErrorAlert(this, "can't have spaces in email");
            return valid;
        }
        if (!mRegisteredPhone) {
            String phoneNumber = mPhoneEditText.getText().toString().trim();
            // Strip a leading "1-" or "+1-" prefix, then keep only the digits
            phoneNumber = phoneNumber.replaceAll("^1-|^\\+1-", "");
            // Worked cases: "+1-555-123-4567" loses "+1-", leaving "5551234567", 10 digits,
            // accepted; "15551234567" has no dash after the 1, keeps it, and with 11 digits is
            // rejected.
            phoneNumber = phoneNumber.replaceAll("[^0-9]+", "");
            if (phoneNumber.length() != 10) {
                RunnableUtils.showErrorAlert(this, "valid 10 digit numeric phone number needed");
                return valid;
            }
        } else {
            String code = mCodeEditText.getText().toString().trim();
            // "12 34" reduces to "1234" and passes, since only digits are counted.
            code = code.replaceAll("[^0-9]+", "");
            if (code.length() != 4) {
                RunnableUtils.showErrorAlert(this, "expecting a 4 digit numeric code");
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    /**
     * Sends only the phone number to signUp; names and email are held in final locals and written
     * to Settings only in the success callback, so a failed call leaves the saved profile as it
     * was. verifyPhone also calls this when the server reports no pending confirmation.
     */
    private void register() {
        if (mProcessing) {
            return;
        }
        if (!validateData()) {
            return;
        }

        // Names and email are read untrimmed here, although validateData measured their trimmed
        // forms.
        final String firstName = mFirstNameEditText.getText().toString();
        final String lastName = mLastNameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();
        // validateData counted digits only, while the value sent is the cleanPhoneNumber form
        // built from the same trimmed text.
        final String phoneNumber = cleanPhoneNumber(mPhoneEditText.getText().toString().trim());

        // Every callback below calls stopProcessing first, so the lock is released on success and
        // on both failure paths.
        startProcessing();
        trackRegister(phoneNumber);
        KashApi.getApi().signUp(
                phoneNumber
                , new ApiResponseHandler(this, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        stopProcessing();
                        Settings settings = KashApplication.getSettings();
                        settings.setUserFirstName(firstName);
                        settings.setUserLastName(lastName);
                        settings.setUserEmail(email);
                        settings.setUserPhoneNumber(phoneNumber);

                        CrashlyticsWrapper.setUserPhoneNumber(phoneNumber);

                        // Persisting the flag lets onCreate reopen in code mode if the activity is
                        // created again before the passcode is confirmed.
                        settings.setIsVerifyingPhone(true);
                        verifyCodeMode();
                        trackRegisterSuccess(phoneNumber);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        stopProcessing();
                        String defaultReason = getResources().getString(R.string.dialog_default_error);
                        // getErrorReason draws the message from the failure response, falling back
                        // to the dialog_default_error string.
                        String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                        trackRegisterFail(errorReason);
                        RunnableUtils.showErrorAlert(ActivationProfileActivity.this, errorReason);
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        stopProcessing();
                        trackRegisterFail(content);
                        RunnableUtils.showErrorAlert(ActivationProfileActivity.this, content);
                    }
                })
        );
    }

    /**
     * Normalises to a "+1" number with dashes, spaces and brackets removed. "1-555-123-4567"
     * becomes "+1-555-123-4567" and then "+15551234567". "(555) 123 4567" becomes "+15551234567".
     * Any other characters are left in place.
     */
    private String cleanPhoneNumber(String rawPhoneNumber) {
        String resultPhoneNumber = rawPhoneNumber;

        // A leading "1" gets only "+", so "15551234567" becomes "+15551234567" and the next check
        // adds nothing; without this step it would become "+115551234567".
        if (resultPhoneNumber.startsWith("1")) {
            resultPhoneNumber = "+" + resultPhoneNumber;
        }
        if (!resultPhoneNumber.startsWith("+1")) {
            resultPhoneNumber = "+1" + resultPhoneNumber;
        }
        resultPhoneNumber = resultPhoneNumber.replace("-", "" );
        resultPhoneNumber = resultPhoneNumber.replace(" ", "" );
        resultPhoneNumber = resultPhoneNumber.replace("(", "" );
        resultPhoneNumber = resultPhoneNumber.replace(")", "" );
        return resultPhoneNumber;
    }

    /**
     * Sends the number saved in Settings at signUp, not the field text, with the passcode. On
     * success mProcessing stays true through processValidationResult and updateProfile, since only
     * updateProfile's callbacks call stopProcessing, so input stays locked across both requests.
     */
    private void verifyPhone() {
        if (mProcessing) {
            return;
        }
        if (!validateData()) {
            return;
        }
        startProcessing();
        // The trimmed field text is sent as typed, not the digit-only string validateData
        // measured.
        final String phoneCode = mCodeEditText.getText().toString().trim();
        final Settings settings = KashApplication.getSettings();
        trackVerifyPhone(settings.getUserPhoneNumber(), phoneCode);
        KashApi.getApi()
                .validate(
                        settings.getUserPhoneNumber()
                        , phoneCode
                        , new ApiResponseHandler(this, new InnerApiResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                processValidationResult(result);
                                updateProfile();
                            }

                            @Override
                            public void onFailure(Throwable e, JSONObject response) {
                                stopProcessing();
                                String defaultReason = getResources().getString(R.string.dialog_default_error);
                                String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                                // Matched by exact string equality against the reason text, so any
                                // other wording falls to the generic alert.
                                if (errorReason.equals("no pending phone confirmation")) {
                                    RunnableUtils.showErrorAlert(
                                            ActivationProfileActivity.this
                                            , "The code has expired. Please check for a new passcode.");
                                    // stopProcessing has already run, which this call needs,
                                    // because register returns at once while mProcessing is true.
                                    // With mRegisteredPhone true, register validates the passcode
                                    // field, then repeats signUp for the number still held in the
                                    // disabled phone field.
                                    ActivationProfileActivity.this.register();
                                }
                                else {
                                    RunnableUtils.showErrorAlert(ActivationProfileActivity.this, errorReason);
                                }
                                trackVerifyPhoneFail(settings.getUserPhoneNumber(), errorReason);
                            }

                            @Override
                            public void onFailure(Throwable e, String content) {
                                stopProcessing();
                                RunnableUtils.showErrorAlert(ActivationProfileActivity.this, content);
                                trackVerifyPhoneFail(settings.getUserPhoneNumber(), content);
                            }
                        })
                );
    }

    /**
     * Reads user_id and key in separate try blocks, so a missing or invalid one does not stop the
     * other from being stored; a failure is logged and leaves that setting unchanged, and the
     * caller goes on to updateProfile either way.
     */
    private void processValidationResult(JSONObject result) {
        Settings settings = KashApplication.getSettings();

        try {
            String userId = result.getString("user_id");
            settings.setUserId(userId);

            CrashlyticsWrapper.setUserId(userId);

            // Runs only after user_id was read, so analytics are linked only to an id that was
            // stored.
            linkUserWithMixpanelId(userId);
        } catch (JSONException je) {
            CrashlyticsWrapper.logException("Failed to parse JSON response for validate() - user_id property", je);
        }
        try {
            String key = result.getString("key");
            settings.setSharedSecret(key);
        } catch (JSONException je) {
            CrashlyticsWrapper.logException("Failed to parse JSON response for validate() - key property", je);
        }
    }

    /**
     * Third request in the chain, signed with the user id and shared secret that
     * processValidationResult just stored. Names and email come from the fields, which after
     * signUp or prepopulateProfileInput hold the values saved in Settings.
     */
    private void updateProfile() {
        final String firstName = mFirstNameEditText.getText().toString();
        final String lastName = mLastNameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();

        final Settings settings = KashApplication.getSettings();

        trackPopulateProfile(firstName, lastName, email);
        KashApi.getApi().updateUser(
                settings.getUserId()
                , settings.getSharedSecret()
                , firstName
                , lastName
                , email
                , null
                , new ApiResponseHandler(this, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Settings settings = KashApplication.getSettings();
                        // The Registered state is saved before navigation, so it holds even if the
                        // next screen is left early.
                        settings.setKashState(Settings.KashState.Registered);
                        stopProcessing();
                        trackPopulateProfileSuccess();

                        // The bank step is started on top; this activity is not finished here.
                        Intent intent = new Intent(ActivationProfileActivity.this, ActivationBankActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject response) {
                        stopProcessing();
                        String defaultReason = getResources().getString(R.string.dialog_default_error);
                        String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                        trackPopulateProfileFail(errorReason);
                        RunnableUtils.showErrorAlert(ActivationProfileActivity.this, errorReason);
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        stopProcessing();
                        trackPopulateProfileFail(content);
                        RunnableUtils.showErrorAlert(ActivationProfileActivity.this, content);
                    }
                })
        );
    }

    /**
     * Restores what the register success path saved, so code mode shows the submitted details; the
     * stored number, in its "+1" form, is reformatted for display.
     */
    private void prepopulateProfileInput() {
        Settings settings = KashApplication.getSettings();
        mFirstNameEditText.setText(settings.getUserFirstName());
        mLastNameEditText.setText(settings.getUserLastName());
        mEmailEditText.setText(settings.getUserEmail());
        String formattedPhoneNumber = PhoneNumberUtils.formatNumber(settings.getUserPhoneNumber());
        mPhoneEditText.setText(formattedPhoneNumber);
    }

    /**
     * Locks the profile fields so the submitted values cannot change while a passcode is pending,
     * shows and focuses the code row, and sets mRegisteredPhone, which switches the Next button
     * and validateData to passcode mode. No code here turns the mode back.
     */
    private void verifyCodeMode() {
        mFirstNameEditText.setEnabled(false);
        mLastNameEditText.setEnabled(false);
        mEmailEditText.setEnabled(false);
        mPhoneEditText.setEnabled(false);
        mCodeRow.setVisibility(View.VISIBLE);
        mCodeEditText.requestFocus();
        mInstructionTextView.setText(
                "A passcode was sent to you as a text message, please enter the code below");
        mInstructionTextView.setTextColor(getResources().getColor(R.color.kash_button));
        mRegisteredPhone = true;
    }

    private void startProcessing() {
        mProcessing = true;
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Paired with startProcessing; together they keep mProcessing and the progress bar in step.
     */
    private void stopProcessing() {
        mProcessing = false;
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean active() {
        return mActive;
    }

    private void trackProfileView() {
        MixpanelUtils.getInstance(this).track("app-activate-update-profile");
    }

    /**
     * Each tracking helper builds a JSONObject of properties; a JSONException from put is only
     * printed, and the event is still sent with whatever was added.
     */
    private void trackRegister(String phoneNumber) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("phone", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-register", properties);
    }

    private void trackRegisterSuccess(String phoneNumber) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("phone", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-register-success", properties);
    }

    private void trackRegisterFail(String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-register-fail", properties);
    }

    /**
     * Only the phone goes into the event; phoneCode is accepted but not recorded.
     */
    private void trackVerifyPhone(String phoneNumber, String phoneCode) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("phone", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-verify-phone", properties);
    }

    /**
     * identify runs before the success event so that event and later ones are attributed to the
     * new user id.
     */
    private void linkUserWithMixpanelId(String userId) {
        MixpanelUtils.getInstance(this).identify(userId);
        MixpanelUtils.getInstance(this).track("app-activate-verify-phone-success");
    }

    /**
     * Both puts share one try, so if the first failed the reason would be left out as well.
     */
    private void trackVerifyPhoneFail(String phoneNumber, String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("phone", phoneNumber);
            properties.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-verify-phone-fail", properties);
    }

    /**
     * Records the names and email exactly as read from the fields, untrimmed.
     */
    private void trackPopulateProfile(String firstName, String lastName, String email) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("fname", firstName);
            properties.put("lname", lastName);
            properties.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-populate-profile", properties);
    }

    private void trackPopulateProfileSuccess() {
        MixpanelUtils.getInstance(this).track("app-activate-populate-profile-success");
    }

    private void trackPopulateProfileFail(String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(this).track("app-activate-populate-profile-fail", properties);
    }
}
