/*
 * Edits the user's first name, last name and email, prefilled from the cached Settings. The phone
 * number is displayed but never sent. Save calls updateProfile, which sets mProcessing and shows
 * the progress bar, then sends updateUser with the stored user id and shared secret. Each callback
 * shown clears that state again. On success the new values are written to Settings and
 * ManageActivity is started. On failure an error alert shows the reason, which is also tracked.
 * active() reports whether the screen is between onResume and onPause.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.RunnableUtils;
import com.sydera.kash_android.system.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageProfileActivity extends Activity implements ICaller
{
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mEmailEditText;
	private EditText mPhoneEditText;
	private Button mNextButton;
	private ProgressBar mProgressBar;
	private TextView mInstructionTextView;
	/**
	 * True only while resumed. It is returned by active().
	 */
	private boolean mActive = false;
	/**
	 * Blocks repeated saves while a request is in flight. startProcessing sets it and
	 * stopProcessing clears it.
	 */
	private boolean mProcessing = false;
	private Settings mSettings;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	
		mActive = true;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	
		mActive = false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_profile);
        
        mSettings = KashApplication.getSettings();
        
        mFirstNameEditText = (EditText)findViewById(R.id.firstNameEditText);
        mFirstNameEditText.setText(mSettings.getUserFirstName());
        // The name and email fields get a Done action, but the phone field does not.
        mFirstNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mLastNameEditText = (EditText)findViewById(R.id.lastNameEditText);
        mLastNameEditText.setText(mSettings.getUserLastName());
        mLastNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEmailEditText = (EditText)findViewById(R.id.emailEditText);
        mEmailEditText.setText(mSettings.getUserEmail());
        mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPhoneEditText = (EditText)findViewById(R.id.phoneEditText);
        // Prefilled only. updateProfile never reads this field, which matches the instruction text
        // below.
        mPhoneEditText.setText(mSettings.getUserPhoneNumber());

        mInstructionTextView = (TextView)findViewById(R.id.instructionTextView);	
        mInstructionTextView.setText("your phone number can not be changed");
      
        mNextButton = (Button)findViewById(R.id.nextButton);	
        mNextButton.setText("Save");
        mNextButton.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{					
				updateProfile();
			}
		});
        
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
	}	
	
	private void updateProfile()
	{
		// Taps made while a request is pending are dropped without feedback.
		if (!mProcessing)
		{
			// Captured as finals so that the success callback stores exactly what was sent, even
			// if the fields are edited meanwhile.
			final String firstName = mFirstNameEditText.getText().toString();
			final String lastName = mLastNameEditText.getText().toString();
			final String email = mEmailEditText.getText().toString();
			
			startProcessing();
			trackUpdateProfile(firstName, lastName, email);
			
			KashApi.getApi().updateUser(mSettings.getUserId(), mSettings.getSharedSecret(), firstName, lastName, 
					email, null, new ApiResponseHandler(this,  new InnerApiResponseHandler()
			{
				@Override
				public void onSuccess(JSONObject response)
				{
					// Settings change only after the server accepts the update. ManageActivity
					// then shows the new values on its next resume.
					mSettings.setUserFirstName(firstName);
					mSettings.setUserLastName(lastName);
					mSettings.setUserEmail(email);
					
					stopProcessing();
					trackUpdateProfileSuccess();
					
					// No intent flags are set and this activity is not finished, so a new
					// ManageActivity is pushed on top of this one.
					Intent intent = new Intent(ManageProfileActivity.this, ManageActivity.class);            	
	            	startActivity(intent);
				}
	
				@Override
				public void onFailure(Throwable error, JSONObject response)
				{
					stopProcessing();
					
					String defaultReason = getResources().getString(R.string.dialog_default_error);
					// defaultReason is passed as the fallback used when the response yields no
					// reason.
					String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
					trackUpdateProfileFail(errorReason);
					
					RunnableUtils.showErrorAlert(ManageProfileActivity.this, errorReason);
				}
				
				@Override
				public void onFailure(Throwable error, String content)
				{
					stopProcessing();
					
					trackUpdateProfileFail(content);
					RunnableUtils.showErrorAlert(ManageProfileActivity.this, content);
				}
			}));
		}	
	}
	
	private void startProcessing()
	{
		mProcessing = true;
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void stopProcessing()
	{
		mProcessing = false;
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override 
	public boolean active()
	{
		return mActive;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();	
		overridePendingTransition(R.anim.no_op, R.anim.from_left);
	}

	/**
	 * Sends the entered names and email as event properties before the request goes out.
	 */
	private void trackUpdateProfile(String firstName, String lastName, String email)
	{
		JSONObject properties = new JSONObject();
		try
		{
			properties.put("fname", firstName);
			properties.put("lname", lastName);
			properties.put("email", email);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		MixpanelUtils.getInstance(ManageProfileActivity.this).track("app-update-profile", properties);
	}
	
	private void trackUpdateProfileSuccess()
	{
		MixpanelUtils.getInstance(ManageProfileActivity.this).track("app-update-profile-success");
	}
	
	/**
	 * The reason is either the parsed error reason or the raw failure content, depending on which
	 * callback ran.
	 */
	private void trackUpdateProfileFail(String reason)
	{
		JSONObject properties = new JSONObject();
		try
		{
			properties.put("reason", reason);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		MixpanelUtils.getInstance(ManageProfileActivity.this).track("app-update-profile-fail", properties);
	}
}
