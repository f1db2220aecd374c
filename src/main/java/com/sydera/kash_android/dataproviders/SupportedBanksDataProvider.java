package com.sydera.kash_android.dataproviders;

import com.sydera.kash_android.model.SupportedBank;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton data provider of Supported Banks.
 */
public class SupportedBanksDataProvider {
    private static SupportedBanksDataProvider sDataProvider;

    private ArrayList<SupportedBank> mBanks = new ArrayList<SupportedBank>();

    /**
     * Get the unique instance of the data provider.
     *
     * @return - the supported banks data provider
     */
    public static synchronized SupportedBanksDataProvider getDataProvider() {
        // Lazy creation is safe because this method is synchronized.
        if (sDataProvider == null) {
            sDataProvider = new SupportedBanksDataProvider();
        }

        return sDataProvider;
    }

    /**
     * Constructor.
     */
    private SupportedBanksDataProvider() {
    }

    /**
     * Populate banks data from a JSON array.
     *
     * @param result - JSON array containing banks data
     *
     * @throws JSONException in case of bad format in JSON (rethrown from JSON.get*() methods)
     */
    public void populate(JSONArray result) throws JSONException {
        // Cleared first, so the list holds only the latest array. If a JSONException is thrown
        // partway, the banks read so far stay in it.
        mBanks.clear();

        for(int i = 0; i < result.length(); i++) {
            JSONObject bankJson = result.getJSONObject(i);
            SupportedBank bank = new SupportedBank();
            bank.populate(bankJson);
            mBanks.add(bank);
        }
    }

    /**
     * @return the supported banks.
     */
    public ArrayList<SupportedBank> getSupportedBanks() {
        // The live list is returned, so a later populate changes what callers already hold.
        return mBanks;
    }
}
