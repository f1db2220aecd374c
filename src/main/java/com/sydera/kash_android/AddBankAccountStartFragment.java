/*
 * First screen of the add-bank flow: a Next button that calls a listener set from outside. The
 * listener may be set before or after the view exists, and each path wires the click. Every click
 * reports null data, and each view creation sends a Mixpanel event.
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.views.FlatButton;

import java.util.HashMap;

public class AddBankAccountStartFragment extends Fragment {
	public interface OnNextButtonPressedListener
	{
		public void onNextButtonPressed( HashMap<String,String> data);
	}
	
	private FlatButton mNextButton;
	
	private OnNextButtonPressedListener mOnNextButtonPressedListener;
	
	public void setOnNextButtonPressedListener( OnNextButtonPressedListener listener)
	{
		mOnNextButtonPressedListener = listener;
		
		// When the view already exists, the click is wired here; otherwise onCreateView wires it.
		if( mNextButton != null)
		{
			mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener field is read at click time, so the latest listener is called,
					// and the data map is always null.
					mOnNextButtonPressedListener.onNextButtonPressed( null);
				}
			});
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_add_bank_account_start, container, false);
	    
		mNextButton = (FlatButton) rootView.findViewById( R.id.nextButton);
		mNextButton.setPressedTextColor(Color.WHITE);
		
		// Without a listener the button keeps no click handler until one is set.
		if( mOnNextButtonPressedListener != null) //Catches the listener being set before onCreateView
		{
			mNextButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnNextButtonPressedListener.onNextButtonPressed( null);
				}
			});
		}
		
		//Track
		trackAddBank();
		
		return rootView;
	}
	
	private void trackAddBank()
	{
		MixpanelUtils mixpanel = MixpanelUtils.getInstance(getActivity());
		// Sent from onCreateView, so every view creation records it.
		mixpanel.track("app-add-bank");
	}
}
