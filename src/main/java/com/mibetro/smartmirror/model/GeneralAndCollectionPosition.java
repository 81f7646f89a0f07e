/*
 * Groups two lists of positions, bound from the JSON keys "collectionpositions" and
 * "generalpositions". Each list is null when its key is missing or when it was never set. A caller
 * iterating over them must check for that.
 */
package com.mibetro.smartmirror.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GeneralAndCollectionPosition {
    /**
     * The annotated names differ from the field names, so the JSON keys stay fixed whatever the
     * fields are called.
     */
    @JSONField(name = "collectionpositions")
    private List<DBCollectionposition> collectionpositionList;
    @JSONField(name = "generalpositions")
    private List<DBGeneralposition> generalpositionList;

    public List<DBCollectionposition> getCollectionpositionList() {
        return collectionpositionList;
    }

    public void setCollectionpositionList(List<DBCollectionposition> collectionpositionList) {
        this.collectionpositionList = collectionpositionList;
    }

    public List<DBGeneralposition> getGeneralpositionList() {
        return generalpositionList;
    }

    public void setGeneralpositionList(List<DBGeneralposition> generalpositionList) {
        this.generalpositionList = generalpositionList;
    }
}
