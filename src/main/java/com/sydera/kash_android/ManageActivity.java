/*
 * Shows the user's name, email, phone, bank, bank verification state, balance and the ten most
 * recent transactions, and links to the profile editor, the full transaction list and, when
 * offered, referral code entry. The lifecycle methods work in matched pairs. onStart binds
 * UserWatcherService and asks it to refresh balances and bank accounts, and onStop unbinds it.
 * onResume registers receivers for the service's BALANCES_UPDATED and BANK_ACCOUNT_UPDATED
 * actions, and onPause unregisters them. Each receiver redraws the profile from cached Settings
 * through updateProfileAndAccounts. The transaction list is loaded once in onCreate by the base
 * class.
 */
package com.sydera.kash_android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydera.api.kash.ICaller;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.controls.dialogs.KashAlertDialog;
import com.sydera.kash_android.system.UserWatcherService;

public class ManageActivity extends RecentTransactionsAbstractActivity implements ICaller 
{
	/**
	 * Declared as a plain View because it only needs a click listener, which opens the balance
	 * explanation dialog.
	 */
	private View mKashBalanceInformationTextView;
	
	private TextView mNameTextView;
	private TextView mEmailTextView;
	private TextView mPhoneTextView;		
	private TextView mBankNameTextView;	
	private TextView mBankVerificationStateTextView;
	private TextView mKashBalanceTextView;
	private TextView mEnterReferralCodeTextView;
	private TextView mUpdateButtonTextView;
	private TextView mMoreTransactionsButtonTextView;
	
    private ServiceConnection mUserWatcherServiceConnection;
    private BroadcastReceiver mBalancesUpdatedReceiver;
    private BroadcastReceiver mBankAccountsUpdateReceiver;
    
