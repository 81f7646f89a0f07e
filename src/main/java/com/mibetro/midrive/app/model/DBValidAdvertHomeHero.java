/*
 * Holds one home-screen banner. The constructors set either the id alone or all five fields, and
 * the getters and setters copy values in and out with no checks.
 */
package com.mibetro.midrive.app.model;

/**
 * A banner of the home screen. The server field redirUrl is stored as linkUrl.
 */
public class DBValidAdvertHomeHero {

    /**
     * A numeric Long, while advertisementId is a String; the two are separate values, and neither
     * is derived from the other here.
     */
    private Long id;
    private String linkUrl;
    private String picUrl;
    private String title;
    private String advertisementId;

    public DBValidAdvertHomeHero() {
    }

    public DBValidAdvertHomeHero(Long id) {
        this.id = id;
    }

    /**
     * Takes linkUrl before picUrl; both are Strings, so swapping them compiles without error.
     */
    public DBValidAdvertHomeHero(Long id, String linkUrl, String picUrl, String title, String advertisementId) {
        this.id = id;
        this.linkUrl = linkUrl;
        this.picUrl = picUrl;
        this.title = title;
        this.advertisementId = advertisementId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAdvertisementId() {
        return advertisementId;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }
}
