/*
 * Runs the post-purchase tip screen. The user steps a tip percentage up or down by five, sees the
 * total with that tip, and then sends either that tip or a zero tip for the current transaction.
 * The plus and minus buttons change the shared percentage and call updateViews, which redraws the
 * screen and caches the rounded total that doTip later turns into a currency amount. Both
 * finishing buttons show a blocking overlay and then call doTip. On server success, or once the
 * failure dialog is dismissed, the host activity is told through Callbacks. A separate request
 * fills in the retailer address, and analytics events are sent at each step.
 */
package com.sydera.kash_android;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.controls.dialogs.KashAlertDialog;
import com.sydera.views.FlatButton;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipFragment extends AbstractTransactionTaskFragment {
    /**
     * Host activity, set in onAttach. It is called after a successful tip request and after the
     * failure dialog's OK.
     */
    Callbacks mCallbacks;

    private boolean mActive = false;

    private View mRootView;

    private TextView mRetailerNameTextView;
    private TextView mRetailerAddressTextView;

    private TextView mWithTipTextView;
    private TextView mAmountTextView;
    private FlatButton mMinusButton;
    private FlatButton mPlusButton;
    private FlatButton mNoTipButton;
    private FlatButton mTipDoneButton;

    private LinearLayout mTipAdjustLayout;

    private RelativeLayout mProgressOverlay;

    /**
     * Holds the total with tip, rounded half-up to two decimals. Only updateViews writes it, and
     * only when tips are allowed. doTip reads it to derive the tip amount, so updateViews must run
     * before doTip.
     */
    private BigDecimal mAmountWithTipRounded;

    /**
     * The host activity must implement this, or onAttach throws. onTipFragmentComplete means the
     * screen is finished, whether or not the tip was recorded.
     */
    interface Callbacks {
        public void onTipFragmentComplete();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callbacks fails right here, with a message naming the
            // activity, instead of failing later on the first completion call.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    /**
     * Inflate the fragment's view hierarchy.
     * @return The root of the fragment's view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tip, container, false);

        mRetailerNameTextView = (TextView) mRootView.findViewById(R.id.retailerNameTextView);
        mRetailerAddressTextView = (TextView) mRootView.findViewById(R.id.retailerAddressTextView);

        mWithTipTextView = (TextView) mRootView.findViewById(R.id.withTipTextView);
        mAmountTextView = (TextView) mRootView.findViewById(R.id.amountTextView);
        mMinusButton = (FlatButton) mRootView.findViewById(R.id.minusButton);
        mPlusButton = (FlatButton) mRootView.findViewById(R.id.plusButton);
        mNoTipButton = (FlatButton) mRootView.findViewById(R.id.noTipButton);
        mTipDoneButton = (FlatButton) mRootView.findViewById(R.id.tipDoneButton);

        mTipAdjustLayout = (LinearLayout) mRootView.findViewById(R.id.tipAdjustLayout);

        mProgressOverlay = (RelativeLayout) mRootView.findViewById(R.id.progressOverlay);

        mRetailerNameTextView.setText(mRetailerName);
        // The address starts blank. updateRetailerAddress fills it in only if the server reply has
        // an "address" key.
        mRetailerAddressTextView.setText("");

        // The step is five percentage points, not five currency units, because updateViews treats
        // the current tip as a percentage.
        final BigDecimal five = new BigDecimal("5");

        mPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No upper bound is applied, so 15 becomes 20, 20 becomes 25, and so on.
                mCurrentTipBigDecimal = mCurrentTipBigDecimal.add(five);
                updateViews();

                trackTipButton("increase");
            }
        });

        mMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip never goes below zero. 12 becomes 7, 3 becomes 0, and 0 stays 0, but the
                // screen is still redrawn and the tap is still tracked.
                if (mCurrentTipBigDecimal.compareTo(five) >= 0) {
                    mCurrentTipBigDecimal = mCurrentTipBigDecimal.subtract(five);
                } else if (mCurrentTipBigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    mCurrentTipBigDecimal = BigDecimal.ZERO;
                }
                updateViews();

                trackTipButton("decrease");
            }
        });

        mNoTipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Like a tip, the zero tip tells the host the screen is done once the server
                // replies.
                noTip();

                trackNoTip();
            }
        });

        mTipDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends whatever percentage is currently shown. It does no extra check, because
                // the minus button already keeps the value non-negative.
                tip();
            }
        });

        //prevent click-through
        mProgressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Besides drawing the first state, this sets mAmountWithTipRounded before any button can
        // reach doTip.
        updateViews();
        updateRetailerAddress();

        trackPostPurchaseScreen();

        return mRootView;
    }

    /**
     * Slides the whole screen up by its own height. The callback runs once when the slide ends,
     * which Android also reports after a cancel, so callers can count on it running.
     */
    public void hideAnimation(final Runnable onAnimationEnd) {

        // Animates from 0 to -1, which is a full height upward. ObjectAnimator finds the property
        // by name, so the root view's class must have a setFractionTranslationY setter.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mRootView, "fractionTranslationY", 0, -1);
        anim.setDuration(getResources().getInteger(R.integer.tip_fragment_slide_duration));
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onAnimationEnd.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    public void updateViews() {
        // Example with tips allowed: an amount of 12.34 and a tip of 15 shows "total with 15% tip"
        // and "$14.19".
        if (mAllowTipsBoolean) {
            //calculate increased amount due with new tip
            BigDecimal tipMultiplier = BigDecimal.ONE.add(mCurrentTipBigDecimal.divide(new BigDecimal(100)));
            // 12.34 × 1.15 = 14.1910, which rounds half-up at two places to 14.19.
            mAmountWithTipRounded = mAmountBigDecimal.multiply(tipMultiplier).setScale(2, BigDecimal.ROUND_HALF_UP);

            mWithTipTextView.setText("total with " + mCurrentTipBigDecimal.toString() + "% tip");
            mAmountTextView.setText("$" + mAmountWithTipRounded.toString());
        } else {
            // With tips off, the adjust controls and the no-tip button are removed and only the
            // base amount is shown. setScale(2) is given no rounding mode, so the amount must have
            // at most two decimal places or it throws ArithmeticException.
            mTipAdjustLayout.setVisibility(View.GONE);
            mWithTipTextView.setVisibility(View.INVISIBLE);
            mAmountTextView.setText("$" + mAmountBigDecimal.setScale(2).toString());
            mNoTipButton.setVisibility(View.GONE);
        }
    }

    private void noTip() {
        // Zeroing the tip and then redrawing makes the rounded total equal the base amount. doTip
        // then sends 0.00, for example 12.34 - 12.34, and the screen briefly shows the 0% total.
        mCurrentTipBigDecimal = BigDecimal.ZERO;
        updateViews();
        showProgressOverlay();
        doTip();
    }

    private void tip() {
        // The overlay goes up before the request. Its empty click listener swallows taps, so the
        // buttons underneath cannot start a second request while it is visible.
        showProgressOverlay();
        doTip();
    }

    private void doTip() {
        // The tip sent is a currency amount: the rounded total minus the base, for example 14.19 -
        // 12.34 = 1.85. When tips are off it stays BigDecimal.ZERO and is sent as "0".
        BigDecimal tip = BigDecimal.ZERO;
        if (mAllowTipsBoolean) {
            tip = mAmountWithTipRounded.subtract(mAmountBigDecimal).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        final String amount = tip.toString();

        // The tip event is tracked before the request, so it is recorded even when the request
        // later fails.
        trackTip(amount);

        KashApi.getApi().tip(
                mSettings.getUserId(),
                mSettings.getSharedSecret(),
                mTransactionId,
                amount,
                new ApiResponseHandler(this, new InnerApiResponseHandler() {

                    @Override
                    public void onSuccess(JSONArray response) {
                        // An array reply only goes to the inner handler's default. It does not
                        // hide the overlay or call onTipFragmentComplete here.
                        super.onSuccess(response);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // On success: clear the overlay, track the success, then hand control back
                        // to the host.
                        hideProgressOverlay();

                        trackTipSuccess();
                        mCallbacks.onTipFragmentComplete();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CrashlyticsWrapper.logException("[API Web call failure] tip(): ", error);
                        error.printStackTrace();

                        trackTipFail("onFailure(Throwable e)");

                        hideProgressOverlay();
                        // Each failure path ends the same way. The user is told no tip was
                        // recorded, and the host is moved on only after OK is pressed, and only if
                        // active() still returns true at that time.
                        displayKashAlert(new Runnable() {
                            @Override
                            public void run() {
                                if (active()) {
                                    mCallbacks.onTipFragmentComplete();
                                }
                            }
                        });
                    }

                    // Shared by the three failure handlers. It builds the dialog from
                    // getActivity() and runs the given callback when OK is pressed.
                    private void displayKashAlert(Runnable onDissmissedCallback) {
                        KashAlertDialog dialog = new KashAlertDialog(getActivity());
                        dialog.setTitle("Oops!");
                        dialog.setText("We were unable to complete by setting the tip amount. Maybe your internet is down? The purchase is already complete but no tip has been recorded yet.");
                        dialog.setOnOKCallback(onDissmissedCallback);
                        dialog.show();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        CrashlyticsWrapper.logException("[API Web call failure] tip(): " + content, error);
                        error.printStackTrace();

                        trackTipFail(content);

                        hideProgressOverlay();
                        displayKashAlert(new Runnable() {
                            @Override
                            public void run() {
                                if (active()) {
                                    mCallbacks.onTipFragmentComplete();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        CrashlyticsWrapper.logException("[API Web call failure] tip(): ", response, error);
                        error.printStackTrace();

                        // The reason tracked is the server's error reason when the response has
                        // one, or else the default error string.
                        String defaultReason = getResources().getString(R.string.dialog_default_error);
                        String errorReason = KashApi.getApi().getErrorReason(response, defaultReason);
                        trackTipFail(errorReason);

                        hideProgressOverlay();
                        displayKashAlert(new Runnable() {
                            @Override
                            public void run() {
                                if (active()) {
                                    mCallbacks.onTipFragmentComplete();
                                }
                            }
                        });
                    }
                })
        );
    }

    private void hideProgressOverlay() {
        mProgressOverlay.setVisibility(View.GONE);
    }

    private void showProgressOverlay() {
        mProgressOverlay.setVisibility(View.VISIBLE);
    }

    private void updateRetailerAddress() {
        // The fetch is fire-and-forget. Only a successful reply changes the screen, and a failure
        // leaves the address blank.
        KashApi.getApi().getRetailer(
                mSettings.getUserId(),
                mSettings.getSharedSecret(),
                mRetailerId,
                new ApiResponseHandler(this, new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A reply without "address" leaves the blank text set in onCreateView.
                            // A value of the wrong type lands in the catch below and is logged.
                            if (response.has("address"))
                            {
                                mRetailerAddressTextView.setText(response.getString("address"));
                            }
                        } catch (JSONException ex) {
                            CrashlyticsWrapper.logException("[API Web call failure] getRetailer(): ", response, ex);
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        CrashlyticsWrapper.logException("[API Web call failure] getRetailer(): ", error);
                        error.printStackTrace();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        CrashlyticsWrapper.logException("[API Web call failure] getRetailer(): " + content, error);
                        error.printStackTrace();
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        CrashlyticsWrapper.logException("[API Web call failure] getRetailer(): ", response, error);
                        error.printStackTrace();
                    }
                })
        );
    }

    /* Mixpanel tracking */

    private void trackPostPurchaseScreen() {
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase");
    }

    private void trackNoTip() {
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase-no-tip");
    }

    /**
     * If put throws, the error is printed and the event is still tracked, with an empty property
     * set.
     */
    private void trackTip(String tip) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("tip_amount", tip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase-tip", properties);
    }

    private void trackTipFail(String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase-tip-fail", properties);
    }

    private void trackTipSuccess() {
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase-tip-success");
    }

    /**
     * Called with "increase" or "decrease" from the plus and minus buttons, and stored as the
     * event's "type" property.
     */
    private void trackTipButton(String type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelUtils.getInstance(getActivity()).track("app-post-purchase-change-tip", properties);
    }
}
