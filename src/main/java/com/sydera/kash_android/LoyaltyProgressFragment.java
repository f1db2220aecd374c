/*
 * Shows a user's loyalty standing at one retailer: a progress bar toward the next reward, a line
 * saying how much more to spend, and a message when the last transaction earned free credit.
 * refreshLoyaltyProgress shows an overlay and fetches progress using the inherited settings and
 * retailer id. A successful reply is parsed into BigDecimal fields, and updateViews redraws the
 * retailer name, cost label, bar, progress text and bottom note from them. If the reply has no
 * loyalty program, cannot be parsed, or the call fails, onComplete hides the overlay and tells the
 * host activity, which must implement Callbacks.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class LoyaltyProgressFragment extends AbstractTransactionTaskFragment {

    /**
     * Implemented by the host activity and reached through onComplete whenever loading ends
     * without loyalty data to show.
     */
    interface Callbacks {
        void onLoyaltyProgressFragmentComplete();
    }

    private View mRootView;
    private RelativeLayout mProgressOverlay;
    private TextView mRetailerNameTextView;
    private TextView mZeroTextView;
    private TextView mProgressCostTextView;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    private TextView mBottomTextView;

    private String mFreeCreditRewardString; // free_credit
    private String mMinimumSpendForRedemptionString; // minimum_spend_for_redemption
    private BigDecimal mProgressCostBig; // progress_cost
    private BigDecimal mFreeCreditBig; // free_credit
    private BigDecimal mProgressBig; // progress

    /**
     * Set when the last transaction raised the free credit balance, and recomputed on each
     * successful reply; it switches every view to the earned-credit layout.
     */
    private boolean mJustGotFreeCredit = false;
    /**
     * The credit just earned, to two decimals, shown in the earned message.
     */
    private String mNewFreeCreditString;

    private Callbacks mCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_loyalty_progress, container, false);
        mProgressOverlay = (RelativeLayout) mRootView.findViewById(R.id.progressOverlay);
        mRetailerNameTextView = (TextView) mRootView.findViewById(R.id.retailerNameTextView);
        mZeroTextView = (TextView) mRootView.findViewById(R.id.zeroTextView);
        mProgressCostTextView = (TextView) mRootView.findViewById(R.id.progressCostTextView);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.horizontalProgressBar);
        mProgressTextView = (TextView) mRootView.findViewById(R.id.progressTextView);
        mBottomTextView = (TextView) mRootView.findViewById(R.id.bottomTextView);

        updateViews();

        return mRootView;
    }

    /**
     * There are three states. Earned credit hides the zero and cost labels, a known cost shows
     * them with the cost in whole dollars, and otherwise both stay hidden. This also runs from
     * onCreateView, where the fields may still be null, so the bar and texts show their waiting
     * state.
     */
    private void updateViews() {
        if (mRetailerName != null) {
            mRetailerNameTextView.setText(mRetailerName);
        }

        if (mJustGotFreeCredit) {
            mZeroTextView.setVisibility(View.INVISIBLE);
            mProgressCostTextView.setVisibility(View.INVISIBLE);
        } else if (mProgressCostBig != null) {
            mProgressCostTextView.setVisibility(View.VISIBLE);
            mZeroTextView.setVisibility(View.VISIBLE);
            // HALF_UP at scale 0 rounds 49.50 to 50 and 49.49 to 49, so the label reads $50 or
            // $49.
            String costString = "$" + mProgressCostBig.setScale(0, RoundingMode.HALF_UP).toPlainString();
            mProgressCostTextView.setText(costString);
        } else {
            mProgressCostTextView.setVisibility(View.INVISIBLE);
            mZeroTextView.setVisibility(View.INVISIBLE);
        }

        updateProgressBarView();
        updateProgressTextView();
        updateBottomTextView();
    }

    private void updateBottomTextView() {
        mBottomTextView.setText("");

        // Shown only after earning credit, and a minimum of zero or one cent counts as none.
        // compareTo ignores scale, so "0.00" and "0" both match.
        if (mJustGotFreeCredit && (mMinimumSpendForRedemptionString != null)) {
            BigDecimal minimumSpendForRedemptionBig = new BigDecimal(mMinimumSpendForRedemptionString);
            if ((minimumSpendForRedemptionBig.compareTo(BigDecimal.ZERO) == 0) ||
                (minimumSpendForRedemptionBig.compareTo(new BigDecimal("0.01")) == 0)) {
                mBottomTextView.setText("* Free credit will be automatically applied on your next purchase.");
            } else {
                // The minimum is inserted as received, so "20.00" gives "spend over $20.00".
                String bottomString = String.format("This free credit will be applied when you spend over $%s.",
                        mMinimumSpendForRedemptionString,
                        mMinimumSpendForRedemptionString);
                mBottomTextView.setText(bottomString);
            }
        }
    }

    private void updateProgressTextView() {
        mProgressTextView.setText("");

        // Bold dark text is set only in this branch; the spending branch sets normal weight and
        // gray again.
        if (mJustGotFreeCredit) {
            mProgressTextView.setTypeface(null, Typeface.BOLD);
            mProgressTextView.setTextColor(getResources().getColor(R.color.kash_dark));
            String youEarnedString = String.format("You earned $%s free credit at this store!", mNewFreeCreditString);
            mProgressTextView.setText(youEarnedString);
        } else if ((mProgressCostBig == null) || (mProgressBig == null) || (mProgressCostBig.compareTo(BigDecimal.ZERO) == 0)) {
            mProgressTextView.setText("Updating loyalty status...");
        } else {
            mProgressTextView.setTypeface(null, Typeface.NORMAL);
            mProgressTextView.setTextColor(getResources().getColor(R.color.kash_darker_gray));
            // The remaining spend is cost minus progress, rounded half up to cents: cost 50 and
            // progress 12.345 give 37.655, shown as 37.66. The reward amount is shown as received.
            String progressTogoString = mProgressCostBig.subtract(mProgressBig).setScale(2, RoundingMode.HALF_UP).toPlainString();
            String spendRewardString = String.format("Spend $%s more to get $%s for free!", progressTogoString, mFreeCreditRewardString);
            mProgressTextView.setText(spendRewardString);
        }
    }

    private void updateProgressBarView() {
        if (mJustGotFreeCredit) {
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);

            // The zero-cost check guards the divide below, which would throw ArithmeticException
            // on a zero divisor.
            if ((mProgressCostBig == null) || (mProgressBig == null) || (mProgressCostBig.compareTo(BigDecimal.ZERO) == 0)) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(0);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                // The quotient keeps five decimals whatever the scale of progress, so progress "12"
                // or "12.00" over cost 50 gives 0.24000 and 24%.
                BigDecimal progressDivBig = mProgressBig.divide(mProgressCostBig, 5, RoundingMode.HALF_EVEN);
                // FLOOR never rounds up, so a quotient of 0.99999 gives 99 and the bar reaches 100
                // only when progress meets the cost; progress above the cost gives more than 100.
                int progressPct = progressDivBig.multiply(new BigDecimal("100")).setScale(0, RoundingMode.FLOOR).intValue();
                mProgressBar.setProgress(progressPct);
            }
        }
    }

    /**
     * The overlay stays up until onSuccess hides it or onComplete runs.
     */
    private void updateLoyaltyProgress() {
        showProgressOverlay();

        String userId = mSettings.getUserId();
        String sharedSecret = mSettings.getSharedSecret();

        KashApi.getApi().getLoyaltyProgress(userId, sharedSecret, mRetailerId,
                new ApiResponseHandler(
                        this,
                        new InnerApiResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    // A reply without a loyalty program hands control back through
                                    // onComplete and leaves earlier fields and views as they were.
                                    if (!response.has("loyalty_program")) {
                                        onComplete();
                                    } else {
                                        JSONObject loyaltyProgram = response.getJSONObject("loyalty_program");
                                        String progressCostString = loyaltyProgram.getString("progress_cost");
                                        // XXX Note that our code implicitly expects loyalty_program->free_credit to be
                                        // different from response->free_credit.
                                        mFreeCreditRewardString = loyaltyProgram.getString("free_credit");
                                        mMinimumSpendForRedemptionString = loyaltyProgram.getString("minimum_spend_for_redemption");
                                        String progressString = response.getString("progress");
                                        String freeCreditString = response.getString("free_credit");

                                        mProgressCostBig = new BigDecimal(progressCostString);
                                        mFreeCreditBig = new BigDecimal(freeCreditString);
                                        mProgressBig = new BigDecimal(progressString);

                                        // Cleared on each reply, so an earned message from an
                                        // earlier fetch is not shown again unless this reply's
                                        // last transaction also raised the credit.
                                        mJustGotFreeCredit = false;

                                        if (response.has("last_transaction")) {
                                            JSONObject lastTransaction = response.getJSONObject("last_transaction");
                                            BigDecimal freeCreditBeforeBig = new BigDecimal(lastTransaction.getString("loyalty_free_credit_before"));

                                            // Credit counts as just earned only when the balance
                                            // before the last transaction is below the current
                                            // one: before 5.00 and now 10 give a new credit of
                                            // 5.00. Without last_transaction the flag stays false.
                                            if (freeCreditBeforeBig.compareTo(mFreeCreditBig) < 0) {
                                                mJustGotFreeCredit = true;
                                                mNewFreeCreditString = mFreeCreditBig.subtract(freeCreditBeforeBig).setScale(2, RoundingMode.HALF_UP).toPlainString();
                                            }
                                        }

                                        updateViews();
                                    }
                                } catch (Exception e) {
                                    CrashlyticsWrapper.logException("[API Web call failure] getLoyaltyProgress(): ", e);
                                    e.printStackTrace();
                                    onComplete();
                                }

                                hideProgressOverlay();
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                // Each failure overload logs the error and hands control back
                                // through onComplete, which also hides the overlay.
                                CrashlyticsWrapper.logException("[API Web call failure] getLoyaltyProgress(): ", e);
                                e.printStackTrace();
                                onComplete();
                            }

                            @Override
                            public void onFailure(Throwable e, String errorResponse) {
                                CrashlyticsWrapper.logException("[API Web call failure] getLoyaltyProgress(): " + errorResponse, e);
                                e.printStackTrace();
                                onComplete();
                            }

                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
                                CrashlyticsWrapper.logException("[API Web call failure] getLoyaltyProgress(): ", errorResponse, e);
                                e.printStackTrace();
                                onComplete();
                            }
                        }
                )
        );
    }

    public void refreshLoyaltyProgress() {
        updateLoyaltyProgress();
    }

    private void showProgressOverlay() {
        mProgressOverlay.setVisibility(View.VISIBLE);
    }

    private void hideProgressOverlay() {
        mProgressOverlay.setVisibility(View.GONE);
    }

    /**
     * mCallbacks is set in onAttach, so this must not run before the fragment is attached.
     */
    private void onComplete() {
        hideProgressOverlay();
        mCallbacks.onLoyaltyProgressFragmentComplete();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host that lacks Callbacks fail at attach time, with a message
        // naming the activity, rather than later in onComplete.
        try {
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }
}
