/*
 * Keeps an in-memory copy of the user's identity, bank, balance and registration values, each
 * backed by one SharedPreferences key. The constructor reads every key once, turns a bank state
 * saved as text into its int form, and derives a KashState from the other values when none is
 * stored. After that, getters serve the cached fields, and each setter updates its field and
 * commits that one key. Most accessors are synchronized on the instance, so a field change and its
 * commit happen under one lock, and several setters then notify CrashlyticsWrapper.
 */
package com.sydera.kash_android.system;

import android.content.SharedPreferences;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.kash_android.model.BankAccount;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple settings holder class
 *
 */
public class Settings {
	/**
	 * Registration progress of the user, persisted by its int value rather than its name, so saved
	 * data depends on these numbers staying attached to the same constants.
	 */
	public enum KashState
	{
		Unknown (0),
		NotRegistered (1),			//User Not Registered
		Registered (2),		        //User Registered
		BankAccountAdded (3),	    //User successfully setup payment
		Activated (4);				//User data onboarded
		
		private final int value;

		private KashState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}


		/**
		 * Linear scan over values(). Any int that matches no constant, such as 7 or -1, maps to
		 * NotRegistered rather than Unknown, while 0 maps to Unknown, which the constructor takes
		 * as the signal to derive the state.
		 */
		public static KashState stateFromValue(int value)
		{
			for (KashState state : values()) {
				if (state.getValue() == value) {
					return state;
				}
			}
			return NotRegistered;
		}
	}

	/**
	 * Single backing store: the constructor reads every key from it, and every setter commits
	 * through it.
	 */
	private SharedPreferences mStorage;

	/**
	 * Each key constant names the preference entry for the field declared after it; changing a key
	 * string leaves anything already saved under the old key unread.
	 */
	private final static String USER_ID = "Settings::mUserId";
	private String mUserId;

	private final static String SHARED_SECRET = "Settings::mSharedSecret";
	private String mSharedSecret;

	private final static String USER_PHONE_NUMBER = "Settings::mUserPhoneNumber";
	private String mUserPhoneNumber;

	private final static String USER_FIRST_NAME = "Settings::mUserFirstName";
	private String mUserFirstName;

	private final static String USER_LAST_NAME = "Settings::mUserLastName";
	private String mUserLastName;

	private final static String USER_EMAIL = "Settings::mUserEmail";
	private String mUserEmail;

	private final static String BANK_NAME = "Settings::mBankName";
	private String mBankName;

	private final static String BANK_ACCOUNT_ID = "Settings::mBankAccountId";
	private String mBankAccountId;

	private final static String BANK_ID = "Settings::mBankId";
	private String mBankId;

	private final static String BANK_IS_VERIFIED = "Settings::mBankIsVerified";
	private boolean mBankIsVerified;

	private final static String IS_USER_AGREEMENT_SIGNED = "Settings::mIsUserAgreementSigned";
	private boolean mIsUserAgreementSigned;

	private final static String CURRENT_POINTS = "Settings::mCurrentPoints";
	private long mCurrentPoints;

	private final static String MONEY_SPENT = "Settings::mMoneySpent";
	private float mMoneySpent;

	private final static String MONEY_LIMIT = "Settings::mMoneyLimit";
	/**
	 * Defaults to 10, not 0, when nothing is stored.
	 */
	private float mMoneyLimit;

	private final static String TRANSACTION_DATE = "Settings::mLastTransactionDate";
	/**
	 * Defaults to the empty string, which SettingsWrapper.hasTransaction reads as no transaction
	 * yet.
	 */
	private String mLastTransactionDate;

	private final static String PASSWORD = "Settings::mPassword";
	private String mPassword;
	
	private final static String IS_FIRST_LAUNCH = "Settings::mIsFirstAppLaunch";
	private boolean mIsFirstLaunch;
	
	private final static String IS_VERIFYING_PHONE = "Settings:mIsVerifyingPhone";
    private boolean mIsVerifyingPhone;
	
	private final static String BANK_STATE = "Settings::mBankState";
	/**
	 * Persisted as the int from BankAccount.State.getValue(), although storage may still hold a
	 * text form; the constructor accepts both.
	 */
	private BankAccount.State mBankState;
	
	private final static String GCM_REGISTERED_VERSION = "Settings::mGcmRegisteredVersion";
	private int mGcmRegisteredVersion;
	
	private final static String GCM_REGISTRATION_ID = "Settings::mGcmRegistrationId";
	private String mGcmRegistrationId;
	
	private final static String KASH_STATE = "Settings::mKashState";
	/**
	 * Derived in the constructor when storage holds Unknown or nothing, and persisted through
	 * setKashState.
	 */
	private KashState mKashState;
	
	private final static String FIRST_LAUNCH_DATE = "Settings::mFirstLaunchDate";
	private String mFirstLaunchDate;
	
	private final static String KASH_BALANCE = "Settings::mKashBalance";
	private String mKashBalance;
	
	private final static String ENTER_REFERRAL_CODE_LINK = "Settings::mEnterReferralCodeLink";
	private String mEnterReferralCodeLink;

	/**
	 * Constructor
	 *
	 * @param storage Shared preferences instance that is used to store data locally
     */
	public Settings(SharedPreferences storage){
		mStorage = storage;
		// Absent string keys load as null, which SettingsWrapper and the KashState derivation
		// below treat as not set.
		mUserId = mStorage.getString(USER_ID, null);
		mSharedSecret = mStorage.getString(SHARED_SECRET, null);
		mUserPhoneNumber = mStorage.getString(USER_PHONE_NUMBER, null);
		mUserFirstName = mStorage.getString(USER_FIRST_NAME, null);
		mUserLastName = mStorage.getString(USER_LAST_NAME, null);
		mUserEmail = mStorage.getString(USER_EMAIL, null);
		mBankName = mStorage.getString(BANK_NAME, null);
		mBankAccountId = mStorage.getString(BANK_ACCOUNT_ID, null);
		mBankId = mStorage.getString(BANK_ID, null);
		mBankIsVerified = mStorage.getBoolean(BANK_IS_VERIFIED, false);
		mIsUserAgreementSigned = mStorage.getBoolean(IS_USER_AGREEMENT_SIGNED, false);
		mCurrentPoints = mStorage.getLong(CURRENT_POINTS, 0);
		mMoneySpent = mStorage.getFloat(MONEY_SPENT, 0);
		mMoneyLimit = mStorage.getFloat(MONEY_LIMIT, 10);
		mLastTransactionDate = mStorage.getString(TRANSACTION_DATE, "");
		mPassword = mStorage.getString(PASSWORD, null);
		// A missing flag reads as true, so a fresh install counts as a first launch.
		mIsFirstLaunch = mStorage.getBoolean(IS_FIRST_LAUNCH, true);
        mIsVerifyingPhone = mStorage.getBoolean(IS_VERIFYING_PHONE, false);
		
		// Older versions stored the bank state as a string
		try {
		    // SharedPreferences.getInt throws ClassCastException when the value stored under this
		    // key is a String, which sends control to the text handling in the catch block.
		    int tempState = mStorage.getInt(BANK_STATE, BankAccount.State.Unknown.getValue());
		    mBankState = BankAccount.State.stateFromValue(tempState);
		} catch (ClassCastException e) {
		    String tempState = mStorage.getString(BANK_STATE, null);
		    if (tempState != null) {
		        // Text is matched ignoring case, so "VERIFIED" becomes Verified, and any other
		        // text becomes Unknown. setBankState rewrites the key as an int, so later
		        // constructions take the getInt path.
		        if (tempState.equalsIgnoreCase("verified")) {
		            setBankState(BankAccount.State.Verified);
		        } else if (tempState.equalsIgnoreCase("pending")) {
		            setBankState(BankAccount.State.Pending);
		        } else if (tempState.equalsIgnoreCase("unverified")) {
		            setBankState(BankAccount.State.Unverified);
		        } else {
		            setBankState(BankAccount.State.Unknown);
		        }
		    } else {
		        // When no string is found, only the field is set and nothing is written back.
		        mBankState = BankAccount.State.Unknown;
		    }
		}
		
		mGcmRegisteredVersion = mStorage.getInt(GCM_REGISTERED_VERSION, 0);
		
		mGcmRegistrationId = mStorage.getString(GCM_REGISTRATION_ID, null);
		
		// Must run after the user, bank and password fields are loaded, because the derivation
		// below reads them.
		int tempKashState = mStorage.getInt(KASH_STATE, KashState.Unknown.getValue());
		mKashState = KashState.stateFromValue(tempKashState);
		
		// Derive the state from the stored data when none was saved
		if (mKashState == KashState.Unknown) {
		    boolean regToReceive= false;
		    boolean hasBankAccount=false;
		    boolean hasUserInfo = false;
		    
		    // Both the shared secret and the user id are needed; either one alone counts as not
		    // registered.
		    if (mSharedSecret != null && mUserId != null) {
		        regToReceive = true;
		    }
		    
		    // Any bank evidence is enough: a known bank state, the verified flag or a bank id.
		    if (mBankState != BankAccount.State.Unknown || mBankIsVerified || mBankId != null){
		        hasBankAccount=true;
		    }

		    if (mUserEmail != null && mUserFirstName != null && mUserLastName != null) {
				hasUserInfo = true;
			}
		    		    
		    // Example: secret, user id, bank id, email, first and last name all present but no
		    // password gives BankAccountAdded; adding a password gives Activated.
		    if (regToReceive) {
		        if (hasBankAccount && hasUserInfo) {
		            if (mPassword != null) {
		                // setKashState commits the derived state, so this block runs again only
		                // while the stored value is Unknown.
		                setKashState(KashState.Activated);
		            } else {
		                setKashState(KashState.BankAccountAdded);
		            }		            
		        } else if (hasUserInfo) {
		            setKashState(KashState.Registered);
		        } else {
		            // Bank data without name and email also ends here, because hasUserInfo is
		            // false, giving NotRegistered.
		            setKashState(KashState.NotRegistered);
		        }
		    } else {
		        setKashState(KashState.NotRegistered);
		    }		    
		}
		
		// Pattern gives the full month name, a two-digit day and a four-digit year in the default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        String currentDateAndTime = sdf.format(new Date());
		// Today's date is only the fallback, and a saved date always wins. Writing it back on
		// every construction stores it on the first one, so the value stays fixed afterwards.
		mFirstLaunchDate = mStorage.getString(FIRST_LAUNCH_DATE, currentDateAndTime);
		mStorage.edit().putString(FIRST_LAUNCH_DATE, mFirstLaunchDate).commit();
		
		// Kept as the server's text rather than a number; "0.00" when nothing is stored.
		mKashBalance = mStorage.getString(KASH_BALANCE, "0.00");
		
		mEnterReferralCodeLink = mStorage.getString(ENTER_REFERRAL_CODE_LINK, null);
	}


	/**
	 * Set user id and submit data to storage
	 *
	 * @param value New user id
     */
	public synchronized void setUserId(String value) {
		mUserId = value;
		// The field is assigned before the commit, so getters see the new value at once. commit()
		// writes to storage before returning instead of in the background.
		mStorage.edit().putString(USER_ID, mUserId).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get current user id
	 *
	 * @return
     */
	public synchronized String getUserId() {
		return mUserId;
	}

	/**
	 * Set user shared secret and submit changes to storage
	 *
	 * @param value
     */
	public synchronized void setSharedSecret(String value) {
		mSharedSecret = value;
		mStorage.edit().putString(SHARED_SECRET, mSharedSecret).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get current user shared secret
	 *
	 * @return
     */
	public synchronized String getSharedSecret() {
		return mSharedSecret;
	}

	/**
	 * Set user phone number and submit changes to storage
	 *
	 * @param value
     */
	public synchronized void setUserPhoneNumber(String value) {
		mUserPhoneNumber = value;
		mStorage.edit().putString(USER_PHONE_NUMBER, mUserPhoneNumber).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get user phone number
	 *
	 * @return
     */
	public synchronized String getUserPhoneNumber() {
		return mUserPhoneNumber;
	}

	/**
	 * Set user first name and submit changes to storage
	 *
	 * @param value
     */
	public synchronized void setUserFirstName(String value) {
		mUserFirstName = value;
		mStorage.edit().putString(USER_FIRST_NAME, mUserFirstName).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get user first name
	 *
	 * @return
     */
	public synchronized String getUserFirstName() {
		return mUserFirstName;
	}

	/**
	 * Set user last name and submit changes to storage
	 *
	 * @param value
     */
	public synchronized void setUserLastName(String value) {
		mUserLastName = value;
		mStorage.edit().putString(USER_LAST_NAME, mUserLastName).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get user last name
	 *
	 * @return
     */
	public synchronized String getUserLastName() {
		return mUserLastName;
	}

	/**
	 * Set user email and submit changes to storage
	 *
	 * @param value
     */
	public synchronized void setUserEmail(String value) {
		mUserEmail = value;
		mStorage.edit().putString(USER_EMAIL, mUserEmail).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * get user email
	 *
	 * @return
     */
	public synchronized String getUserEmail() {
	    return mUserEmail;
	}


	/**
	 * Set bank name and submit to storage
	 *
	 * @param value
     */
	public synchronized void setBankName(String value) {
		mBankName = value;
		mStorage.edit().putString(BANK_NAME, mBankName).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get bank name
	 *
	 * @return
     */
	public synchronized String getBankName() {
	    return mBankName;
	}

	/**
	 * Set bank account id and submit to storage
	 *
	 * @param value
     */
	public void setBankAccountId(String value) {
		mBankAccountId = value;
		mStorage.edit().putString(BANK_ACCOUNT_ID, mBankAccountId).commit();
	}

	/**
	 * Get bank account id
	 *
	 * @return
     */
	public String getBankAccountId() {
		return mBankAccountId;
	}

	/**
	 * Set bank account state and submit to storage
	 * 
	 * @param state
	 */
	public synchronized void setBankState(BankAccount.State state) {
	    mBankState = state;
	    // Stores the int form that the constructor's getInt path reads back. A null state throws
	    // NullPointerException here after the field has already been set.
	    mStorage.edit().putInt(BANK_STATE, mBankState.getValue()).commit();
    }

	/**
	 * Get bank account state
	 * 
	 * @return
	 */
    public synchronized BankAccount.State getBankState() {
    	return mBankState;
    }

    /**
	 * Update user points amount and submit it to storage
	 *
	 * @param value
     */
	public synchronized void setCurrentPoints(long value) {
		mCurrentPoints = value;
		// Stored as a long, matching the getLong read in the constructor and the getLong value in
		// UserWatcherService.
		mStorage.edit().putLong(CURRENT_POINTS, mCurrentPoints).commit();
	}

	/**
	 * Get user points value
	 *
	 * @return
     */
	public synchronized long getCurrentPoints() {
		return  mCurrentPoints;
	}

	/**
	 * Set money spend so far
	 *
	 * @param value
     */
	public synchronized  void setMoneySpent(float value) {
		mMoneySpent = value;
		// Float precision only; UserWatcherService narrows the server's double to float before
		// calling this.
		mStorage.edit().putFloat(MONEY_SPENT, mMoneySpent).commit();
	}

	/**
	 * Get amount of money that was previously spent
	 *
	 * @return
     */
	public synchronized float getMoneySpent() {
		return mMoneySpent;
	}


	/**
	 * Set user money limit
	 *
	 * @param value
     */
	public synchronized void setMoneyLimit(float value) {
		mMoneyLimit = value;
		mStorage.edit().putFloat(MONEY_LIMIT, mMoneyLimit).commit();
	}

	/**
	 * Get current money limit
	 *
	 * @return
     */
	public synchronized float getMoneyLimit() {
		return mMoneyLimit;
	}

	/**
	 * Set last transaction date
     *
	 * @param value
     */
	public synchronized void setTransactionDate(String value) {
		mLastTransactionDate = value;
		// An empty string restores the no-transaction reading used by
		// SettingsWrapper.hasTransaction.
		mStorage.edit().putString(TRANSACTION_DATE, mLastTransactionDate).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	/**
	 * Get date of last transaction
	 *
	 * @return
     */
	public synchronized String getTransactionDate() {
		return  mLastTransactionDate;
	}
	
	/**
	 * Set user password
	 *
	 * @param value
     */
	public synchronized void setPassword(String value) {
		mPassword = value;
		mStorage.edit().putString(PASSWORD, mPassword).commit();
		CrashlyticsWrapper.updateSettingsState();
	}

	public synchronized String getPassword() {
		return mPassword;
	}
	
	public synchronized void setIsFirstLaunch(boolean value) {
		mIsFirstLaunch = value;
		mStorage.edit().putBoolean(IS_FIRST_LAUNCH, mIsFirstLaunch).commit();
	}
	
	public synchronized void setGcmRegisteredVersion(int value) {
	    mGcmRegisteredVersion = value;
	    mStorage.edit().putInt(GCM_REGISTERED_VERSION, mGcmRegisteredVersion).commit();
	}
	
	public synchronized int getGcmRegisteredVersion() {
	    return mGcmRegisteredVersion;
	}
	
	public synchronized void setGcmRegistrationId(String value) {
	    mGcmRegistrationId = value;
	    mStorage.edit().putString(GCM_REGISTRATION_ID, mGcmRegistrationId).commit();
	}
	
	public synchronized String getGcmRegistrationId() {
	    return mGcmRegistrationId;
	}
		
	public synchronized void setKashState(KashState state) {
	    mKashState = state;
	    // Persists the int value read back through stateFromValue. Storing Unknown (0) makes the
	    // next construction derive the state again.
	    mStorage.edit().putInt(KASH_STATE, state.getValue()).commit();
	}
	
	public synchronized KashState getKashState() {
	    return mKashState;
	}
	
	public synchronized String getFirstLaunchDate() {
	    return mFirstLaunchDate;
	}
	
	public synchronized String getKashBalance() {
	    return mKashBalance;
	}
	
	public synchronized void setKashBalance(String kashBalance) {
	    mKashBalance = kashBalance;
	    // Text is stored as given, with no number parsing or formatting.
	    mStorage.edit().putString(KASH_BALANCE, mKashBalance).commit();
	}
	
	public synchronized String getEnterReferralCodeLink() {
	    return mEnterReferralCodeLink;
	}
	
	public synchronized void setEnterReferralCodeLink(String enterCodeLink) {
	    mEnterReferralCodeLink = enterCodeLink;
	    // UserWatcherService passes null when the server response has no link.
	    mStorage.edit().putString(ENTER_REFERRAL_CODE_LINK, mEnterReferralCodeLink).commit();
	}

    public synchronized  boolean isVerifyingPhone() {
        return mIsVerifyingPhone;
    }

    public synchronized void setIsVerifyingPhone(boolean isVerifyingPhone) {
        mIsVerifyingPhone = isVerifyingPhone;
        // Committed like the other flags, so it survives an app restart.
        mStorage.edit().putBoolean(IS_VERIFYING_PHONE, mIsVerifyingPhone).commit();
    }
}
