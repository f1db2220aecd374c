package com.sydera.kash_android;

import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.standin.StandInServer;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Fresh phone numbers, and users registered on the stand-in server the way the app registers them.
 */
public class RegisteredUsers {
    private static final AtomicInteger sNext = new AtomicInteger(new Random().nextInt(9000000));

    /** A 10-digit number not used before in this run, e.g. "4151234567". */
    public static String freshPhone() {
        return String.format("415%07d", sNext.incrementAndGet() % 10000000);
    }

    /** Sends the phone ("+1..." form) to POST /user, so the server texts it a code; answers the call's answer. */
    public static JSONObject signUp(String phone) throws Exception {
        final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        KashApi.getApi().signUp(phone, new ApiResponseHandler(AlwaysActiveCaller.getInstance(), keep(answer)));
        AppTestBase.waitFor("the text message", () -> answer.get() != null);
        return answer.get();
    }

    /** Signs up a fresh phone and validates its texted code through KashApi. */
    public static StandInServer.User register(StandInServer server) throws Exception {
        String phone = "+1" + freshPhone();
        signUp(phone);
        final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        KashApi.getApi().validate(phone, server.lastSms(phone), new ApiResponseHandler(AlwaysActiveCaller.getInstance(), keep(answer)));
        AppTestBase.waitFor("the user id", () -> answer.get() != null);
        return server.user(answer.get().getString("user_id"));
    }

    private static InnerApiResponseHandler keep(final AtomicReference<JSONObject> answer) {
        return new InnerApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer.set(response);
            }
        };
    }
}
