/*
 * Caches the latest trip of each device as a row managed by DBLastTripDao; it holds the trip id,
 * its start and end times, distance and score.
 */
package com.mibetro.smartmirror.model;

/**
 * The latest trip of a device for its home card (getLastTripForHomepage); one row per device.
 */
public class DBLastTrip {

    /**
     * Not in the server reply: GetLastTripService sets it from the request.
     */
    private String deviceId;
    /**
     * Trip id as text; the one-argument constructor leaves it and the other fields null.
     */
    private String tripId;
    /**
     * The duration is end minus start in the same unit: 1 000 and 4 600 give 3 600; both are
     * boxed, so check for null before subtracting.
     */
    private Long startTimestamp;
    private Long endTimestamp;
    /**
     * In metres.
     */
    private Double tripDistance;
    /**
     * Boxed Double, null when the reply has no score; no range is enforced here.
     */
    private Double tripScore;

    public DBLastTrip() {
    }

    public DBLastTrip(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Arguments follow the field order; the two timestamps are both Long and distance and score
     * are both Double, so a swapped pair compiles.
     */
    public DBLastTrip(String deviceId, String tripId, Long startTimestamp, Long endTimestamp, Double tripDistance, Double tripScore) {
        this.deviceId = deviceId;
        this.tripId = tripId;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.tripDistance = tripDistance;
        this.tripScore = tripScore;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public Double getTripDistance() {
        return tripDistance;
    }

    /**
     * Metres to kilometres is a division by 1 000: 12 345.0 gives 12.345.
     */
    public void setTripDistance(Double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public Double getTripScore() {
        return tripScore;
    }

    public void setTripScore(Double tripScore) {
        this.tripScore = tripScore;
    }
}
