/*
 * Holds one bound car as three nullable fields with getters and setters.
 */
package com.mibetro.smartmirror.model;

/**
 * The account car a device is bound to, as getBindDeviceDetail returns it.
 */
public class CarserviceAccountcar {
    /**
     * Boxed Long, so a reply without an id leaves it null.
     */
    private Long id;
    private String carName;
    private String carLicenseCode;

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

    public String getCarLicenseCode() {
        return carLicenseCode;
    }

    public void setCarLicenseCode(String carLicenseCode) {
        this.carLicenseCode = carLicenseCode;
    }
}
