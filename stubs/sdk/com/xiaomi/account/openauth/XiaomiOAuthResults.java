/*
 * Stand-in for Xiaomi's OAuth SDK (com.xiaomi.account.openauth): the result of an
 * authorization (an access token or an OAuth code, or an error).
 */
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {

    private final String accessToken;
    private final String code;
    private final String error;

    XiaomiOAuthResults(String accessToken, String code, String error) {
        this.accessToken = accessToken;
        this.code = code;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCode() {
        return code;
    }
}
