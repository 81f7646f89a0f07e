package com.mibetro.midrive.app.model;

/**
 * An advert loaded by id for a home stream card; logo is the image shown.
 */
public class Advertisement {

    private String advertisementId;
    private String logo;

    public String getAdvertisementId() {
        return advertisementId;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
