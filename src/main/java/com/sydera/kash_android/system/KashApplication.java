/*
 * Sets up app-wide statics: the constructor publishes the instance as the static context and
 * registers an activity lifecycle handler, and onCreate builds Settings from the default shared
 * preferences, starts Crashlytics and initializes Mixpanel. Other classes, such as the
 * bank-cleared receiver, read these through the static getters, which return null if called before
 * the constructor or onCreate has run.
 */
package com.sydera.kash_android.system;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.api.mixpanel.MixpanelUtils;
import com.sydera.kash_android.model.BankAccount;

public class KashApplication extends Application {

  private static Context sContext;
  private static KashApplication sInstance;
  private static Settings sSettings;
  private static ActivityLifecycleHandler sActivityLifecycleHandler;

  public KashApplication() {
    sContext = this;
    sInstance = this;

    sActivityLifecycleHandler = new ActivityLifecycleHandler();
    registerActivityLifecycleCallbacks(sActivityLifecycleHandler);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    if (sSettings == null) {
      sSettings = new Settings(PreferenceManager.getDefaultSharedPreferences(sContext));
    }

    // Runs after Settings is built because it reads user and bank details from sSettings.
    initializeCrashlytics();

    MixpanelUtils.getInstance(this);
  }

  private void initializeCrashlytics() {
    // Crashlytics starts before any user details are attached; each detail is set only when
    // present, and the bank state only when it is not Unknown.
    Crashlytics.start(this);

    if (SettingsWrapper.hasName() && SettingsWrapper.hasEmail()) {
      CrashlyticsWrapper.setUserDetails(SettingsWrapper.getName(), SettingsWrapper.getEmail());
    }

    if (sSettings.getUserId() != null) {
      CrashlyticsWrapper.setUserId(sSettings.getUserId());
    }

    if (sSettings.getUserPhoneNumber() != null) {
      CrashlyticsWrapper.setUserPhoneNumber(sSettings.getUserPhoneNumber());
    }

    if (sSettings.getBankName() != null) {
      CrashlyticsWrapper.setBankName(sSettings.getBankName());
    }

    if (sSettings.getBankState() != BankAccount.State.Unknown) {
      CrashlyticsWrapper.setBankState(sSettings.getBankState().toString());
    }

    CrashlyticsWrapper.updateSettingsState();
  }

  public static Context getContext() {
    return sContext;
  }

  public static KashApplication getInstance() {
    return sInstance;
  }

  public static Settings getSettings() {
    return sSettings;
  }

  /**
   * Returns versionCode as a string; if the package lookup fails, "0" is returned instead.
   */
  public static String getAppVersion() {
    String result = "0";

    try {
      result = "" + sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // ignore
    }

    return result;
  }
}
