package com.mibetro.midrive.app.map.callback;

public interface MarkerClickListener {
    /**
     * @param extraInfo the title of the clicked marker
     * @return true when the click is consumed
     */
    boolean onMarkerClick(String extraInfo);
}
