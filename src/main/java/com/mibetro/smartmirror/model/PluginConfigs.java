/*
 * Holds configuration values as public fields: a set of host strings, a main ParamList of page and
 * link strings, six more ParamList fields, and a minimum version string. Fields are read and
 * written directly. Only getH5MobileData wraps access, and it reads from the main ParamList alone.
 */
package com.mibetro.smartmirror.model;

import android.content.Context;

public class PluginConfigs {
    public Interfaces interfaces;
    public ParamList paramList;
    /**
     * These six fields share the ParamList type with paramList, and nothing in this class chooses
     * between them.
     */
    public ParamList _70maiParamList;
    public ParamList _70mai2ParamList;
    public ParamList _70mai3ParamList;
    public ParamList _70mai4ParamList;
    public ParamList _70mai5ParamList;
    public ParamList _70mai6ParamList;
    public String minVersion;

    /**
     * The context argument is not used. paramList must already be set, because a null paramList
     * makes this call throw a NullPointerException.
     */
    public String getH5MobileData(Context context) {
        return paramList.h5MobileData;
    }


    /**
     * Every entry is a plain string with no default, so an entry missing from the source stays
     * null.
     */
    public static class ParamList{
        public String wifiPWDHelpPage;
        public String wifiHelpPage;
        public String wifiOpenHelpPage;
        public String deviceHelpPage;
        public String weixinMinAppJieren;
        public String wechatPickupUrl;
        public String h5MobileData;
        public String h5MobileDataNonActive;
        public String h5MobileDataNoSim;
        public String h5MobileDataNonOfficial;
        public String h5SimRealnameAuth;
        public String h5MobileAuthNonActive;
        public String h5MobileAuthNonOffical;
        public String h5Trip;
        public String h5TripList;


    }

/**
 * Three host strings with no fallback logic here. Choosing between the main host and the backup
 * host happens elsewhere.
 */
public static class Interfaces{
    public String host;
    public String resourceHost;
    public String backupHost;

}

}
