/*
 * Shows a bank-linking choice screen with three website buttons and three cheque buttons, and
 * hands the user's choice to the host activity. onAttach stores the host as IBankSelectionMethod,
 * and each tap goes through that reference, so the fragment only works inside an activity that
 * implements it. onCreateView reads the chosen bank from the arguments, wires one listener to each
 * group of buttons, and logs a "method selection" analytics event. Each tap first logs which
 * method was chosen, then calls onLoginSelected with the bank, or onChequeSelected with no
 * argument.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.model.SupportedBank;
import com.sydera.views.FlatButton;

import org.json.JSONException;
import org.json.JSONObject;

public class BankSelectionMethodFragment extends Fragment {

    /**
     * Set from the host activity in onAttach; the listeners still check it for null before calling
     * through it.
     */
    private IBankSelectionMethod mInterface;
    private SupportedBank       mBank;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bank_selection_method, container, false);
        FlatButton websiteButton = (FlatButton)rootView.findViewById(R.id.websiteButton);
        FlatButton websiteButton2 = (FlatButton)rootView.findViewById(R.id.websiteButton2);
        FlatButton websiteButton3 = (FlatButton)rootView.findViewById(R.id.websiteButton3);
        FlatButton chequeButton = (FlatButton)rootView.findViewById(R.id.chequeButton);
        FlatButton chequeButton2 = (FlatButton)rootView.findViewById(R.id.chequeButton2);
        FlatButton chequeButton3 = (FlatButton)rootView.findViewById(R.id.chequeButton3);

        // Get argument
        mBank = getArguments().getParcelable("bank");

        // Listener shared by all website buttons
        View.OnClickListener loginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChooseMethod("bank login");
                if (mInterface != null)
                    mInterface.onLoginSelected(mBank);
            }
        };
        websiteButton.setOnClickListener(loginListener);
        websiteButton2.setOnClickListener(loginListener);
        websiteButton3.setOnClickListener(loginListener);

        // Listener shared by all cheque buttons
        View.OnClickListener chequeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackChooseMethod("manual entry");
                if (mInterface != null)
                    mInterface.onChequeSelected();
            }
        };
        chequeButton.setOnClickListener(chequeListener);
        chequeButton2.setOnClickListener(chequeListener);
        chequeButton3.setOnClickListener(chequeListener);

        // Runs on every onCreateView, so recreating the view logs the event again.
        trackMethodSelection();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Determine if the container activity implements the needed callbacks. If not, complain.
        try {
            // The cast fails when the host does not implement the interface, and it is rethrown
            // with a message naming the activity.
            mInterface = (IBankSelectionMethod)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IBankSelectionMethod");
        }
    }

    public interface IBankSelectionMethod {
        void onLoginSelected(SupportedBank bank);
        void onChequeSelected();
    }

    private void trackMethodSelection() {
        MixpanelUtils tracker = MixpanelUtils.getInstance(getActivity());
        tracker.track("app-method-selection");
    }

    /**
     * The key is a fixed non-null string, so the JSONException branch is not expected to fire; the
     * event is sent either way.
     */
    private void trackChooseMethod(String method) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("method", method);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils tracker = MixpanelUtils.getInstance(getActivity());
        tracker.track("app-choose-method", properties);
    }
}
