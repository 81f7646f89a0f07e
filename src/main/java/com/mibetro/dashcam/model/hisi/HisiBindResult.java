package com.mibetro.dashcam.model.hisi;

/**
 * Reply of the bind command: the session token and the timestamp the confirmation poll sends.
 */
public class HisiBindResult {
    private String token;
    private String timestamp;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
