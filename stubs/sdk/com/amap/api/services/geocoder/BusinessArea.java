/*
 * Stand-in for com.amap.api.services.geocoder.BusinessArea of the AMap search SDK, which is not
 * served: a business area. The stand-in's place book has none, so none is ever made.
 */
package com.amap.api.services.geocoder;

public class BusinessArea {
    private String name;

    private BusinessArea() {
    }

    public String getName() {
        return name;
    }
}
