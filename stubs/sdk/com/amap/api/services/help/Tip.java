/*
 * Stand-in for com.amap.api.services.help.Tip of the AMap search SDK, which is not served: one
 * suggestion of Inputtips.
 */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private String name;
    private String district;
    private String address;
    private LatLonPoint point;

    Tip(String name, String district, String address, LatLonPoint point) {
        this.name = name;
        this.district = district;
        this.address = address;
        this.point = point;
    }

    public String getName() {
        return name;
    }

    /** City and district, e.g. "ShanghaiHuangpu District". */
    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
