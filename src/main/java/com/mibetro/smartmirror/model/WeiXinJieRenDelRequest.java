/*
 * Carries the ids of the pick-up records to delete as one list.
 */
package com.mibetro.smartmirror.model;

import java.util.List;

/**
 * The pick-up records to delete (deleteWechattakemenByIdList).
 */
public class WeiXinJieRenDelRequest {
    /**
     * Long ids, unlike the String ids of SmartMirroTripRequsetBody.
     */
    private List<Long> idList;

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
