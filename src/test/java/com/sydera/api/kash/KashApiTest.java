/*
 * Registers a user, then asks for that user's data twice: once signed with its secret and once
 * with that secret plus one extra character. The first must succeed with a body holding
 * kash_balance, and the second must be refused with status 401 and the server's reason.
 */
package com.sydera.api.kash;

import com.sydera.kash_android.AppTestBase;
import com.sydera.kash_android.TestUsers;
import com.sydera.standin.StandInServer;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Signed calls: the server takes a request signed with the user's secret and refuses one signed
 * with another.
 */
public class KashApiTest extends AppTestBase {

    private String getUser(String userId, String secret) throws Exception {
        final AtomicReference<String> answer = new AtomicReference<String>();
        KashApi.getApi().getUser(userId, secret, new ApiResponseHandler(AlwaysActiveCaller.getInstance(), new InnerApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                answer.set("ok " + response.has("kash_balance"));
            }

            @Override
            public void onFailure(Throwable e, JSONObject response) {
                // The cast expects the failure to carry an HttpResponseException, whose status
                // code is reported before the reason.
                answer.set(((HttpResponseException) e).getStatusCode() + " " + KashApi.getApi().getErrorReason(response, "no reason"));
            }
        }));
        waitFor("the answer", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void requestSignedWithWrongSecretIsRefused() throws Exception {
        StandInServer.User user = TestUsers.registered();
        // "ok true" means a 2xx object answer that holds kash_balance.
        assertEquals("ok true", getUser(user.id, user.secret));
        assertEquals("401 Unauthorized access", getUser(user.id, user.secret + "x"));
    }
}
