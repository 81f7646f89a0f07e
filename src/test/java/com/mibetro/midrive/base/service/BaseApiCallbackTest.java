/*
 * Sends a getTs request through BaseApiCallback's HTTP client to a CloudServer and checks three
 * outcomes: a token the server issued gives a numeric result, an unknown token gives
 * CODE_TOKEN_INVALID and one onAppExit call, and an unreachable host gives code -5. LoggedInApp
 * supplies the token that TokenRequestBody puts into the request and counts exits, while Outcome
 * records what the callback receives.
 */
package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudServer;

/**
 * Signed requests through the base HTTP client against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApiCallbackTest.LoggedInApp.class)
public class BaseApiCallbackTest {
    /** The application with a user token, recording logouts. */
    public static class LoggedInApp extends BaseApplication {
        /**
         * Null until getTs sets it.
         */
        UserToken token;
        /**
         * Incremented by each onAppExit call; the invalid-token test expects exactly 1.
         */
        int exits;

        @Override
        public UserToken getUserToken() {
            return token;
        }

        @Override
        public void onAppExit() {
            exits++;
        }
    }

    /** What a ResultCallback received: the result, or the error code. */
    static class Outcome implements ResultCallback<Object> {
        Object result;
        Integer code;

        @Override
        public void onSuccess(Object o) {
            result = o;
        }

        @Override
        public void onError(int c, String error) {
            // Only the code is kept; the error text is dropped.
            code = c;
        }

        Outcome await() throws InterruptedException {
            // Polls until the callback has delivered either a result or an error code.
            com.mibetro.midrive.app.StandInSession.await(() -> result != null || code != null);
            return this;
        }
    }

    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // 0 is passed rather than a fixed port, and the tests reach the server through
        // cloud.url().
        cloud = CloudServer.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private Outcome getTs(String host, String token) throws InterruptedException {
        LoggedInApp app = (LoggedInApp) RuntimeEnvironment.getApplication();
        // A null token leaves app.token as it is, so the unreachable-host test assigns no token.
        if (token != null) {
            app.token = new UserToken();
            app.token.token = token;
        }
        Outcome outcome = new Outcome();
        // An anonymous subclass with no overrides, used as the HTTP callback that forwards to
        // outcome.
        BaseApiCallback request = new BaseApiCallback(app, outcome) {
        };
        // The body is built from app, so the token has to be set before this line.
        request.getHttpClient().postJson(host + "/baseServiceApi/V2/getTs",
                new TokenRequestBody(app).toString(), request);
        return outcome.await();
    }

    @Test
    public void signedRequestWithIssuedTokenSucceeds() throws Exception {
        long before = System.currentTimeMillis();
        // issueToken registers a token for an empty account, so the server accepts the signed
        // request.
        Outcome outcome = getTs(cloud.url(), cloud.issueToken(new JSONObject()));
        // The result is expected to be a server time no earlier than the moment just before the
        // call.
        assertTrue("result " + outcome.result + " code " + outcome.code,
                ((Number) outcome.result).longValue() >= before);
    }

    @Test
    public void unknownTokenIsRefusedAndLogsOut() throws Exception {
        Outcome outcome = getTs(cloud.url(), "forged-token");
        assertEquals(Integer.valueOf(BaseApiCallback.CODE_TOKEN_INVALID), outcome.code);
        assertEquals(1, ((LoggedInApp) RuntimeEnvironment.getApplication()).exits);
    }

    @Test
    public void unreachableHostGivesNetworkCode() throws Exception {
        // Nothing is expected to listen on port 1 of the local host, so the client reports its
        // network code.
        Outcome outcome = getTs("http://127.0.0.1:1", null);
        assertEquals(Integer.valueOf(-5), outcome.code);
    }
}
