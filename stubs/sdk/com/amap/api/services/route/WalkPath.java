/*
 * Stand-in for com.amap.api.services.route.WalkPath of the AMap search SDK, which is not served:
 * one walking path, distance in metres and duration in seconds.
 */
package com.amap.api.services.route;

import java.util.List;

public class WalkPath {
    private float distance;
    private long duration;
    private List<WalkStep> steps;

    WalkPath(float distance, long duration, List<WalkStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public List<WalkStep> getSteps() {
        return steps;
    }
}
