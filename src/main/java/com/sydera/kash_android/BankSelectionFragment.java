/*
 * Lists the banks the backend reports as supported and hands the user's choice to the host
 * activity. Each onResume requests the list from KashApi with the stored user id and shared
 * secret; the success callback fills SupportedBanksDataProvider and passes its list to
 * setSupportedBanks. setSupportedBanks binds an adapter when the view already exists, and
 * onCreateView binds any list fetched before the view was made. The fragment passes itself to
 * ApiResponseHandler as ICaller, and active() reports whether it is between onResume and onPause.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.controls.adapters.SupportedBankAdapter;
import com.sydera.kash_android.dataproviders.SupportedBanksDataProvider;
import com.sydera.kash_android.model.SupportedBank;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that presents a list of supported banks to the user.
 */
public class BankSelectionFragment extends Fragment implements ICaller {
    private IBankSelection mListener;
    private ListView mListView;
    /**
     * True between onResume and onPause; read through active().
     */
    private boolean mActive = false;
    /**
     * Set by each successful fetch; null until the first one, in which case onCreateView leaves
     * the list empty.
     */
    private List<SupportedBank> mSupportedBanks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_bank_selection, container, false);
        mListView = (ListView) rootView.findViewById(R.id.bankListView);

        if( mSupportedBanks != null ) {
            SupportedBankAdapter adapter = new SupportedBankAdapter(getActivity(), mSupportedBanks);
            mListView.setAdapter(adapter);
        }

        // Add item click listeners
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if( mListener != null ) {
                    // The position indexes mSupportedBanks directly, which has the order the
                    // adapter was built from.
                    SupportedBank selectedItem = mSupportedBanks.get(position);
                    mListener.onBankSelected(selectedItem);
                }
            }
        });

        return rootView;
    }

    /**
     * Called from the API callback, which may arrive before or after the view exists, so this and
     * onCreateView both bind the adapter.
     */
    private void setSupportedBanks(List<SupportedBank> values) {
        mSupportedBanks = values;

        // If we have displayed the list view, then fill it with items
        if( mListView != null) {
            // Each fetch installs a new adapter that replaces the previous one.
            SupportedBankAdapter adapter = new SupportedBankAdapter(getActivity(), mSupportedBanks);
            mListView.setAdapter(adapter);
        }
    }


    /*
     * @brief Get the supported banks from the API.
     */
    private void getSupportedBanks() {
        Settings settings = KashApplication.getSettings();

        KashApi.getApi().getSupportedBanks(settings.getUserId(),
                settings.getSharedSecret(),
                new ApiResponseHandler(this, new InnerApiResponseHandler() {

                    @Override
                    public void onSuccess(JSONArray result) {
                        try {

                            // On malformed data populate throws and setSupportedBanks is skipped,
                            // leaving the shown list unchanged.
                            SupportedBanksDataProvider.getDataProvider().populate(result);
                            List<SupportedBank> providers =
                                    SupportedBanksDataProvider.getDataProvider().getSupportedBanks();
                            setSupportedBanks(providers);
                        } catch (JSONException e) {
                            CrashlyticsWrapper.logException("Unable to parse supported banks", e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        // The three failure overloads differ only in the error detail they log;
                        // none changes the list.
                        CrashlyticsWrapper.logException("[API Web call failure] getSupportedBanks(): ", errorResponse, e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        CrashlyticsWrapper.logException("[API Web call failure] getSupportedBanks(): " + errorResponse, e);
                        e.printStackTrace();
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        CrashlyticsWrapper.logException("[API Web call failure] getSupportedBanks()", e);
                        e.printStackTrace();
                    }
                }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (IBankSelection) activity;
        } catch (ClassCastException e) {
            // Fails at attach time when the host activity does not implement IBankSelection.
            throw new ClassCastException(activity.toString() + " must implement IBankSelection");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActive = true;

        // Get the latest supported banks from the API
        getSupportedBanks();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    public boolean active() {
        return mActive;
    }


    /**
     * onBankSelected must be implemented by the controlling context for this fragment's interaction
     */
    public interface IBankSelection {
        /**
         * Called with the bank the user tapped.
         */
        public void onBankSelected(SupportedBank bank);
    }
}
