/*
 * Shows a QR code built from the first seven characters of the stored user id and a time-based
 * one-time code, next to a pie timer whose fill is set from outside. onCreateView inflates the
 * views, styles the pie drawable and registers a one-shot layout listener. Once the image view has
 * been laid out, that listener records its width and calls generateCode, which encodes, rotates
 * and shows the bitmap. Callers drive the pie through setProgress and call reset to empty it and
 * draw a fresh code. Both need onCreateView to have run first, because they use fields it sets.
 */
package com.sydera.kash_android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.apps.authenticator.OtpProvider;
import com.google.android.apps.authenticator.OtpSourceException;
import com.google.zxing.WriterException;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.api.zxing.ZxingWrapper;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.views.PieProgressDrawable;

public class CodeFragment extends Fragment {
    private static final String TAG = "CodeFragment";

    private FrameLayout mBorderFrameLayout;
    private ImageView mCodeImageView;
    private PieProgressDrawable mPieProgressDrawable;
    /**
     * Width of the code image view in pixels, read after its first layout and passed to the QR
     * encoder; it stays zero until then.
     */
    private int mCodeWidth;
    private OtpProvider mOtpProvider;
    private int mLightGrayColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_code, container, false);
        mCodeImageView = (ImageView) rootView.findViewById(R.id.codeImageView);
        mBorderFrameLayout = (FrameLayout) rootView.findViewById(R.id.borderLayout);

        final ImageView pieTimerImageView = (ImageView) rootView.findViewById(R.id.pieTimerImageView);
        int lightGray = getResources().getColor(R.color.kash_light_gray);
        int darkGray = getResources().getColor(R.color.kash_dark_gray);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        mPieProgressDrawable = new PieProgressDrawable(0);
        pieTimerImageView.setImageDrawable(mPieProgressDrawable);
        mPieProgressDrawable.setBorderWidth(2, displayMetrics);
        mPieProgressDrawable.setColor(darkGray);
        mPieProgressDrawable.setBackgroundColor(lightGray);
        mPieProgressDrawable.setLevel(0);

        ViewTreeObserver viewTreeObserver = mBorderFrameLayout.getViewTreeObserver();

        // The listener is only added while the width is unknown; generating the code before layout
        // would encode at width zero. A new view's width is unknown until its first layout.
        mCodeWidth = 0;
        if(viewTreeObserver.isAlive() && mCodeWidth == 0){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Removing the listener first makes it one-shot; without this, every later
                    // layout pass would regenerate the code image. removeOnGlobalLayoutListener
                    // exists only from API 16, and older releases have
                    // removeGlobalOnLayoutListener, so the call is chosen by the running SDK
                    // level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        removeGlobalLayoutListenerApi16(this);
                    } else {

                        removeGlobalLayoutListenerOlderApi(this);
                    }
                    //Keep track of mCodeImageView size value
                    mCodeWidth = mCodeImageView.getWidth();
                    Log.v(TAG, "Code width: " + mCodeWidth );
                    //Set Code image in mCodeImageView ImageView only once we have it's width value
                    generateCode();
                }
            });
        }

        mLightGrayColor = getResources().getColor(R.color.kash_light_gray);
        // This is created after the listener is registered, but the listener cannot fire until the
        // view is laid out, which happens after onCreateView returns, so generateCode finds the
        // provider set.
        mOtpProvider = new OtpProvider(getActivity());
        trackShowCode();

        return rootView;
    }

    /**
     * Removes the layout listener on API 16 and above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeGlobalLayoutListenerApi16(ViewTreeObserver.OnGlobalLayoutListener victim) {

        mBorderFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
    }

    /**
     * Implementation of removeGlobalLayoutListener for older API levels
     */
    private void removeGlobalLayoutListenerOlderApi(ViewTreeObserver.OnGlobalLayoutListener victim) {

        mBorderFrameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
    }

    /**
     * The drawable is created in onCreateView, so this must not run before it; the value is handed
     * to the drawable unchanged, with no range check here.
     */
    public void setProgress(int percentage) {
        mPieProgressDrawable.setLevel (percentage);
        mPieProgressDrawable.invalidateSelf();
    }

    /**
     * Empties the pie and draws a new code for the current time window, reusing the width recorded
     * at layout.
     */
    public void reset() {
        setProgress(0);
        generateCode();
    }

    /**
     * Builds the payload from the user id prefix, a colon and the one-time code derived from the
     * shared secret. It encodes that in black on white at the recorded width, then turns the
     * bitmap 90 degrees before showing it. On either caught exception the error is logged and the
     * image view keeps whatever it showed before.
     */
    private void generateCode() {
        try {
            Settings settings = KashApplication.getSettings();
            final String sharedSecret = settings.getSharedSecret();
            String totpCode = mOtpProvider.generateOTP(sharedSecret);
            // substring(0, 7) needs a user id of at least seven characters; for id "abcdefgh12"
            // and code "123456" the payload is "abcdefg:123456".
            String code = settings.getUserId().substring(0, 7) + ":" + totpCode;
            Log.v(TAG, "QR Code generated");

            Bitmap bitmap = ZxingWrapper.encodeAsQRCode(code, Color.BLACK, Color.WHITE, mCodeWidth, 0);

            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotating by 90 degrees swaps the bitmap's width and height in the new bitmap; the
            // final true turns on filtering during the transform.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            mCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            CrashlyticsWrapper.logException("Zxing failed to create the Code", e);
            e.printStackTrace();
        } catch (OtpSourceException e) {
            CrashlyticsWrapper.logException("Failed to generate OTP", e);
            e.printStackTrace();
        }
    }

    private void trackShowCode() {
        MixpanelUtils.getInstance(getActivity()).track("app-card-show-code");
    }
}
