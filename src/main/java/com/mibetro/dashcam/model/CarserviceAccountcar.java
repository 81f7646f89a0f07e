/*
 * Plain mutable holder for one account car, with a getter and a setter per field and no checks or
 * logic. Every field is a String or a boxed Long with no initial value, so any field that is never
 * set reads back as null.
 */
package com.mibetro.dashcam.model;

/**
 * The account car a device is bound to ("accountcar" of the device detail); handed to the app as
 * JSON through BaseApplication.onMessageReceived.
 */
public class CarserviceAccountcar {
    /**
     * Boxed, so unboxing getId() into a long throws NullPointerException while the id is unset;
     * the same holds for mile and shoppingTime.
     */
    private Long id;
    private String carName;
    private String carType;
    private String carLicenseCode;
    private Long mile;
    private Long shoppingTime;
    private String logoUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCarLicenseCode() {
        return carLicenseCode;
    }

    public void setCarLicenseCode(String carLicenseCode) {
        this.carLicenseCode = carLicenseCode;
    }

    public Long getMile() {
        return mile;
    }

    public void setMile(Long mile) {
        this.mile = mile;
    }

    public Long getShoppingTime() {
        return shoppingTime;
    }

    public void setShoppingTime(Long shoppingTime) {
        this.shoppingTime = shoppingTime;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
