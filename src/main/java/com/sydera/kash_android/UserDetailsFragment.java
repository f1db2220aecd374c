/*
 * Lets the user edit their first name, last name and email, with the stored phone number shown
 * formatted and read-only. Fields are prefilled from Settings. A save starts from the button or
 * from the keyboard's Done action on the email field. executeSave builds an
 * ExecutionForwardingStateDialog whose execute sends updateUser. Its onSuccess writes the sent
 * values back to Settings, updates the Crashlytics user details, and tells the optional listener.
 * Server replies choose the dialog's success, finish-activity or error runnable, posted to the UI
 * thread.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.KeyboardWrapper;
import com.sydera.kash_android.controls.dialogs.ExecutionForwardingStateDialog;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.views.FlatButton;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsFragment extends Fragment {
    /**
     * Taken from KashApplication in onCreate. It is read both to prefill the form and to supply
     * the user id and shared secret for the request.
     */
    private Settings mSettings;
    /**
     * Cached in onCreate so the failure handlers can build the default error message.
     */
    private Resources mResources;

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private FlatButton mSaveButton;

    /**
     * Optional. It may be left null, in which case a successful save notifies no one.
     */
    private OnActionCompleteListener mOnActionCompleteListener;
    private ExecutionForwardingStateDialog mDialog;
    /**
     * Defaults to true, so a successful save uses the dialog's success runnable unless
     * setShowSuccessView(false) was called.
     */
    private boolean mShowSuccessView = true;

    public interface OnActionCompleteListener {
        public void OnActionComplete();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = getResources();
        mSettings = KashApplication.getSettings();
    }
    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_details_user, container, false);

        LinearLayout contactLayout = (LinearLayout) rootView.findViewById(R.id.contactLayout);
        // This layout hides the contact section, and nothing in this class shows it again.
        contactLayout.setVisibility(View.GONE);

        mFirstNameEditText = (EditText) rootView.findViewById(R.id.firstNameEditText);

        mLastNameEditText = (EditText) rootView.findViewById(R.id.lastNameEditText);
        mLastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next on the last-name keyboard moves straight to the email field and asks for
                // the keyboard. Returning true marks the action consumed, so the default focus
                // search does not also run.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mEmailEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
                    handled = true;
                }
                return handled;
            }
        });

        mEmailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the email field saves just like the button. It returns false, so the
                // action is still not reported as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardWrapper.hideKeyboard(getActivity(), mEmailEditText);
                    executeSave();
                }
                return false;
            }
        });

        String userPhoneNumber = mSettings.getUserPhoneNumber();
        String formattedPhoneNumber = PhoneNumberUtils.formatNumber(userPhoneNumber);
        mPhoneEditText = (EditText) rootView.findViewById(R.id.phoneEditText);
        mPhoneEditText.setText(formattedPhoneNumber);
        // TYPE_NULL plus disabling keeps the number visible but not editable, and it is never sent
        // by executeSave.
        mPhoneEditText.setInputType(InputType.TYPE_NULL);
        mPhoneEditText.setEnabled(false);

        // Null values in Settings leave a field as the layout defines it, instead of writing
        // "null" into it.
        if (mSettings.getUserFirstName() != null) {
            mFirstNameEditText.setText(mSettings.getUserFirstName());
        }

        if (mSettings.getUserLastName() != null) {
            mLastNameEditText.setText(mSettings.getUserLastName());
        }

        if (mSettings.getUserEmail() != null) {
            mEmailEditText.setText(mSettings.getUserEmail());
        }

        mSaveButton = (FlatButton) rootView.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardWrapper.hideKeyboard(getActivity(), mEmailEditText);
                executeSave();
            }
        });

        return rootView;
    }

    public void setOnActionCompleteListener (OnActionCompleteListener onActionCompleteListener) {
        mOnActionCompleteListener = onActionCompleteListener;
    }

    /**
     * Takes effect only for saves started after it is called, because executeSave copies the flag
     * when it runs.
     */
    public void setShowSuccessView(boolean showSuccessView ) {
        mShowSuccessView = showSuccessView;
    }

    private void executeSave() {

        // The field values are read once, before the dialog exists. What is sent and what
        // onSuccess stores are therefore the same strings, even if the fields change while the
        // request runs.
        final String firstName = mFirstNameEditText.getText().toString();
        final String lastName = mLastNameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();

        // A second tap or Done while a save dialog is still showing is ignored, so only one
        // request is in flight from this fragment.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        final Activity activity = getActivity();
        final boolean showSuccessView = mShowSuccessView;

        mDialog = new ExecutionForwardingStateDialog(getActivity()) {
            @Override
            protected void onSuccess() {
                // Settings is updated only after the server accepts the change, so a failed save
                // leaves the stored profile as it was.
                mSettings.setUserFirstName(firstName);
                mSettings.setUserLastName(lastName);
                mSettings.setUserEmail(email);

                // Joined with one space. A first name "A" and an empty last name give "A " as the
                // Crashlytics user name.
                String fullName = firstName + " " + lastName;
                CrashlyticsWrapper.setUserDetails(fullName, email);

                if (mOnActionCompleteListener != null) {
                    mOnActionCompleteListener.OnActionComplete();
                }
            }

            @Override
            protected void execute() {
                KashApi.getApi().updateUser(
                        mSettings.getUserId(),
                        mSettings.getSharedSecret(),
                        firstName,
                        lastName,
                        email,
                        null,
                        new ApiResponseHandler(mDialog, new InnerApiResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // The flag copied at save time chooses between the dialog's
                                // success runnable and its finish-activity runnable. Either one is
                                // posted to the captured activity's UI thread.
                                if (showSuccessView) {
                                    activity.runOnUiThread(getSuccessRunnable());
                                } else {
                                    activity.runOnUiThread(getFinishActivityRunnable());
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, JSONObject response) {
                                CrashlyticsWrapper.logException("[API Web call failure] updateUser()", response, error);

                                error.printStackTrace();
                                // The message is the server's "error" string when the JSON reply
                                // has one. A missing key, a null response or a parse failure keeps
                                // the default.
                                String error_message = mResources.getString(R.string.dialog_default_error);
                                if (response != null) {
                                    if (response.has("error")) {
                                        try {
                                            error_message = response.getString("error");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                activity.runOnUiThread(getErrorRunnable(error_message));
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                CrashlyticsWrapper.logException("[API Web call failure] updateUser(): " + content, error);

                                error.printStackTrace();
                                String error_message = mResources.getString(R.string.dialog_default_error);
                                // A non-null raw body is shown as the error text as it stands. A
                                // null body falls back to the default message.
                                if (content != null) {
                                    error_message = content;
                                }
                                activity.runOnUiThread(getErrorRunnable(error_message));
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                CrashlyticsWrapper.logException("[API Web call failure] updateUser()", error);

                                error.printStackTrace();
                                // With no reply to read, the default message is the only one
                                // available.
                                String error_message = mResources.getString(R.string.dialog_default_error);
                                activity.runOnUiThread(getErrorRunnable(error_message));
                            }
                        })
                );
            }
        };
        mDialog.show();
    }
}
