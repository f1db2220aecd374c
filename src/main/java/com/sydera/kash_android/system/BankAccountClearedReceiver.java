/*
 * On a broadcast, drops the app back to the Registered state when it was Activated or
 * BankAccountAdded, then relaunches the splash screen as a fresh task; in other states it does
 * nothing.
 */
package com.sydera.kash_android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydera.kash_android.SplashScreenActivity;

public class BankAccountClearedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Settings settings = KashApplication.getSettings();

    Settings.KashState currentState = settings.getKashState();

    if ((currentState == Settings.KashState.Activated)
        || (currentState == Settings.KashState.BankAccountAdded)) {
      // Fall back to the registered state and restart from the splash screen

      settings.setKashState(Settings.KashState.Registered);

      Intent startIntent = new Intent(context, SplashScreenActivity.class);
      // NEW_TASK lets a receiver's context start an activity, and CLEAR_TASK removes the existing
      // activity stack.
      startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(startIntent);
    }
  }
}
