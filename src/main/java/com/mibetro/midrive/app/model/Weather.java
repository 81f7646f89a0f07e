/*
 * Holds one weather reading as four fields, filled through setters, with no logic of its own.
 */
package com.mibetro.midrive.app.model;

/**
 * Weather at the current position; createTime is set to the fetch time before caching.
 */
public class Weather {

    private Integer temperature;
    private String desc;
    /**
     * Boxed Integer, so it is null until set, and unboxing it before then throws.
     */
    private Integer pm25;
    /**
     * Boxed Long, so it stays null until the caller stamps it.
     */
    private Long createTime;

    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getPm25() {
        return pm25;
    }

    public void setPm25(Integer pm25) {
        this.pm25 = pm25;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
