/*
 * Stand-in for Xiaomi's OAuth SDK (com.xiaomi.account.openauth), which is not served.
 * No Xiaomi page is shown: startGetAccessToken completes with the access token given by the
 * system property "standin.xiaomi.token", and startGetOAuthCode with the code given by
 * "standin.xiaomi.code"; when the property is absent the user is taken to have cancelled.
 */
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;

public class XiaomiOAuthorize {

    public static final String PROP_ACCESS_TOKEN = "standin.xiaomi.token";
    public static final String PROP_OAUTH_CODE = "standin.xiaomi.code";

    private long appId;
    private String redirectUrl;
    private int[] scope;

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        this.scope = scope;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        return new Answer(System.getProperty(PROP_ACCESS_TOKEN), null);
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(Activity activity) {
        return new Answer(null, System.getProperty(PROP_OAUTH_CODE));
    }

    private static class Answer implements XiaomiOAuthFuture<XiaomiOAuthResults> {
        private final String accessToken;
        private final String code;

        Answer(String accessToken, String code) {
            this.accessToken = accessToken;
            this.code = code;
        }

        @Override
        public XiaomiOAuthResults getResult() throws OperationCanceledException {
            if (accessToken == null && code == null) {
                throw new OperationCanceledException("authorization cancelled");
            }
            return new XiaomiOAuthResults(accessToken, code, null);
        }
    }
}
