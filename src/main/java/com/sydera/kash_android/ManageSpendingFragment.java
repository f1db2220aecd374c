/*
 * Inflates the spending screen and shows the user's money limit from Settings, formatted as
 * currency for the device's default locale. For example, a limit of 50 in a US locale shows as
 * "$50.00".
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.text.NumberFormat;

public class ManageSpendingFragment extends Fragment
{
	private TextView mSpendingLimitTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_manage_spending, container, false);
		
		Settings settings = KashApplication.getSettings();

		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		// The value is read once when the view is created, so later changes to the limit are not
		// shown until the view is rebuilt.
		String spendingLimitText = formatter.format(settings.getMoneyLimit());
		
		mSpendingLimitTextView = (TextView)rootView.findViewById(R.id.spendingLimitTextView);
		mSpendingLimitTextView.setText(spendingLimitText);
		
		return rootView;
	}
}
