/*
 * Routes the user at launch. An activated account sends a hello call to the server and jumps
 * straight to CardActivity in a fresh task. Any other state shows the activation page instead,
 * with a card image that wobbles every five seconds and an activate button. On a tap, the button
 * reads the stored KashState again and opens the matching activation step. Analytics events are
 * sent at launch, when the activation page shows and when activate is pressed. The wobble loop
 * runs on mTimerHandler, which onDestroy empties.
 */
package com.sydera.kash_android;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.ICaller;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.activation.ActivationBankActivity;
import com.sydera.kash_android.activation.ActivationPasswordActivity;
import com.sydera.kash_android.activation.ActivationProfileActivity;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.views.FlatButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements ICaller {

    private ImageView mKashCardImageView;
    /**
     * Built by the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper. It only drives the card wobble loop.
     */
    private Handler mTimerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Sent on every creation, before the state check, so both branches count the launch.
        trackAppLaunch();
        Settings settings = KashApplication.getSettings();
        Settings.KashState state = settings.getKashState();
        if (state == Settings.KashState.Activated) {
            // The server call is only started here: navigation goes on at once and nothing waits
            // for its outcome.
            sayHelloToServer(settings);
            Intent intent = new Intent(this, CardActivity.class);
            // CLEAR_TASK works only together with NEW_TASK. The card screen becomes the root of a
            // fresh task and this splash is removed, so Back never returns here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            trackActivationHome();
            showActivationPage();
        }
    }

    private void sayHelloToServer(Settings settings) {
        // Only failure callbacks are overridden. Each logs to Crashlytics with whatever detail its
        // variant carries (nothing extra, the raw response text, or the JSON response) and prints
        // the trace; the user sees nothing.
        KashApi.getApi().helloToServer(settings.getUserId(), settings.getSharedSecret(), KashApplication.getAppVersion(), new ApiResponseHandler(this, new InnerApiResponseHandler() {
            @Override
            public void onFailure(Throwable e) {
                CrashlyticsWrapper.logException("[API Web call failure] helloToServer(): ", e);
                e.printStackTrace();
            }

            @Override
            public void onFailure(Throwable e, String content) {
                CrashlyticsWrapper.logException("[API Web call failure] helloToServer(): " + content, e);
                e.printStackTrace();
            }

            @Override
            public void onFailure(Throwable e, JSONObject response) {
                CrashlyticsWrapper.logException("[API Web call failure] helloToServer(): ", response, e);
                e.printStackTrace();
            }
        }));
    }

    private void showActivationPage() {
        FrameLayout topLayout = (FrameLayout) findViewById(R.id.topLayout);
        // Make the top part 70% of the screen width in height
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Example: a display 1080 px wide gives (int)(1080 * 0.7) = 756 px of height; the cast
        // drops any fraction.
        topLayout.getLayoutParams().height = (int)(size.x * 0.7);

        FlatButton activateButton = (FlatButton) findViewById(R.id.activateButton);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActivate();
            }
        });

        showActivationOffer();

        RelativeLayout activationLayout = (RelativeLayout) findViewById(R.id.activationLayout);
        // Only this branch sets the activation layout's visibility; the activated path never
        // touches it.
        activationLayout.setVisibility(View.VISIBLE);

        mKashCardImageView = (ImageView) findViewById(R.id.kashCardImageView);
        Runnable wobbleRunnable = new Runnable() {
            @Override
            public void run() {
                // A new AnimatorSet is inflated for every wobble and aimed at the card image.
                AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(SplashScreenActivity.this, R.animator.wobble);
                set.setTarget(mKashCardImageView);
                set.start();
                // Re-posting this runnable makes a loop: the first wobble comes 1 s after the page
                // shows, then at 6 s, 11 s and so on, until onDestroy removes it.
                mTimerHandler.postDelayed(this, 5000);
            }
        };
        mTimerHandler.postDelayed(wobbleRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        // The wobble re-posts itself, so it is dropped with the page.
        mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Reads the stored first launch date and checks whether the present is still within 14 days of
     * it. A date that fails to parse leaves firstLaunchDate null and skips the check.
     */
    private void showActivationOffer() {
        Settings settings = KashApplication.getSettings();
        // TODO: Show activation offer (if found):
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        Date firstLaunchDate = null;
        try {
            String launchDate = settings.getFirstLaunchDate();
            // The pattern spells out the month name and uses the device's default locale, so the
            // stored text parses only if its month names match that locale.
            firstLaunchDate = sdf.parse(launchDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (firstLaunchDate != null) {
            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(firstLaunchDate);
            // The parsed date carries no time of day, so daysLater is midnight at the start of the
            // 14th day after first launch.
            cal.add(Calendar.DATE, 14);  // 14 days after first launch date.
            Date daysLater = cal.getTime();

            // compareTo is >= 0 while that midnight is now or still ahead.
            if (daysLater.compareTo(today) >= 0) {
                // Show offer label
            }
        }
    }

    /**
     * Reads the state again at tap time and opens the first activation step still to do: profile,
     * then bank account, then password.
     */
    private void onActivate() {
        // Send mixpanel event:
        trackActivationButton();
        Intent intent = null;
        Settings settings = KashApplication.getSettings();
        Settings.KashState state = settings.getKashState();
        switch (state) {
            case NotRegistered:
                intent = new Intent(this, ActivationProfileActivity.class);
                break;
            case Registered:
                intent = new Intent(this, ActivationBankActivity.class);
                break;
            case BankAccountAdded:
                intent = new Intent(this, ActivationPasswordActivity.class);
                // The password screen gets CardActivity's Class object as a Serializable extra
                // under the key targetIntent.
                intent.putExtra("targetIntent", CardActivity.class);
                break;
            case Activated:
                // onCreate shows this page only when the state is not Activated, so this case is
                // treated as impossible and throws instead of navigating.
                throw new RuntimeException("Unexpected - Shouldn't be in Activated state");
            default:
                break;
        }
        // intent stays null only for a state not listed above; in that case the tap does nothing.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    //region Analytics
    private void trackAppLaunch() {
        MixpanelUtils.getInstance(this).track("app-launch-welcome");
    }

    private void trackActivationHome() {
        MixpanelUtils.getInstance(this).track("app-activation-home");
    }

    private void trackActivationButton() {
        MixpanelUtils.getInstance(this).track("app-initiate-activation");
    }
    //endregion

    @Override
    public boolean active() {
        // We never display dialogs, so no need to return any special value here:
        return false;
    }
}
