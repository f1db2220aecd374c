/*
 * Static helpers that forward log lines, exceptions and user fields to Crashlytics, so crash
 * reports carry context. Both logException overloads write their message lines before recording
 * the throwable, so the lines sit ahead of it in the report. updateSettingsState reads the app
 * settings and records seven booleans that mark which settings entries are present.
 */
package com.sydera.api.crashlytics;

import com.crashlytics.android.Crashlytics;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;

import org.json.JSONObject;

public class CrashlyticsWrapper {
    public static void logException(String message, Throwable exception) {
        Crashlytics.log(message);
        Crashlytics.logException(exception);
    }

    public static void logException(String message, JSONObject jsonObject, Throwable exception) {
        Crashlytics.log(message);
        // A null object is logged as the text "null" instead of throwing.
        Crashlytics.log(jsonObject == null ? "null" : jsonObject.toString());
        Crashlytics.logException(exception);
    }

    public static void setUserId(String userId) {
        Crashlytics.setUserIdentifier(userId);
    }

    public static void setUserDetails(String name, String email) {
        Crashlytics.setUserName(name);
        Crashlytics.setUserEmail(email);
    }

    public static void setUserPhoneNumber(String phoneNumber) {
        // Stored as custom string keys, "phone" here and "bank" and "bank_state" below, and
        // attached to later reports.
        Crashlytics.setString("phone", phoneNumber);
    }

    public static void setBankName(String bankName) {
        Crashlytics.setString("bank", bankName);
    }

    public static void setBankState(String bankState) {
        Crashlytics.setString("bank_state", bankState);
    }

    public static void updateSettingsState() {
        Settings settings = KashApplication.getSettings();
        // User id and shared secret count as complete when non-null; the other five flags come
        // from SettingsWrapper checks.
        boolean userIdComplete = settings.getUserId() != null;
        boolean sharedSecretComplete = settings.getSharedSecret() != null;
        boolean nameComplete = SettingsWrapper.hasName();
        boolean emailComplete = SettingsWrapper.hasEmail();
        boolean passwordComplete = SettingsWrapper.hasPassword();
        boolean transactionComplete = SettingsWrapper.hasTransaction();
        boolean bankAccountComplete = SettingsWrapper.hasBankAccount();

        // Each flag is stored under a settings_state_ key and overwritten on every call, so
        // calling again after a settings change keeps reports current.
        Crashlytics.setBool("settings_state_UserId", userIdComplete);
        Crashlytics.setBool("settings_state_SharedSecret", sharedSecretComplete);
        Crashlytics.setBool("settings_state_Name", nameComplete);
        Crashlytics.setBool("settings_state_Email", emailComplete);
        Crashlytics.setBool("settings_state_Password", passwordComplete);
        Crashlytics.setBool("settings_state_Transaction", transactionComplete);
        Crashlytics.setBool("settings_state_BankAccount", bankAccountComplete);
    }
}
