/*
 * Asks for a bank routing number and passes it to the host activity through IRoutingNumber. An
 * inline transit symbol image is placed into the instructions, and input is checked for blankness
 * when either Next button or Done is used. A root layout size listener swaps a bottom button for
 * an inline one while the soft keyboard is open. Each view creation sends a Mixpanel event. Unlike
 * the account number screen, resources are fetched in onCreate.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.controls.KeyboardWrapper;
import com.sydera.kash_android.controls.ResizeFrameLayout;
import com.sydera.views.FlatButton;

public class AddBankAccountRoutingFragment extends Fragment {
	/**
	 * Token searched for in the instructions text and covered by the transit symbol image.
	 */
	private static final String TRANSIT_SYMBOL_KEY = "{transit_symbol}";

	/**
	 * Implemented by the host activity; it receives the raw text once it is known to be non-blank.
	 */
	public interface IRoutingNumber
	{
		void onRoutingNumber(String routingNumber);
	}
	
	private IRoutingNumber mInterface;
	
	private View mRootView;
	private ResizeFrameLayout mParentLayout;
	
	private TextView mInstructionsTextView;
	private EditText mRoutingEditText;
	
	private Resources mResources;
	/**
	 * Remembers which button layout to show once the keyboard closes; true selects the bottom
	 * button.
	 */
	private boolean mShowHoveringButton = true;
	private LinearLayout mInlineButtonLayout;
	private FlatButton mInlineNextButton;
	private LinearLayout mBottonLayout;
	private FlatButton mHoveringNextButton;

	@Override
	public void onAttach( Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// A host without the interface fails here with a message naming the activity, rather
			// than later at first use.
			mInterface = (IRoutingNumber) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement IRoutingNumber");
		}
	
		// Handles attaching again while the fields still reference earlier views. On the first
		// attach the views are null and this is skipped.
		if( mHoveringNextButton != null && mRoutingEditText != null)
		{
			mHoveringNextButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							KeyboardWrapper.hideKeyboard(getActivity(), mRoutingEditText);
							onNextButtonClicked();
						}
					});
		}
		
		if( mInlineNextButton != null && mRoutingEditText != null)
		{
			mInlineNextButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							KeyboardWrapper.hideKeyboard(getActivity(), mRoutingEditText);
							onNextButtonClicked();
						}
					});
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // Fetched here, before onCreateView, so onNextButtonClicked can read the error string
	    // whenever the view exists.
	    mResources = getResources();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate( R.layout.fragment_add_bank_account_routing, container, false);
	    
	    mInstructionsTextView = (TextView) mRootView.findViewById( R.id.instructionsTextView);
	    
	    //Place image in text
	    String instructions = mInstructionsTextView.getText().toString();
	    SpannableString spannableString = new SpannableString( instructions);
	    
	    ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.symbol_transit);
	    // If the instructions lack the token, indexOf yields -1 and setSpan throws, so the layout
	    // string must contain it.
	    int location = instructions.indexOf( TRANSIT_SYMBOL_KEY);
	    // The span runs from the token's index to that index plus the token length, replacing the
	    // token's characters with the image.
	    spannableString.setSpan(imageSpan, location, location + TRANSIT_SYMBOL_KEY.length(), 0);
	    
	    mInstructionsTextView.setText( spannableString);
	    
	    mRoutingEditText = (EditText) mRootView.findViewById( R.id.routingEditText);
	    mRoutingEditText.setOnEditorActionListener(
	    	new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if( actionId == EditorInfo.IME_ACTION_DONE)
					{
						onNextButtonClicked();
					}
					
					// The action is not consumed, so the default Done behaviour still takes place
					// after validation.
					return false;
				}
			});
	    
	    mInlineButtonLayout = (LinearLayout) mRootView.findViewById( R.id.inlineButtonLayout);
	    mInlineNextButton = (FlatButton) mRootView.findViewById( R.id.inlineNextButton);
	    mInlineNextButton.setOnClickListener(
	    		new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				KeyboardWrapper.hideKeyboard(getActivity(), mRoutingEditText);
	    				onNextButtonClicked();
	    			}
	    		});
	    
	    mBottonLayout = (LinearLayout) mRootView.findViewById( R.id.bottomLayout);
	    mHoveringNextButton = (FlatButton) mRootView.findViewById( R.id.nextButton);
		mHoveringNextButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyboardWrapper.hideKeyboard(getActivity(), mRoutingEditText);
						onNextButtonClicked();
					}
				});
	    
		mParentLayout = (ResizeFrameLayout) mRootView.findViewById( R.id.containerLayout);
		mParentLayout.setOnSizeChangedListener(
				new ResizeFrameLayout.OnSizeChangedListener() {
					@Override
					public void onSizeChanged(int w, int h, int oldw, int oldh) {
						// The minimum height gain, in pixels, that counts as the keyboard being
						// dismissed.
						final int keyboardMinHeight = 200;
						
						final int hiddenSize = h;
						final int shownSize = oldh;
						// For example, oldh 1800 to h 1000 is a shrink, so the inline button
						// shows. A gain from 1000 back to 1800 is 800, above 200, so the
						// preference is restored. A gain of 150 changes nothing.
						final int heightDifference = hiddenSize - shownSize;
						
						if( hiddenSize > shownSize && heightDifference > keyboardMinHeight)
						{
							//Keyboard hidden: restore the preferred button
			    	    	setHoveringButtonVisibility(mShowHoveringButton);
						}
						else if( hiddenSize < shownSize)
						{
							//Keyboard shown: use the inline button
			    	    	mBottonLayout.setVisibility(View.GONE);
			    	    	mInlineButtonLayout.setVisibility(View.VISIBLE);
						}
					}
				});
		
		trackCollectRoutingNumber();
		
		return mRootView;
	}

	/**
	 * Stores the flag first so the choice survives until the layouts exist. In this file the only
	 * caller passes the stored flag back in.
	 */
	private void setHoveringButtonVisibility( boolean showHoveringButtonVisibility)
	{
		//Flag this as the desired value
		mShowHoveringButton = showHoveringButtonVisibility;

		if( mBottonLayout != null && mInlineButtonLayout != null) //Catch case before onCreateView
		{
    		//Set visibility based on this
			if( showHoveringButtonVisibility)
        	{
				mInlineButtonLayout.setVisibility(View.GONE);
        	    mBottonLayout.setVisibility(View.VISIBLE);
        	}
			else
    		{
				mBottonLayout.setVisibility(View.GONE);
        	    mInlineButtonLayout.setVisibility(View.VISIBLE);
        	}
		}
	}
	
	/**
	 * Shared validation for the Done key and both Next buttons.
	 */
	private void onNextButtonClicked()
	{
		String routingNumber = mRoutingEditText.getText().toString();
		
		// Blank or whitespace-only entries show an error on the field. Otherwise the untrimmed
		// text goes to the host.
		if( routingNumber.trim().isEmpty())
		{
			//Show an error
			String message = mResources.getString( R.string.add_bank_account_routing_error);
			mRoutingEditText.setError(message);
		}
		else
		{
			//Notify container
			if( mInterface != null)
				mInterface.onRoutingNumber(routingNumber);
		}
	}
	
	private void trackCollectRoutingNumber()
	{
		MixpanelUtils mixpanel = MixpanelUtils.getInstance( getActivity());
		// Called from onCreateView, so each view creation counts as one event.
		mixpanel.track( "add-bank-manual-routing-number");
	}
}
