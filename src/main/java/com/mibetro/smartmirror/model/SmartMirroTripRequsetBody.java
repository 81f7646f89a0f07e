/*
 * Carries the ids of the trips to delete as one list.
 */
package com.mibetro.smartmirror.model;

import java.util.List;

/**
 * The trips to delete (logicallyDeleted).
 */
public class SmartMirroTripRequsetBody {
    /**
     * String ids, matching the id type of SmartMirroTrip.
     */
    private List<String> idList;

    public List<String> getIdList() {
        return idList;
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
    }
}
