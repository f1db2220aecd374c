package com.sydera.kash_android;

import com.sydera.kash_android.system.KashApplication;
import com.sydera.kash_android.system.Settings;
import com.sydera.standin.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONObject;

/**
 * Registers a fresh user on the stand-in server (as the profile step would) and keeps its id and
 * secret in the app's settings, for the bank-linking tests.
 */
public class BankTestUsers {
    private static final Random RANDOM = new Random();

    public static StandInServer.User register(StandInServer server) throws Exception {
        String phone = "415" + (1000000 + RANDOM.nextInt(9000000));
        post(server, "/user", "phone=" + phone);
        JSONObject user = new JSONObject(post(server, "/user/validate", "phone=" + phone + "&code=" + server.lastSms(phone)));
        Settings settings = KashApplication.getSettings();
        settings.setUserId(user.getString("user_id"));
        settings.setSharedSecret(user.getString("key"));
        settings.setKashState(Settings.KashState.Registered);
        return server.user(user.getString("user_id"));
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
