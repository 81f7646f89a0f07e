package com.mibetro.midrive.app.map.callback;

import com.mibetro.midrive.app.map.model.PoiEntity;

import java.util.List;

/**
 * Results of a PoiSearchApi search, with the keyword they were searched for.
 */
public interface SearchCallback {
    void onPoiResult(String keyword, List<PoiEntity> pois);

    void onPoiError(String keyword, int errorCode);
}
