package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.gcm.GcmManager;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.UserWatcherService;
import com.sydera.views.FlatButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main screen of the application.
 * 
 * The card area shows either the green card (GreenCardFragment), the QR code
 * (CodeFragment) or the loyalty progress (LoyaltyProgressFragment).
 */
public class CardActivity extends Activity implements ICaller, TipFragment.Callbacks, LoyaltyProgressFragment.Callbacks {

	/**
	 *
	 * Fragments
	 *
	 */
	private static final String FRAGMENT_TAG_PREFIX = "com.sydera.kash.v2.CardActivity";
	private static final String TIP_FRAGMENT_TAG = FRAGMENT_TAG_PREFIX + ".TipFragment";
	private static final String CARD_FRAGMENT_TAG = FRAGMENT_TAG_PREFIX + ".CardFragment";

	/**
	 * 
	 * Timer related variables.
	 * 
	 * These variables control the timer running logic for the rolling 60 sec lifetime for Kash codes.
	 * 
	 */
	private Handler mTimerHandler = new Handler();
	private long mStartTime = 0;
	/**
	 * Redraws the pay code's progress every 167 ms, about six times a second. It reschedules
	 * itself only while the card slot holds a CodeFragment, so it stops on its own once another
	 * card has replaced the code.
	 */
	private Runnable mCardTimerRunnable = new Runnable() {
		public void run() {
			Fragment frag = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);

			if (frag != null && frag instanceof CodeFragment) {
				CodeFragment codeFragment = (CodeFragment) frag;

				long now = System.currentTimeMillis();
				long diffTime = now - mStartTime;

				// count to 60 secs = 60000 ms
				if (diffTime < 60000) {
					// update progress
					int percentage = (int) (((float) diffTime / 60000) * 100);
					if (codeFragment != null) {
                        try {
                            codeFragment.setProgress(percentage);
                        } catch (Exception e) {
                            CrashlyticsWrapper.logException("Error calculating timer for QR code", e);
                            e.printStackTrace();
                        }
					}
				} else {
                    try {
					// 60 secs have passed, so flip back to front card
						mStartTime = now;
						flipToGreenCard();
                    } catch (Exception e) {
                        CrashlyticsWrapper.logException("Error calculating timer for QR code", e);
                        e.printStackTrace();
                    }
				}

				// schedule the next run
				mTimerHandler.postDelayed(this, 167);
			}
		}
	};

	/**
	 * Polling runnable to see if there are any transaction records that need to be tipped
	 */
	private Runnable mTipPollingRunnable = new Runnable() {
		// Runs every 2000 ms from onResume until onPause. It does not run while a tip screen is
		// up, so one tip is never stacked over another.
		public void run() {
			// Don't do anything with tips if fragment is being displayed
			if (!isTipFragmentShowing()) {
				checkForUnTippedTransactions();
			}

			// schedule the next run
			mTimerHandler.postDelayed(this, 2000);
		}
	};

	/**
	 * 
	 * UI variables
	 * 
	 */
	private RelativeLayout mPartialOverlayLayout;
	private RelativeLayout mFullOverlayLayout;
	private EditText mPINEditText;
	private TextView mPINTextView;
	private TextView mDynamicTitleTextView;
	private TextView mDynamicMsgTextView;
	private RelativeLayout mDynamicButtonView;
	private FlatButton mPayNowButton, mManageButton, mDoneButton;

	/**
	 *
	 * Other
	 *
	 */
	private BroadcastReceiver mGCMNotificationInterceptorReceiver;
	private Settings mSettings;
	private boolean mTipFragmentShowing;
	private boolean mShowPayScreenAfterPIN;
	private boolean mActive;
	private ServiceConnection mUserWatcherServiceConnection;

	/**
	 * Init
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		mSettings = KashApplication.getSettings();

		// set top layout height
		FrameLayout topLayout = (FrameLayout) findViewById(R.id.topLayout);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The top area's height is 70% of the screen width. For example, a 1080 px wide display
		// gives (int) (1080 * 0.7) = 756 px.
		topLayout.getLayoutParams().height = (int) (size.x * 0.7);

		// set invisible, tappable layout for the card
		FrameLayout cardLayout = (FrameLayout) findViewById(R.id.cardLayout);
		cardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);
				// Any card other than the green card, such as the code or loyalty progress, is
				// closed by a tap with no PIN needed. Only showing the code asks for the PIN.
				if (frag instanceof GreenCardFragment) {
					// showing front card, so prompt for PIN before flipping
					mShowPayScreenAfterPIN = true;
					trackPayButton();
					showPINPrompt();
				} else {
					flipToGreenCard();
				}
			}
		});

		// Set invisible, tappable layout to close the soft keyboard
		mPartialOverlayLayout = (RelativeLayout) findViewById(R.id.partialOverlayLayout);
		mPartialOverlayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});

		// Set invisible layout that will cover whole screen to prevent taps from
		// going through while tip screen shown
		mFullOverlayLayout = (RelativeLayout) findViewById(R.id.fullOverlayLayout);
		mFullOverlayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});

		// Done button
		mDoneButton = (FlatButton) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);
				if (frag instanceof CodeFragment) {
					trackDoneButtonPay();
				} else if (frag instanceof LoyaltyProgressFragment) {
					trackDoneButtonLoyalty();
				}
				flipToGreenCard();
			}
		});

		// PIN label
		mPINTextView = (TextView) findViewById(R.id.pinTextView);

		// PIN edit text
		mPINEditText = (EditText) findViewById(R.id.pinEditText);
		mPINEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String enteredPassword = s.toString();

				// The check runs only when exactly 4 characters are entered. Shorter input is
				// ignored, including the empty text left by the resets below.
				if (enteredPassword.length() == 4) {
					String realPassword = mSettings.getPassword();

					if (enteredPassword.equals(realPassword)) {
						// identity verified

						// hide soft keyboard and prompt
						hidePINPrompt();
						// Clearing the field calls afterTextChanged again with length 0, which the
						// length check ignores.
						mPINEditText.setText("");

						// This flag is set by whichever button opened the prompt. It decides
						// whether a correct PIN shows the code or opens ManageActivity.
						if (mShowPayScreenAfterPIN) {
							// verified prior to pay button

							// flip the card to QR code
							flipCard();

						} else {
							// verified prior to manage button

							// Goto settings
							Intent settings = new Intent(CardActivity.this, ManageActivity.class);
							startActivity(settings);
							overridePendingTransition(R.anim.from_right, R.anim.no_op);
						}
					} else {
						// password failed
						mPINEditText.setBackgroundResource(R.drawable.rounded_edittext_error);

						// shake edit text for visual feedback for wrong
						// password
						Animation anim = AnimationUtils.loadAnimation(CardActivity.this, R.anim.shake);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation a) {
								// do nothing
							}

							@Override
							public void onAnimationEnd(Animation a) {
								// wait for the end of animation, then reset
								// background
								mPINEditText.setBackgroundResource(R.drawable.rounded_edittext);
								// The field is cleared only after the shake ends, so the wrong
								// entry stays visible during the feedback.
								mPINEditText.setText("");
							}

							@Override
							public void onAnimationRepeat(Animation a) {
								// do nothing
							}
						});
						mPINEditText.startAnimation(anim);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}
		});

		// Manage button
		mManageButton = (FlatButton) findViewById(R.id.manageButton);
		mManageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// User trying to manage the account and app settings
				mShowPayScreenAfterPIN = false;
				trackManageButton();
				showPINPrompt();
			}
		});

		// Pay button
		mPayNowButton = (FlatButton) findViewById(R.id.payNowButton);
		mPayNowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// User trying to show their Kash QR Code
				mShowPayScreenAfterPIN = true;
				trackPayButton();
				showPINPrompt();
			}
		});

		// Populate card fragment contents; a recreated activity gets its card back from the
		// fragment manager.
		if (savedInstanceState == null) {
			GreenCardFragment frontFragment = new GreenCardFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// The card slot starts with the green card under the shared tag. All later card changes
			// replace the fragment under this same tag, and the timer, the taps and the Done button
			// look it up by that tag.
			fragmentTransaction.add(R.id.cardLayout, frontFragment, CARD_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}

		// Map button
		TextView kashTextView = (TextView) findViewById(R.id.kashTextView);
		kashTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CardActivity.this, MapActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_up, R.anim.no_op);
			}
		});

		// Stores button
		TextView storesTextView = (TextView) findViewById(R.id.storesTextView);
		storesTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CardActivity.this, StoresActivity.class);
				// With these two flags the stores screen starts a fresh task. This screen and
				// anything below it are cleared from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.no_op, R.anim.no_op);
			}
		});

		// Dynamic button
		mDynamicButtonView = (RelativeLayout) findViewById(R.id.dynamicButton);
		mDynamicButtonView.setVisibility(View.GONE);
		mDynamicTitleTextView = (TextView) findViewById(R.id.dynamicButtonTitle);
		mDynamicMsgTextView = (TextView) findViewById(R.id.dynamicButtonMsg); 

		// Show message indicating whether user has already verified their bank
		// account
		checkBankVerified();

		// intialize gcm services
		initializeGcmServices();

		// Log main view has been shown to analytics
		trackMainView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// When the activity first start up, make sure balances and bank account info are up-to-date
		mUserWatcherServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				UserWatcherService.UserWatcherServiceBinder myBinder = (UserWatcherService.UserWatcherServiceBinder) service;
				UserWatcherService userWatcherService = myBinder.getService();
				userWatcherService.requestUserBalancesUpdate();
				userWatcherService.requestUserBankAccountUpdate();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) { }

		};
		// Bind to UserWatcherService
		Intent intent = new Intent(this, UserWatcherService.class);
		bindService(intent, mUserWatcherServiceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbind from the service
		unbindService(mUserWatcherServiceConnection);
	}

	/*
	 * 
	 * SHOW/HIDE PIN Prompt/Textview
	 * 
	 */
	private void showPINPrompt() {
		// Tracking
		trackPINVerification();

		// Show PIN UI elements
		mPartialOverlayLayout.setVisibility(View.VISIBLE);
		mPINTextView.setVisibility(View.VISIBLE);
		mPINEditText.setVisibility(View.VISIBLE);
		mPINEditText.requestFocus();

		// show the keyboard
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.showSoftInput(mPINEditText, 0);
	}

	private void hidePINPrompt() {
		// Hide PIN UI elements
		mPartialOverlayLayout.setVisibility(View.GONE);
		mPINTextView.setVisibility(View.GONE);
		mPINEditText.setVisibility(View.GONE);

		// hide keyboard
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mPINEditText.getWindowToken(), 0);
	}

	/*
	 * 
	 * SHOW/HIDE QR Code
	 * 
	 */
	private void flipCard() {
		// Find the visible fragment

		Fragment frag = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);

		if (frag instanceof CodeFragment) {
			// Verify PIN so flip to green card
			flipToGreenCard();
		} else if (frag instanceof GreenCardFragment) {
			// Verify PIN so flip to QR code
			flipToQrCode();
		} else if (frag instanceof LoyaltyProgressFragment) {
			// Verify PIN so flip to green card
			flipToGreenCard();
		}
		else {
			// Reached only if the card slot holds none of the three known card fragments, for
			// example when no card has been added yet.
			throw new IllegalStateException("Unable to find the visible fragment");
		}
	}

	/*
	 * 
	 * Checks if Google Play Services is available. If available intialize gcm.
	 */
	private void initializeGcmServices() {
		// Check device for Play Services APK. If check succeeds, proceed with
		// Gcm.
		if (GcmManager.checkPlayServices(CardActivity.this)) {
			GcmManager gcmManager = new GcmManager(CardActivity.this);
			gcmManager.initialize();
		} else {
			CrashlyticsWrapper.logException("Play Services are not available. Cannot receive push notifications.",
					new RuntimeException("Play Services are not available. Cannot receive push notifications."));
		}
	}

	/*
	 * 
	 * Lifecycle Events
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Kick off timer for updating 60 sec lifespan of pay code if user is
		// viewing code
		Fragment frag = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);
		// onPause removed the timer callback, so the timer is started again here when the code is
		// still showing. The 60 second count restarts from the resume time.
		if (frag != null && frag instanceof CodeFragment) {
			mStartTime = System.currentTimeMillis();
			mTimerHandler.postDelayed(mCardTimerRunnable, 0);
		}

		// Intercept push notifications for main screen context while main screen
		// is visible
		registerPushNotificationInterceptor();

		// Start looking for tipable transactions
		registerTipPollingRunnable();

		// Get any important app messages
		getMessages();

		// Fragments can check this now
		mActive = true;
	}

	private void registerTipPollingRunnable() {
		// Kick off timer for checking for untipped transactions
		// whenever main view is visible
		mTimerHandler.postDelayed(mTipPollingRunnable, 0);
	}

	private void registerPushNotificationInterceptor() {
		// Setup the broadcast receiver
		IntentFilter filter = new IntentFilter();
		// Priority 2 lets this receiver see the dispatch broadcast before receivers with lower
		// priority. That is what allows abortBroadcast to stop debit alerts from reaching them
		// while this screen is in front.
		filter.setPriority(2);

		// Intercept the Broadcast notification from the GCMNotificationDispatchReceiver
		mGCMNotificationInterceptorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For incoming debit alerts ...
				String messageType = intent.getExtras().getString("type");
				if (messageType != null && messageType.equals("debit")) {
					// Stop the broadcast from passing down the line to other
					// registered Receivers
					abortBroadcast();

                    // Then handle the debit alert UI logic

					handleDebitGCMBroadcast(intent);
				}
			}
		};

		// Filter the broadcast event so it is only received when appropriate
		// data is included
		filter.addAction("com.sydera.kash_android.gcm.GCMNotificationDispatchReceiver.ACTION");
		// Android 13 and later take an export flag when registering a receiver. Not exported keeps
		// this receiver to broadcasts sent from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGCMNotificationInterceptorReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGCMNotificationInterceptorReceiver, filter);
		}
	}

	private void handleDebitGCMBroadcast(Intent intent) {
		// If a tip screen is already up, a new debit alert is dropped rather than replacing it.
		if (!isTipFragmentShowing()) {
			// Build and display the tip screen using the transaction data contained
			// in the push notification message.
			Bundle messageBundle = intent.getExtras();
			handleTransactionNotification(messageBundle);
		}
	}

	private void showTipFragment(Bundle messageBundle) {
		mFullOverlayLayout.setVisibility(View.VISIBLE);
		TipFragment tipFragment = new TipFragment();
		tipFragment.setArguments(messageBundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.slide_down, 0);
		fragmentTransaction.replace(R.id.tipFrameLayout, tipFragment, TIP_FRAGMENT_TAG);
		fragmentTransaction.commit();
	}

	private void hideTipFragment() {
		mFullOverlayLayout.setVisibility(View.GONE);
		TipFragment fragment = (TipFragment) getFragmentManager().findFragmentByTag(TIP_FRAGMENT_TAG);
		if (fragment != null) {
			// The fragment is removed only after its exit animation finishes. It is looked up
			// again at that point because it may already be gone by then.
			fragment.hideAnimation(new Runnable() {
				@Override
				public void run() {
					TipFragment fragment = (TipFragment) CardActivity.this.getFragmentManager().findFragmentByTag(TIP_FRAGMENT_TAG);
					if (fragment != null) {
						FragmentTransaction fragmentTransaction = CardActivity.this.getFragmentManager().beginTransaction();
						fragmentTransaction.remove(fragment);
						fragmentTransaction.commit();
					}
				}
			});
		}
	}

	private synchronized boolean isTipFragmentShowing() {
		TipFragment frag = (TipFragment) getFragmentManager().findFragmentByTag(TIP_FRAGMENT_TAG);
		return (frag != null);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open tip screen first and leaves this activity in place.
		if (isTipFragmentShowing()) {
			hideTipFragment();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Don't continue to intercept intents
		try {
			// This pairs with the register call in onResume. An unregistered receiver throws
			// IllegalArgumentException, which is logged here so that onPause can go on.
			unregisterReceiver(mGCMNotificationInterceptorReceiver);
		} catch (IllegalArgumentException e) {
			CrashlyticsWrapper.logException("Receiver not registered (refer to Issue #238)", e);
		}

		// unregister timer that prompts for dismissal of pay screen
		unregisterCardTimerRunnable();


		// unregister polling for tip transactions
		unregisterTipPollingRunnable();

		// Fragments can check this now
		mActive = false;
	}

	private void unregisterTipPollingRunnable() {
		mTimerHandler.removeCallbacks(mTipPollingRunnable);
	}

	private void unregisterCardTimerRunnable() {
		mTimerHandler.removeCallbacks(mCardTimerRunnable);
	}

	private void flipToGreenCard() {
		mDoneButton.setVisibility(View.GONE);
		mPartialOverlayLayout.setVisibility(View.GONE);
		// Stops the code's progress timer, so it only runs while the code is showing.
		mTimerHandler.removeCallbacks(mCardTimerRunnable);
		GreenCardFragment frontFragment = new GreenCardFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
				R.animator.card_flip_left_in, R.animator.card_flip_left_out);
		fragmentTransaction.replace(R.id.cardLayout, frontFragment, CARD_FRAGMENT_TAG);
		fragmentTransaction.commit();
	}

    private void flipToQrCode() {
        mDoneButton.setVisibility(View.VISIBLE);
        mPartialOverlayLayout.setVisibility(View.VISIBLE);
        CodeFragment codeFragment = new CodeFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        fragmentTransaction.replace(R.id.cardLayout, codeFragment, CARD_FRAGMENT_TAG);
        fragmentTransaction.commit();
        // The 60 second lifetime is counted from the moment the code is requested. The timer's
        // first run is posted with no delay.
        mStartTime = System.currentTimeMillis();
        mTimerHandler.postDelayed(mCardTimerRunnable, 0);
    }

	///////////////////////////////////////////////////////////////////////////
	// Fragment responders
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Used by fragments through the ICaller interface
	 */
	@Override
	public boolean active() {
		// True only between onResume and onPause.
		return mActive;
	}

	@Override
	public void onTipFragmentComplete() {
		hideTipFragment();

		// Update UI fragment
		Fragment fragment = getFragmentManager().findFragmentByTag(CARD_FRAGMENT_TAG);
		if(fragment instanceof LoyaltyProgressFragment) {
			LoyaltyProgressFragment loyaltyProgressFragment = (LoyaltyProgressFragment)fragment;
			loyaltyProgressFragment.refreshLoyaltyProgress();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Analytics tracking
	///////////////////////////////////////////////////////////////////////////
	private void trackMainView() { MixpanelUtils.getInstance(this).track("app-main"); }
	private void trackPayButton() { MixpanelUtils.getInstance(this).track("app-main-pay"); }
	private void trackManageButton() { MixpanelUtils.getInstance(this).track("app-main-manage"); }
	private void trackPINVerification() {
		MixpanelUtils.getInstance(this).track("app-pin-verify");
	}
	private void trackDoneButtonPay() { MixpanelUtils.getInstance(this).track("app-dismiss-pay-screen"); }
	private void trackLoyaltyProgressShow() { MixpanelUtils.getInstance(this).track("app-loyalty-progress"); }
	private void trackDoneButtonLoyalty() { MixpanelUtils.getInstance(this).track("app-loyalty-progress-done"); }

	/**
	 * Important Notices
	 */
	private void getMessages() {
		KashApi.getApi().getMessages(mSettings.getUserId(), mSettings.getSharedSecret(),
				new ApiResponseHandler(this, new InnerApiResponseHandler() {
					@Override
					public void onSuccess(JSONArray response) {
						// User may have just verified their bank account
						checkBankVerified();

                        // Only the first message in the response is shown. Any later messages are
                        // ignored.
                        if (response.length() != 0) {
                            try {
                                JSONObject message = response.getJSONObject(0);
                                String title = message.getString("title");
                                String msg = message.getString("message");
                                final String action = message.getString("action");
                                mDynamicTitleTextView.setText(title);
                                mDynamicMsgTextView.setText(msg);

                                // If the action matches none of these cases, the title and text
                                // are still updated. The button keeps whatever visibility and
                                // click handler it had before.
                                if(action.equals("VerifyAccount")) {
                                	//User trying to verify account
									mDynamicButtonView.setVisibility(View.VISIBLE);
									mDynamicButtonView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Go to identity screen for followup actions
											Intent intent = new Intent(CardActivity.this, VerifyAccountActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.from_right, R.anim.no_op);
										}
									});
                                } else if(action.startsWith("https://www.cardpay.example/redeem/")) {
                                	//User trying to redeem a referral code
									mDynamicButtonView.setVisibility(View.VISIBLE);
									mDynamicButtonView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Go to referral code entry screen
											Intent intent = new Intent(CardActivity.this, EnterReferralCodeActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.no_op, R.anim.no_op);
										}
									});
								} else if(action.startsWith("https://www.cardpay.example/share/")) {
                                	//User trying to view/share their referral promo
									mDynamicButtonView.setVisibility(View.VISIBLE);
									mDynamicButtonView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Go to referral screen
											Intent intent = new Intent(CardActivity.this, ReferralActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.no_op, R.anim.no_op);
										}
									});
								}
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
					}
					
					@Override
                    public void onFailure(Throwable error, JSONObject response) {
						// Only an "Unauthorized access" error is acted on. Tip polling stops here
						// until the next onResume, and the dynamic button is replaced by the auth
						// failure notice.
						if (KashApi.getApi().getErrorReason(response, "").equals("Unauthorized access")) {

							unregisterTipPollingRunnable();
							// Customer must be de-provisioned
                            mDynamicButtonView.setVisibility(View.GONE);
							showImportantNotice(getString(R.string.user_auth_failure_notice_title), getString(R.string.user_auth_failure_notice));
						}
                    } 
				}));
	}

	/**
	 * Bank Messaging
	 */
	private void checkBankVerified() {
		BankAccount.State bankState = mSettings.getBankState();
		// Any state other than Verified, including a missing one, shows the verify notice.
		if(bankState != BankAccount.State.Verified) {
			// User has not yet verified their bank account
			showImportantNotice(getString(R.string.verify_bank_account_notice_title), getString(R.string.verify_bank_account_notice_msg));
		}
		else {
			hideImportantNotice();
		}
	}

	private void showImportantNotice(String title, String msg) {
		RelativeLayout importantNoticeLayout = (RelativeLayout)findViewById(R.id.importantNotice);
		TextView noticeTitle = (TextView)findViewById(R.id.importantNoticeTitle);
		noticeTitle.setText(title);
		TextView noticeMsg = (TextView)findViewById(R.id.importantNoticeMsg);
		noticeMsg.setText(msg);
		importantNoticeLayout.setVisibility(View.VISIBLE);
		importantNoticeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing. Just eat taps
			}
		});
	}
	
	private void hideImportantNotice() {
		RelativeLayout importantNoticeLayout = (RelativeLayout)findViewById(R.id.importantNotice);
		// INVISIBLE rather than GONE, so the notice still takes up its space in the layout.
		importantNoticeLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Tipping
	 */

	/**
	 * Polls Kash API with a web call to see if there are transactions that haven't yet been tipped. If so, sets the
	 * tip screen up in the view for the first one returned.
	 */
	private void checkForUnTippedTransactions() {
		KashApi.getApi().getTransactionsPendingTip(mSettings.getUserId(), mSettings.getSharedSecret(),
				new ApiResponseHandler(this, new InnerApiResponseHandler() {
					@Override
					public void onSuccess(JSONArray transactions) {
						// Only handle when tip fragment not already showing
						if (transactions.length() != 0 && !isTipFragmentShowing()) {

							Bundle messageBundle = new Bundle();

							try {
								// prep some tip screen data
								JSONObject transaction = transactions.getJSONObject(0);
								messageBundle.putString("id", transaction.getString("id"));
								messageBundle.putString("retailer_name", transaction.getString("retailer_name"));
								messageBundle.putString("amount", transaction.getString("amount"));								
								messageBundle.putString("start_tip",transaction.getString("start_tip"));								
								// Stored as the string "true" or "false" so that every bundle
								// value is a string, like the values from push alerts.
								messageBundle.putString("allow_tip", transaction.getBoolean("allow_tip") ? "true" : "false");
								messageBundle.putString("retailer_id", transaction.getString("retailer_id"));
								
							} catch (JSONException e) {
								// A partly filled bundle is not passed on to the tip and loyalty
								// screens.
								e.printStackTrace();
								return;
							}

							handleTransactionNotification(messageBundle);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						CrashlyticsWrapper.logException("[API Web call failure] getTransactionsPendingTip(): ", error);
						error.printStackTrace();
					}

					@Override
					public void onFailure(Throwable error, String s) {
						CrashlyticsWrapper.logException("[API Web call failure] getTransactionsPendingTip(): " + s, error);
						error.printStackTrace();
					}

					@Override
					public void onFailure(Throwable error, JSONObject response) {
						CrashlyticsWrapper.logException("[API Web call failure] getTransactionsPendingTip(): ", response, error);
						error.printStackTrace();
					}
				}));
	}


	/**
	 * A transaction opens two screens at once: the tip overlay in its own frame, and the loyalty
	 * progress in the card slot in place of the current card.
	 */
	private void handleTransactionNotification(Bundle messageBundle) {
		// Tip screen
		showTipFragment(messageBundle);

		// Loyalty progress screen
		showLoyaltyProgressFragment(messageBundle);
	}

	private void showLoyaltyProgressFragment(Bundle messageBundle) {
		// Done and the overlay are shown along with the loyalty card. Done then closes it back to
		// the green card.
		mDoneButton.setVisibility(View.VISIBLE);
		mPartialOverlayLayout.setVisibility(View.VISIBLE);
		LoyaltyProgressFragment loyaltyProgressFragment = new LoyaltyProgressFragment();
		loyaltyProgressFragment.setArguments(messageBundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.cardLayout, loyaltyProgressFragment, CARD_FRAGMENT_TAG);
		fragmentTransaction.commit();

		// Track loyalty progress screen shown
		trackLoyaltyProgressShow();
	}

	@Override
	public void onLoyaltyProgressFragmentComplete() {
		// Finishing the loyalty card always returns the card slot to the green card.
		flipToGreenCard();
	}
}
