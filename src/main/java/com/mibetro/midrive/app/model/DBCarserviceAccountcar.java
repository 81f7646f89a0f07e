/*
 * Plain data holder for one car of the account. Three constructors build an empty, an id-only or a
 * fully populated instance, and each field is read and written only through its getter and setter
 * pair, with no checks or conversions.
 */
package com.mibetro.midrive.app.model;

/**
 * A car of the account as the car service returns it. The id is the server id and keys the
 * local table.
 */
public class DBCarserviceAccountcar {

    /**
     * Boxed Long, so it stays null until set; the id-only constructor fills just this field and
     * leaves the other six null.
     */
    private Long id;
    private String carName;
    private String carType;
    private String carLicenseCode;
    /**
     * Shown divided by 1000 with " km" (VehicleDetailActivity).
     */
    private Long mile;
    /**
     * Purchase date in milliseconds since the epoch.
     */
    private Long shoppingTime;
    private String logoUrl;

    public DBCarserviceAccountcar() {
    }

    public DBCarserviceAccountcar(Long id) {
        this.id = id;
    }

    /**
     * Takes the fields in declaration order; mile and shoppingTime are both Long, so swapping
     * those two arguments still compiles.
     */
    public DBCarserviceAccountcar(Long id, String carName, String carType, String carLicenseCode, Long mile, Long shoppingTime, String logoUrl) {
        this.id = id;
        this.carName = carName;
        this.carType = carType;
        this.carLicenseCode = carLicenseCode;
        this.mile = mile;
        this.shoppingTime = shoppingTime;
        this.logoUrl = logoUrl;
    }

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

    /**
     * Returns the stored value unchanged, which is null when never set, so a caller must check
     * before unboxing to a long.
     */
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
