package com.sydera.kash_android;

import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Users for the account screens' tests: an activated user on the stand-in server (PIN 1234) kept in
 * the app's settings, its bank account and its purchases.
 */
class AccountTestUsers {
    private static final Random RANDOM = new Random();

    /** Registers a fresh phone and stores the user in the settings. */
    static StandInServer.User activated(StandInServer server) throws Exception {
        String phone = "628" + (1000000 + RANDOM.nextInt(9000000));
        post(server, "/user", "phone=" + phone);
        JSONObject key = new JSONObject(post(server, "/user/validate", "phone=" + phone + "&code=" + server.lastSms(phone)));
        StandInServer.User user = server.user(key.getString("user_id"));
        user.fname = "Ada";
        user.lname = "Lovelace";
        user.email = "ada@example.com";
        Settings settings = KashApplication.getSettings();
        settings.setUserId(user.id);
        settings.setSharedSecret(user.secret);
        settings.setUserPhoneNumber(phone);
        settings.setUserFirstName(user.fname);
        settings.setUserLastName(user.lname);
        settings.setUserEmail(user.email);
        settings.setPassword("1234");
        settings.setKashState(Settings.KashState.Activated);
        return user;
    }

    /** Links a Bank of America account by hand, as the bank step does. */
    static StandInServer.Account linkBank(StandInServer.User user) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        KashApi.getApi().addBankAccount(user.id, user.secret, "026009593", "12345678", false,
                new ApiResponseHandler(AlwaysActiveCaller.getInstance(), new InnerApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        done.set(true);
                    }
                }));
        AppTestBase.waitFor("the bank account", done::get);
        return user.accounts.get(0);
    }

    /** A purchase at the stand-in merchant terminal, paid with the user's current pay code. */
    static void buy(StandInServer server, StandInServer.User user, String retailerId, String amount) {
        server.charge(retailerId, amount, user.id.substring(0, 7) + ":" + StandInServer.totp(user.secret, System.currentTimeMillis()));
    }

    private static String post(StandInServer server, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
