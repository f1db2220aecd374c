/*
 * Shows up to one hundred transactions with dividers, filling the whole screen. Loading and
 * rendering come from the base class, and this class only fills in its three hooks and sends a
 * view event.
 */
package com.sydera.kash_android;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.sydera.api.mixpanel.MixpanelUtils;

public class MoreTransactionsActivity extends RecentTransactionsAbstractActivity 
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_transactions);
        
        // Runs after setContentView so that the frame hook can find recentTransactionsFrame.
        updateRecentTransactions();
        trackViewTransactions();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();	
		overridePendingTransition(R.anim.no_op, R.anim.from_left);
	}
	
	@Override
	protected void setMaxTransactions()
	{
		// Ten times the limit used on the manage screen, and sent as the request count.
		mMaxTransactions = 100;
	}
	
	@Override
	protected void setRecentTransactionsFrame()
	{
		mRecentTransactionsFrame = (FrameLayout)findViewById(R.id.recentTransactionsFrame);
	}

	@Override
	protected void setUseListViewDivider()
	{
		mUseListViewDivider = true;
	}
	
	private void trackViewTransactions()
	{
		MixpanelUtils.getInstance(MoreTransactionsActivity.this).track("app-view-transactions");
	}
}
