/*
 * Holds a trip query result: a count, a mile figure, and the trips themselves, bound from the JSON
 * key "list". The count and mile figure are stored separately from the list, so none of them is
 * recalculated from the entries.
 */
package com.mibetro.smartmirror.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SmartMirroTripResponse {
    /**
     * Nothing ties count to the list size. The two can differ, for example when the list holds
     * only one page of results.
     */
    private int count;
    private long mile;
    @JSONField(name = "list")
    private List<SmartMirroTrip> list;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getMile() {
        return mile;
    }

    public void setMile(long mile) {
        this.mile = mile;
    }

    public List<SmartMirroTrip> getList() {
        return list;
    }

    public void setList(List<SmartMirroTrip> list) {
        this.list = list;
    }

    /**
     * Prints the list through its own toString, so the output is only as detailed as the trip
     * entries' toString.
     */
    @Override
    public String toString() {
        return "SmartMirroTripResponse{" +
                "count=" + count +
                ", mile=" + mile +
                ", list=" + list +
                '}';
    }
}
