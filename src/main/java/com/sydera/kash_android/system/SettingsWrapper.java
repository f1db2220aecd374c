/*
 * Static helpers that read and update the bank, name, email, password and transaction values in
 * the Settings instance from KashApplication.getSettings(), fetched afresh on each call. The bank
 * updates write Settings first and then copy the bank name and state to CrashlyticsWrapper, so
 * both show the same bank.
 */
package com.sydera.kash_android.system;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.kash_android.model.BankAccount;

public class SettingsWrapper {
    public static boolean hasBankAccount() {
        Settings settings = KashApplication.getSettings();
        // A bank counts as present when its name is set, and clearAccount nulls the name, which
        // makes this false.
        return settings.getBankName() != null;
    }
    
    public static void addNewBankAccount(String id, String name) {
        Settings settings = KashApplication.getSettings();

        settings.setBankAccountId(id);
        settings.setBankName(name);
        // A newly added account always starts as Unverified.
        settings.setBankState(BankAccount.State.Unverified);

        CrashlyticsWrapper.setBankName(name);
        CrashlyticsWrapper.setBankState(BankAccount.State.Unverified.toString());
    }

    public static void updateBankAccount(String id, String name, BankAccount.State state) {
        Settings settings = KashApplication.getSettings();

        settings.setBankAccountId(id);
        settings.setBankName(name);
        settings.setBankState(state);

        CrashlyticsWrapper.setBankName(name);
        CrashlyticsWrapper.setBankState(state.toString());
    }

    public static void updateBankState(BankAccount.State state) {
        Settings settings = KashApplication.getSettings();

    	settings.setBankState(state);

        CrashlyticsWrapper.setBankState(state.toString());
    }

    public static void clearAccount() {
        Settings settings = KashApplication.getSettings();

        // The account id is left as it was; only name and state are reset, and CrashlyticsWrapper
        // gets empty strings.
        settings.setBankName(null);
        settings.setBankState(BankAccount.State.Unknown);

        CrashlyticsWrapper.setBankName("");
        CrashlyticsWrapper.setBankState("");
    }

    public static boolean hasTransaction() {
        Settings settings = KashApplication.getSettings();
        // Depends on the empty-string default for the transaction date.
        return !settings.getTransactionDate().equals("");
    }

    public static boolean hasName() {
        Settings settings = KashApplication.getSettings();

        return (settings.getUserFirstName() != null && settings.getUserLastName() != null);
    }

    public static String getName() {
        if (!hasName()) {
            return null;
        }

        Settings settings = KashApplication.getSettings();
        // First "First" and last "Last" give "First Last"; if either part is missing, null is
        // returned above instead.
        return settings.getUserFirstName() + " " + settings.getUserLastName();
    }

    public static boolean hasEmail() {
        Settings settings = KashApplication.getSettings();
        return settings.getUserEmail() != null;
    }

    public static String getEmail() {
        if (!hasEmail()) {
            return null;
        }

        Settings settings = KashApplication.getSettings();
        return settings.getUserEmail();

    }

	public static boolean hasPassword() {
		Settings settings = KashApplication.getSettings();
		return settings.getPassword() != null;
	}
    
    public static boolean getBankIsVerified(){
    	Settings settings = KashApplication.getSettings();
    	BankAccount.State state = settings.getBankState();
    	
    	// Looks only at the bank state, not at the stored verified flag.
    	return state == BankAccount.State.Verified;
    }

}
