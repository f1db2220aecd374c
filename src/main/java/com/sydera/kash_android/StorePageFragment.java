/*
 * Builds a store detail view from the fragment's argument bundle. The name and address are always
 * set. The description is shown only when it is present and not the string "null". A loyalty
 * section appears only when progress_cost is present: it parses the money strings as BigDecimal
 * and shows progress as a percent of the cost, the rounded cost, and the amount left to spend.
 * When the available free credit is nonzero, it also shows that credit and the minimum spend
 * needed to redeem it.
 */
package com.sydera.kash_android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shows the details for a single store.
 */
public class StorePageFragment extends Fragment {

    public StorePageFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_page, container, false);

        // The arguments are the bundle passed to StoresActivity.enterStorePageView, and every
        // value is read as a string.
        Bundle args = this.getArguments();

        TextView storeNameTextView = (TextView)rootView.findViewById(R.id.storeName);
        storeNameTextView.setText(args.getString("name"));

        TextView storeAddressTextView = (TextView)rootView.findViewById(R.id.storeAddress);
        storeAddressTextView.setText(args.getString("address"));

        String storeDescription = args.getString("description");
        if (storeDescription != null && !storeDescription.equals("null")) {
            TextView storeDescriptionTextView = (TextView) rootView.findViewById(R.id.storeDescription);
            storeDescriptionTextView.setText(args.getString("description"));
            storeDescriptionTextView.setVisibility(View.VISIBLE);
        }

        // When progress_cost is set, progress and available_free_credit must also be numeric
        // strings, because new BigDecimal throws on null or malformed text.
        String progressCostStr = args.getString("progress_cost");
        if (progressCostStr != null) {
            View layout = rootView.findViewById(R.id.loyaltyRelativeLayout);
            layout.setVisibility(View.VISIBLE);

            ProgressBar proBar = (ProgressBar)rootView.findViewById(R.id.loyaltyProgressBar);
            BigDecimal progressCostBig = new BigDecimal(progressCostStr);
            BigDecimal progressBig = new BigDecimal(args.getString("progress"));
            // The quotient keeps five decimals, then is multiplied by 100 and floored. Example:
            // progress 7.5 and cost 10.00 give 0.75000, then 75.00000, then 75. A cost of zero
            // throws.
            int progress = progressBig.divide(progressCostBig, 5, RoundingMode.HALF_DOWN).multiply(new BigDecimal("100")).setScale(0, BigDecimal.ROUND_FLOOR).intValue();
            proBar.setProgress(progress);

            // For example, a cost of 10.50 rounds half up and shows as $11.
            String progressCost = "$" + progressCostBig.setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
            TextView loyaltyProgressCostTextView = (TextView)rootView.findViewById(R.id.loyaltyProgressCostTextView);
            loyaltyProgressCostTextView.setText(progressCost);

            String freeCreditReward = args.getString("free_credit");
            // For example, a cost of 10.00 minus progress of 7.5 gives "2.50". free_credit is
            // inserted as given.
            String togoString = progressCostBig.subtract(progressBig).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
            String progressString = String.format("Spend $%s more to get $%s for free!", togoString, freeCreditReward);
            TextView loyaltyMsgTextView = (TextView)rootView.findViewById(R.id.loyaltyMsg);
            loyaltyMsgTextView.setText(progressString);

            String availableFreeCreditStr = args.getString("available_free_credit");
            BigDecimal availableFreeCredit = new BigDecimal(availableFreeCreditStr);
            // Zero is compared by value, so both "0" and "0.00" hide the credit lines.
            if (availableFreeCredit.compareTo(BigDecimal.ZERO) != 0) {
                TextView loyaltyAvailableCreditTextView = (TextView)rootView.findViewById(R.id.loyaltyAvailableCredit);
                loyaltyAvailableCreditTextView.setText("Available Credit: $" + args.getString("available_free_credit"));
                loyaltyAvailableCreditTextView.setVisibility(View.VISIBLE);

                String minimalSpending = args.getString("minimum_spend_for_redemption");
                TextView loyaltyMinimumSpendingTextView = (TextView)rootView.findViewById(R.id.loyaltyMinimumSpending);
                // With no minimum_spend_for_redemption, the minimum-spend text stays hidden.
                if (minimalSpending != null) {
                    BigDecimal minimumSpendBig = new BigDecimal(minimalSpending);
                    // A minimum of 0 or 0.01 counts as no minimum. Any other value is shown
                    // exactly as the bundle string.
                    if (minimumSpendBig.compareTo(BigDecimal.ZERO) == 0 || minimumSpendBig.compareTo(new BigDecimal("0.01")) == 0) {
                        loyaltyMinimumSpendingTextView.setText("Free credit will be automatically applied on your next purchase.");
                    } else {
                        String bottomString = String.format("This free credit will be applied when you spend over $%s.", minimalSpending);
                        loyaltyMinimumSpendingTextView.setText(bottomString);
                    }
                    loyaltyMinimumSpendingTextView.setVisibility(View.VISIBLE);
                }
            }
        }


        return rootView;
    }
}
