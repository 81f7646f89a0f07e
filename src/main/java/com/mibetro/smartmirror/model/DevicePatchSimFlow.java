/*
 * Wraps a list of SIM records, bound from the JSON key "simDatas", together with a SIM type value.
 */
package com.mibetro.smartmirror.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class DevicePatchSimFlow {
    /**
     * The explicit name keeps the JSON key fixed even if the field is renamed.
     */
    @JSONField(name = "simDatas")
    private List<DBDevicePatchSimTrafficUsage> simDatas;
    /**
     * A primitive int, so it reads 0 rather than null when never set.
     */
    private int simType;

    public int getSimType() {
        return simType;
    }

    public void setSimType(int simType) {
        this.simType = simType;
    }

    public List<DBDevicePatchSimTrafficUsage> getSimDatas() {
        return simDatas;
    }

    public void setSimDatas(List<DBDevicePatchSimTrafficUsage> simDatas) {
        this.simDatas = simDatas;
    }
}
