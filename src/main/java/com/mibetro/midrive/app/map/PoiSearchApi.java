/*
 * A place search whose results arrive through a SearchCallback, either as input tips or as points
 * of interest.
 */
package com.mibetro.midrive.app.map;

import com.mibetro.midrive.app.map.callback.SearchCallback;

public interface PoiSearchApi {
    void searchInputTips(String city, SearchCallback searchCallback);
    void searchPoi(String city, SearchCallback searchCallback);
}