	private boolean mAddAccountFlow;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        
        // No cast is needed here because the field is a View.
        mKashBalanceInformationTextView = findViewById(R.id.kashBalanceInformationTextView);
        mKashBalanceInformationTextView.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick(View view) 
			{
				showKashBalanceInformationDialog();
			}
		});
        
        mKashBalanceTextView = (TextView)findViewById(R.id.kashBalanceTextView);
        mNameTextView = (TextView)findViewById(R.id.nameTextView);
        mEmailTextView = (TextView)findViewById(R.id.emailTextView);        	
        mPhoneTextView = (TextView)findViewById(R.id.phoneTextView);
        mBankNameTextView = (TextView)findViewById(R.id.bankNameTextView);
        mBankVerificationStateTextView = (TextView)findViewById(R.id.bankVerificationStateTextView);
        mEnterReferralCodeTextView = (TextView)findViewById(R.id.enterReferralCode);
        
        mUpdateButtonTextView = (TextView)findViewById(R.id.updateButtonTextView);
        mUpdateButtonTextView.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick(View view) 
			{
				trackProfileViewUpdateProfile();
				
				Intent intent = new Intent(ManageActivity.this, ManageProfileActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.from_right, R.anim.no_op);
			}
		});
        
        mMoreTransactionsButtonTextView = (TextView)findViewById(R.id.moreTransactionsButtonTextView);
        mMoreTransactionsButtonTextView.setOnClickListener( new View.OnClickListener()
		{		
			@Override
			public void onClick(View view) 
			{
				Intent intent = new Intent(ManageActivity.this, MoreTransactionsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.from_right, R.anim.no_op);
			}
		});
        
        // Both receivers run the same redraw. Separate objects are needed because each is
        // registered with its own filter in onResume and unregistered on its own in onPause.
        mBalancesUpdatedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{		
				updateProfileAndAccounts();
			}
		};
		
		mBankAccountsUpdateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				updateProfileAndAccounts();
			}
		};
			
		// Update contents
        updateRecentTransactions();
        // Transactions are fetched only here, not in onResume, so returning to this screen does
        // not refresh them.
        trackProfileView();
	}
	
	@Override
    protected void onStart() 
	{
		super.onStart();
		
		// A new connection is built on each start. onStop must unbind this same object.
		mUserWatcherServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{	
				// Cast the IBinder and get the service instance
				UserWatcherService.UserWatcherServiceBinder myBinder = (UserWatcherService.UserWatcherServiceBinder)service;
				UserWatcherService userWatcherService = myBinder.getService();			
				
				// Update balances / banks
				userWatcherService.requestUserBalancesUpdate();
				// Both requests only trigger work. The new values reach this screen later through
				// the broadcast receivers registered in onResume, so an update that arrives while
				// paused is not shown until the redraw in the next onResume.
				userWatcherService.requestUserBankAccountUpdate();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName className) 
			{
				// Nothing to do here...
			}
		};
		
		// Bind to the service
		Intent intent = new Intent(this, UserWatcherService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, so the update requests always
		// have a service to go to.
		bindService(intent, mUserWatcherServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Get updated balances
		IntentFilter balanceUpdateFilter = new IntentFilter();
		balanceUpdateFilter.addAction(UserWatcherService.BALANCES_UPDATED); 
		registerReceiver(mBalancesUpdatedReceiver, balanceUpdateFilter);
		
		// Get updated banks
		IntentFilter bankAccountUpdateFilter = new IntentFilter();
		bankAccountUpdateFilter.addAction(UserWatcherService.BANK_ACCOUNT_UPDATED); 
		// Registration happens here and unregistration in onPause. Moving either call to another
		// lifecycle step would unbalance them, and unregisterReceiver throws for a receiver that
		// is not registered.
		registerReceiver(mBankAccountsUpdateReceiver, bankAccountUpdateFilter);
		
		// Update user and bank stuff
		updateProfileAndAccounts();
	}
	
	@Override
    protected void onPause() 
	{
		super.onPause();
		
		// Pause always follows resume, so both receivers are registered at this point.
		unregisterReceiver(mBalancesUpdatedReceiver);
		
		unregisterReceiver(mBankAccountsUpdateReceiver);
	}
	
	@Override
    protected void onStop() 
	{
		super.onStop();
		
        // Unbind from the service
		unbindService(mUserWatcherServiceConnection);
	}
	
	/**
	 * Reads only values cached in mSettings and makes no network call. The balance is joined to
	 * "$" as a string, with no currency formatting.
	 */
	private void updateProfileAndAccounts()
	{		
		mNameTextView.setText(mSettings.getUserFirstName() + " " + mSettings.getUserLastName());
		mEmailTextView.setText(mSettings.getUserEmail());
		mPhoneTextView.setText(mSettings.getUserPhoneNumber());
		mBankNameTextView.setText(mSettings.getBankName());
		mBankVerificationStateTextView.setText(mSettings.getBankState().toString());
		mKashBalanceTextView.setText("$" + mSettings.getKashBalance());
		
		// Referral code entry is only shown when a referral code link is set.
		mEnterReferralCodeTextView.setVisibility(View.GONE);
		// The entry is hidden first, so a link that has since been cleared hides it again on the
		// next redraw. When the link is present, the click listener is attached again on every
		// redraw, replacing the previous one.
		String referralCodeLink = mSettings.getEnterReferralCodeLink();
		if (referralCodeLink != null)
		{
			mEnterReferralCodeTextView.setVisibility(View.VISIBLE);

			mEnterReferralCodeTextView.setOnClickListener( new View.OnClickListener()
			{		
				@Override
				public void onClick(View view) 
				{
					Intent intent = new Intent(ManageActivity.this, EnterReferralCodeActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right, R.anim.no_op);
				}						
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();	
		// Reverses the entry animation used when opening screens from here.
		overridePendingTransition(R.anim.no_op, R.anim.from_left);
	}
	
	@Override
	protected void setMaxTransactions()
	{
		// The base class calls this hook at the start of updateRecentTransactions, and the value
		// caps how many transactions are requested.
		mMaxTransactions = 10;
	}
	
	@Override
	protected void setRecentTransactionsFrame()
	{
		// Works only after setContentView(R.layout.activity_manage), which onCreate runs before
		// updateRecentTransactions.
		mRecentTransactionsFrame = (FrameLayout)findViewById(R.id.recentTransactionsFrame);
	}

	@Override
	protected void setUseListViewDivider()
	{
		mUseListViewDivider = false;
	}
	
	/**
	 * Overrides the base class's resume and pause tracking, so this activity reports itself active
	 * even while paused or stopped.
	 */
	@Override 
	public boolean active()
	{
		return true;
	}
	
	private void showKashBalanceInformationDialog()
	{
		trackKashBalanceInfo();
		
		// The title is a literal, and the body comes from a string resource.
		KashAlertDialog dialog = new KashAlertDialog(this);
		dialog.setTitle("Kash Balance");
		dialog.setText(getString(R.string.kash_balance_explaination));
		dialog.show();
	}
	
	private void trackProfileView()
	{
		// Sent once per creation of this activity, not on each resume.
		MixpanelUtils.getInstance(ManageActivity.this).track("app-profile-view");
	}
	
	private void trackKashBalanceInfo()
	{
		MixpanelUtils.getInstance(ManageActivity.this).track("app-profile-view-kash-balance-info");
	}
	
	private void trackProfileViewUpdateProfile()
	{
		MixpanelUtils.getInstance(ManageActivity.this).track("app-profile-view-update");
	}
}
