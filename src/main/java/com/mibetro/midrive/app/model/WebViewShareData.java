package com.mibetro.midrive.app.model;

/**
 * Share request from a web page. type 0 shares the link url with thumbUrl as its thumbnail; any
 * other type shares a capture of the page. descruption is the key the page sends.
 */
public class WebViewShareData {

    private int type;
    private String url;
    private String thumbUrl;
    private String title;
    private String descruption;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescruption() {
        return descruption;
    }

    public void setDescruption(String descruption) {
        this.descruption = descruption;
    }
}
