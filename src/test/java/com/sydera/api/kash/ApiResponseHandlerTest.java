/*
 * Runs a local HTTP server and sends KashApi.signUp through an ApiResponseHandler, checking which
 * inner method each answer reaches. The server thread reads mStatus and mBody when a request
 * arrives, so both must be set before the call is sent. The inner handler turns each callback into
 * a string in mCalls, and the tests compare those strings.
 */
package com.sydera.api.kash;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of answer reaches the right inner method, and none reaches an inactive caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseHandlerTest {
    private HttpServer mServer;
    private int mStatus;
    private String mBody;
    private final List<String> mCalls = new ArrayList<String>();

    private final InnerApiResponseHandler mInner = new InnerApiResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            mCalls.add("object " + response);
        }

        @Override
        public void onSuccess(JSONArray response) {
            mCalls.add("array " + response);
        }

        @Override
        public void onFailure(Throwable e) {
            mCalls.add("failure");
        }

        @Override
        public void onFailure(Throwable e, String content) {
            mCalls.add("text " + content);
        }

        @Override
        public void onFailure(Throwable e, JSONObject response) {
            mCalls.add("failure object " + response);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mBody.getBytes("UTF-8");
            // A length of -1 tells the server to send no body at all, which is how the empty-body
            // case reaches the handler.
            exchange.sendResponseHeaders(mStatus, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        // The port is known only after binding, so it is read back from the server.
        System.setProperty("kash.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /**
     * Returns the first recorded call, or "nothing" if none arrives within ten seconds, so a
     * missing callback fails the assert with a readable value.
     */
    private String answer(int status, String body, ICaller caller) throws Exception {
        mStatus = status;
        mBody = body;
        mCalls.clear();
        KashApi.getApi().signUp("5145550000", new ApiResponseHandler(caller, mInner));
        long end = System.currentTimeMillis() + 10000;
        while (mCalls.isEmpty() && System.currentTimeMillis() < end) {
            // Callbacks are posted to the main Looper, so it has to be idled for them to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return mCalls.isEmpty() ? "nothing" : mCalls.get(0);
    }

    @Test
    public void eachKindOfAnswerReachesItsMethod() throws Exception {
        ICaller active = AlwaysActiveCaller.getInstance();
        assertEquals("object {\"user\":1}", answer(200, "{\"user\":1}", active));
        assertEquals("array [1,2]", answer(200, "[1,2]", active));
        assertEquals("failure object {\"error\":\"Unauthorized access\"}", answer(401, "{\"error\":\"Unauthorized access\"}", active));
        // An empty 500 is sent with no body and arrives as a null object.
        assertEquals("failure object null", answer(500, "", active));
        // Non-JSON text goes to the String failure.
        assertEquals("text Bad gateway", answer(502, "Bad gateway", active));
        // A JSON array on a failure is neither an object nor text, so it reaches the bare failure
        // method.
        assertEquals("failure", answer(400, "[\"no\"]", active));
    }

    @Test
    public void nothingReachesAnInactiveCaller() throws Exception {
        ICaller inactive = new ICaller() {
            @Override
            public boolean active() {
                return false;
            }
        };
        mStatus = 200;
        mBody = "{\"user\":1}";
        mCalls.clear();
        // The inactive request is sent first, and the wait ends when the active one's answer
        // appears.
        KashApi.getApi().signUp("5145550000", new ApiResponseHandler(inactive, mInner));
        KashApi.getApi().signUp("5145550000", new ApiResponseHandler(AlwaysActiveCaller.getInstance(), mInner));
        long end = System.currentTimeMillis() + 10000;
        while (mCalls.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The extra wait and idle give a late answer to the inactive request time to be delivered,
        // so the list must hold only the active caller's entry.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[object {\"user\":1}]", mCalls.toString());
    }
}
