/*
 * Base for screens that list transaction history. updateRecentTransactions first calls the three
 * subclass hooks to set the count limit, the target frame and the divider choice. It then requests
 * getTransactions starting at offset zero. The callbacks replace the frame's contents with a
 * ListView backed by TransactionAdapter, or with a TextView holding a message. Subclasses must
 * call setContentView before updateRecentTransactions, because the frame hook looks the view up.
 * mActive tracks resume and pause so that active() can report it.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.adapters.TransactionAdapter;
import com.sydera.kash_android.model.Transaction;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RecentTransactionsAbstractActivity extends Activity implements ICaller
{
	protected FrameLayout mRecentTransactionsFrame;

	protected boolean mActive = false;
	
	/**
	 * Zero until setMaxTransactions runs, which happens only inside updateRecentTransactions.
	 */
	protected int mMaxTransactions;
	protected boolean mUseListViewDivider;
	
	/**
	 * Assigned when the object is constructed, before onCreate.
	 */
	protected Settings mSettings = KashApplication.getSettings();
	
	protected abstract void setMaxTransactions();
	
	protected abstract void setRecentTransactionsFrame();
	
	protected abstract void setUseListViewDivider();
	
	/**
	 * The hooks run again on every call, so a subclass may change its values between loads.
	 */
	protected void updateRecentTransactions()
	{
		// Set up for child class
		setMaxTransactions();
		setRecentTransactionsFrame();
		setUseListViewDivider();
        
        // Update transaction history
		KashApi.getApi().getTransactions(mSettings.getUserId(), mSettings.getSharedSecret(), mMaxTransactions, 0,
    		new ApiResponseHandler(this, new InnerApiResponseHandler() 
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				super.onSuccess(response);						
				
				try
				{
					// Requires a true success flag and a history array. Otherwise it sets the
					// message and then throws, so that the catch block logs the response to
					// Crashlytics and sets the same message again.
					if (response.has("success") && response.getBoolean("success") && response.has("history"))
					{
						JSONArray history = response.getJSONArray("history");
						// An empty array shows a text message instead of an empty list.
						if (history.length() == 0)
						{
							setRecentTransactionMessage("No recent transactions...");
						}
						else
						{
							ArrayList<Transaction> transactions = new ArrayList<Transaction>();
							for (int i = 0; i < history.length(); i++)
							{
								// One malformed entry throws to the catch, so none of the entries
								// are shown and the error text is.
								transactions.add(new Transaction(history.getJSONObject(i)));
							}
							setRecentTransactions(transactions);
						}
					}
					else
					{
						setRecentTransactionMessage("Couldn't load recent transactions at this time...");
						throw new Exception("Poorly formed result from getTransactions.");
					}
				}
				catch (Exception e)
				{
					// Logs the whole response together with the exception, whether a malformed
					// entry or the throw above caused it.
					CrashlyticsWrapper.logException("[API Web call failure] getTransactions()", response, e);
					e.printStackTrace();
					setRecentTransactionMessage("Couldn't load recent transactions at this time...");
				}
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse)
			{
				CrashlyticsWrapper.logException("[API Web call failure] getTransactions()", errorResponse, e);
				e.printStackTrace();
				setRecentTransactionMessage("Couldn't load recent transactions at this time...");
			}
			
			@Override
			public void onFailure(Throwable e, String response)
			{
				CrashlyticsWrapper.logException("[API Web call failure] getTransactions(): " + response, e);
				e.printStackTrace();
				setRecentTransactionMessage("Couldn't load recent transactions at this time...");
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				CrashlyticsWrapper.logException("[API Web call failure] getTransactions()", e);
				e.printStackTrace();
				setRecentTransactionMessage("Couldn't load recent transactions at this time...");
			}
		}));
	}
	
	protected void setRecentTransactionMessage(String message)
	{
		// Full width with content height, so the message sits at the top of the frame.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView textView = new TextView(this);
		textView.setLayoutParams(layoutParams);
		textView.setText(message);
		
		// Clearing first keeps exactly one child in the frame, whether that is a message or a
		// list.
		mRecentTransactionsFrame.removeAllViews();
		mRecentTransactionsFrame.addView(textView);
	}
	
	protected void setRecentTransactions(ArrayList<Transaction> transactions)
	{
		// A new ListView is built on each load, sized to fill the frame.
		ListView listView = new ListView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(layoutParams);
		
		if (!mUseListViewDivider)
		{
			// A null divider removes the lines between rows.
			listView.setDivider(null);
		}
		
		mRecentTransactionsFrame.removeAllViews();
		mRecentTransactionsFrame.addView(listView);
		
		// The adapter is given the parsed transactions in the order the server returned them.
		TransactionAdapter adapter = new TransactionAdapter(this, transactions);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	
		// Set after super.onResume so that active() turns true only once the activity has resumed.
		mActive = true;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	
		mActive = false;
	}
	
	@Override 
	public boolean active()
	{
		return mActive;
	}
}
