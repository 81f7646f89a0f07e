/*
 * Holds one trip summary of a device as nullable fields with getters and setters.
 */
package com.mibetro.smartmirror.model;

/**
 * One trip in a device's trip list (getDeviceTripBirefList).
 */
public class SmartMirroTrip {
    private String id;
    /**
     * Boxed Long timestamps; the duration is endTs minus startTs, after checking both for null.
     */
    private Long startTs;
    private Long endTs;
    /**
     * Boxed Double, so a missing distance reads as null.
     */
    private Double distance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getStartTs() {
        return startTs;
    }

    public void setStartTs(Long startTs) {
        this.startTs = startTs;
    }

    public Long getEndTs() {
        return endTs;
    }

    public void setEndTs(Long endTs) {
        this.endTs = endTs;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
