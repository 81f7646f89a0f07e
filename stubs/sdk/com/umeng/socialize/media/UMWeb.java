/*
 * Stand-in for the Umeng share SDK's web link (Umeng share is not served).
 */
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {
    private final String url;

    public UMWeb(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }
}
