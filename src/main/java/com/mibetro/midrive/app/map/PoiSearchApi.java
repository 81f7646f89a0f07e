package com.mibetro.midrive.app.map;

import com.mibetro.midrive.app.map.callback.SearchCallback;

/**
 * Both searches report results through the callback, not a return value.
 */
public interface PoiSearchApi {
    void searchTips(String city, SearchCallback searchCallback);
    void searchPois(String city, SearchCallback searchCallback);
}
