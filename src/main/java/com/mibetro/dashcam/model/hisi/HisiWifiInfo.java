/*
 * Holds six wireless link properties as Strings, each read and written through a plain accessor
 * pair with no validation or transformation.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiWifiInfo {
    private String enablewifi;
    private String wifissid;
    private String secretmode;
    private String whichkey;
    /**
     * Kept as a plain String like the others; the getter hands back exactly what the setter
     * stored.
     */
    private String wifikey;
    private String linkstatus;

    public String getEnablewifi() {
        return enablewifi;
    }

    public void setEnablewifi(String enablewifi) {
        this.enablewifi = enablewifi;
    }

    public String getWifissid() {
        return wifissid;
    }

    public void setWifissid(String wifissid) {
        this.wifissid = wifissid;
    }

    public String getSecretmode() {
        return secretmode;
    }

    public void setSecretmode(String secretmode) {
        this.secretmode = secretmode;
    }

    public String getWhichkey() {
        return whichkey;
    }

    public void setWhichkey(String whichkey) {
        this.whichkey = whichkey;
    }

    public String getWifikey() {
        return wifikey;
    }

    public void setWifikey(String wifikey) {
        this.wifikey = wifikey;
    }

    public String getLinkstatus() {
        // Null until setLinkstatus runs, so callers comparing it must use equals on a known
        // non-null value or check for null first.
        return linkstatus;
    }

    public void setLinkstatus(String linkstatus) {
        this.linkstatus = linkstatus;
    }
}
