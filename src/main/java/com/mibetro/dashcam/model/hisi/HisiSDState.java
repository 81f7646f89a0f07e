/*
 * Keeps three card values as Strings behind plain accessors; nothing relates the used value to the
 * total, so any percentage must parse both and guard against null and a zero total.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiSDState {
    private String sdstate;
    private String sdtotal;
    private String sdused;

    public String getSdstate() {
        return sdstate;
    }

    public void setSdstate(String sdstate) {
        this.sdstate = sdstate;
    }

    public String getSdtotal() {
        return sdtotal;
    }

    public void setSdtotal(String sdtotal) {
        this.sdtotal = sdtotal;
    }

    public String getSdused() {
        return sdused;
    }

    public void setSdused(String sdused) {
        this.sdused = sdused;
    }
}
