/*
 * Base fragment for screens that act on one transaction. onCreate copies the transaction,
 * retailer, amount and tip values from the fragment arguments into protected fields for
 * subclasses. onResume and onPause toggle an active flag, which active() reports for the ICaller
 * contract. Code holding an ICaller can check active() before it touches this fragment.
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.os.Bundle;

import com.sydera.api.kash.ICaller;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.math.BigDecimal;

abstract public class AbstractTransactionTaskFragment extends Fragment implements ICaller {
	protected Settings mSettings;
	protected BigDecimal mAmountBigDecimal;
	protected String mRetailerName;
	protected String mTransactionId;
	protected BigDecimal mStartingTipBigDecimal;
	protected boolean mAllowTipsBoolean;
	protected BigDecimal mCurrentTipBigDecimal;
	protected String mRetailerId;
	
	private boolean mActive;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mSettings = KashApplication.getSettings();
		
		Bundle arguments = getArguments();
		// The fragment must have its arguments set before it is created; a null bundle fails on
		// the first read.
		unbundleArgs(arguments);
	}
	
	private void unbundleArgs(Bundle messageBundle)
	{
		mTransactionId = messageBundle.getString("id");
		mRetailerName = messageBundle.getString("retailer_name");
		
		String amount = messageBundle.getString("amount");
		// setScale(2) without a rounding mode pads "12.5" to 12.50 but throws ArithmeticException
		// for "12.345". A missing or non-numeric amount also throws.
		mAmountBigDecimal = new BigDecimal(amount).setScale(2);
		
		String startTip = messageBundle.getString( "start_tip");
		// start_tip is kept at its given scale, and a missing or malformed value throws.
		mStartingTipBigDecimal = new BigDecimal( startTip);
		// The current tip starts equal to the starting tip. Sharing the reference is harmless
		// because BigDecimal is immutable.
		mCurrentTipBigDecimal = mStartingTipBigDecimal;
		
		String allowTip = messageBundle.getString( "allow_tip");
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		mAllowTipsBoolean = Boolean.parseBoolean(allowTip);
		
		mRetailerId = messageBundle.getString( "retailer_id");
	}
	
	@Override
	public boolean active()
	{
		return mActive;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mActive = true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mActive = false;
	}
}
