/*
 * Stand-in for com.amap.api.maps.UiSettings of the AMap map SDK, which is not served: it keeps the
 * settings; the map stand-in shows neither logo nor controls.
 */
package com.amap.api.maps;

public final class UiSettings {
    private int logoPosition;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setLogoPosition(int logoPosition) {
        this.logoPosition = logoPosition;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
