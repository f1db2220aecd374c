package com.sydera.kash_android;

import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.standin.StandInServer;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import static com.sydera.kash_android.AppTestBase.server;
import static com.sydera.kash_android.AppTestBase.settings;
import static com.sydera.kash_android.AppTestBase.waitFor;

/**
 * Users made on the stand-in server the way the app makes them (through KashApi) and kept in the
 * app's settings, and purchases made at the server's merchant terminal.
 */
public final class TestUsers {
    public static final String PIN = "1234";
    /**
     * A random start, 0 to 8999999, makes runs begin at different numbers; incrementAndGet gives
     * each call its own within a run.
     */
    private static final AtomicInteger sNext = new AtomicInteger(new Random().nextInt(9000000));

    private TestUsers() { }

    /** A 10-digit number not used before in this run, e.g. "4151234567". */
    public static String freshPhone() {
        // The modulo keeps seven digits after "415": counter 1234567 gives "4151234567", and
        // 10000000 wraps to "4150000000".
        return String.format("415%07d", sNext.incrementAndGet() % 10000000);
    }

    /** Sends the phone to POST /user, so the server texts it a code. */
    public static JSONObject signUp(String phone) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        // keep() sets the answer only on success, so the wait below ends only on success.
        KashApi.getApi().signUp(phone, keep(answer));
        waitFor("the text message", () -> answer.get() != null);
        return answer.get();
    }

    /** Signs up a fresh phone and validates its texted code; keeps id, secret and phone: Registered. */
    public static StandInServer.User registered() throws Exception {
        String phone = "+1" + freshPhone();
        signUp(phone);
        AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        // The code comes from the server's texted message, so validation uses the real one.
        KashApi.getApi().validate(phone, server.lastSms(phone), keep(answer));
        waitFor("the user id", () -> answer.get() != null);
        StandInServer.User user = server.user(answer.get().getString("user_id"));
        settings().setUserId(user.id);
        settings().setSharedSecret(user.secret);
        settings().setUserPhoneNumber(phone);
        settings().setKashState(Settings.KashState.Registered);
        return user;
    }

    /** A registered user with a profile, here and on the server, and PIN 1234: Activated. */
    public static StandInServer.User activated() throws Exception {
        StandInServer.User user = registered();
        // The profile is written straight onto the server's record, not through KashApi.
        user.fname = "Ada";
        user.lname = "Lovelace";
        user.email = "ada@example.com";
        settings().setUserFirstName(user.fname);
        settings().setUserLastName(user.lname);
        settings().setUserEmail(user.email);
        // The PIN is kept as the settings' password.
        settings().setPassword(PIN);
        settings().setKashState(Settings.KashState.Activated);
        return user;
    }

    /** An activated user whose bank account is linked, here and on the server. */
    public static StandInServer.User activatedWithBank(boolean verified) throws Exception {
        StandInServer.User user = activated();
        StandInServer.Account account = linkBank(user, verified);
        // The app's bank record takes the server account's id and name, with the state following
        // verified.
        SettingsWrapper.updateBankAccount(account.id, account.name,
                verified ? BankAccount.State.Verified : BankAccount.State.Unverified);
        return user;
    }

    /** Links a bank account by hand on the server, as the bank step does. */
    public static StandInServer.Account linkBank(StandInServer.User user, boolean verified) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        KashApi.getApi().addBankAccount(user.id, user.secret, "026009593", "12345678", verified, keep(answer));
        waitFor("the bank account", () -> answer.get() != null);
        // The account just added is taken as the last in the user's list.
        return user.accounts.get(user.accounts.size() - 1);
    }

    /** A purchase at the merchant terminal, paid with the user's current pay code. */
    public static void buy(StandInServer.User user, String retailerId, String amount) {
        // The pay code is the first seven characters of the user id, a colon, and the TOTP of the
        // shared secret at the current time.
        server.charge(retailerId, amount, user.id.substring(0, 7) + ":" + StandInServer.totp(user.secret, System.currentTimeMillis()));
    }

    private static ApiResponseHandler keep(final AtomicReference<JSONObject> answer) {
        // The handler is tied to AlwaysActiveCaller rather than to a screen.
        return new ApiResponseHandler(AlwaysActiveCaller.getInstance(), new InnerApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer.set(response);
            }
        });
    }
}
