/*
 * Stand-in for the Umeng share SDK's WeChat mini program link (Umeng share is not served).
 */
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {
    private final String url;
    private String path;
    private String userName;

    public UMMin(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
