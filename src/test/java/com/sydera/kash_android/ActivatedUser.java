package com.sydera.kash_android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.sydera.api.kash.AlwaysActiveCaller;
import com.sydera.api.kash.ApiResponseHandler;
import com.sydera.api.kash.InnerApiResponseHandler;
import com.sydera.api.kash.KashApi;
import com.sydera.kash_android.model.BankAccount;
import com.sydera.kash_android.system.Settings;
import com.sydera.kash_android.system.SettingsWrapper;
import com.sydera.kash_android.system.UserWatcherService;
import com.sydera.standin.StandInServer;

import java.util.Random;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a new user signed up at the stand-in server through KashApi, as the activation
 * screens do, saved in the settings as activated with PIN 1234 and one linked bank account; and
 * a UserWatcherService for CardActivity to bind.
 */
public final class ActivatedUser {
    public static final String PIN = "1234";

    private ActivatedUser() { }

    public static StandInServer.User create(boolean bankVerified) throws Exception {
        final String phone = "+1415" + (1000000 + new Random().nextInt(9000000));
        final JSONObject[] answer = new JSONObject[1];
        InnerApiResponseHandler keep = new InnerApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }
        };
        KashApi.getApi().signUp(phone, new ApiResponseHandler(AlwaysActiveCaller.getInstance(), keep));
        AppTestBase.waitFor("the text message", () -> answer[0] != null && answer[0].has("phone"));
        KashApi.getApi().validate(phone, AppTestBase.server.lastSms(phone), new ApiResponseHandler(AlwaysActiveCaller.getInstance(), keep));
        AppTestBase.waitFor("user id and key", () -> answer[0] != null && answer[0].has("key"));

        Settings settings = AppTestBase.settings();
        settings.setUserId(answer[0].getString("user_id"));
        settings.setSharedSecret(answer[0].getString("key"));
        settings.setPassword(PIN);
        settings.setKashState(Settings.KashState.Activated);

        KashApi.getApi().addBankAccount(settings.getUserId(), settings.getSharedSecret(), "121000358", "000123456789",
                bankVerified, new ApiResponseHandler(AlwaysActiveCaller.getInstance(), keep));
        AppTestBase.waitFor("the linked account", () -> answer[0].has("account"));
        JSONObject account = answer[0].getJSONObject("account");
        SettingsWrapper.updateBankAccount(account.getString("id"), account.getString("name"),
                bankVerified ? BankAccount.State.Verified : BankAccount.State.Unverified);

        // Robolectric binds services without creating them: hand CardActivity the real service's binder.
        Application app = RuntimeEnvironment.getApplication();
        UserWatcherService service = Robolectric.buildService(UserWatcherService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UserWatcherService.class),
                service.onBind(new Intent(app, UserWatcherService.class)));
        return AppTestBase.server.user(settings.getUserId());
    }
}
