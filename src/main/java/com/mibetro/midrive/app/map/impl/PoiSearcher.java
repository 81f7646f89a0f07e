/*
 * Implements keyword search over AMap services: searchInputTips asks for input suggestions and
 * searchPoi for full POI results, both restricted to the city from the location fix. The
 * constructor starts location and releases the cityReady latch when a city arrives.
 * searchInputTips waits on that latch briefly, while searchPoi uses whatever city is already
 * stored. Both methods map at most 20 results into PoiEntity objects, drop entries without
 * coordinates and deliver the list or the error code to the SearchCallback asynchronously.
 */
package com.mibetro.midrive.app.map.impl;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.mibetro.midrive.app.map.PoiSearchApi;
import com.mibetro.midrive.app.map.callback.LocationCallback;
import com.mibetro.midrive.app.map.callback.SearchCallback;
import com.mibetro.midrive.app.map.model.LocationInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PoiSearcher implements PoiSearchApi {

    /**
     * Released on the first location callback. Later callbacks call countDown on a zero count,
     * which has no effect, but still update city.
     */
    private CountDownLatch cityReady = new CountDownLatch(1);
    /**
     * Null until the first location fix arrives.
     */
    private String city;
    private Context context;
    private LocationService locationService;

    public PoiSearcher(Context context) {
        this.context = context;
        // 定位完成后记录当前城市，作为检索区域
        locationService = LocationService.getInstance(context);
        locationService.start(new LocationCallback() {
            @Override
            public void onLocation(LocationInfo locationInfo) {
                PoiSearcher.this.city = locationInfo.getCity();
                cityReady.countDown();
            }
        }, true);
    }

    @Override
    public void searchInputTips(final String keyword, final SearchCallback callback) {
        try {
            // Waits at most 100 ms and ignores whether the city arrived, so after a timeout the
            // query runs with the city still null. An interrupt is printed and the search
            // continues.
            cityReady.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An empty or null keyword returns without invoking the callback.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        InputtipsQuery inputQuery = new InputtipsQuery(keyword, city);
        Inputtips inputTips = new Inputtips(context, inputQuery);
        inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {

            @Override
            public void onGetInputtips(List<Tip> tipList, int rCode) {
                List<PoiEntity> searchList = new ArrayList<PoiEntity>();
                if (rCode == 1000) {// 正确返回
                    if (tipList != null && tipList.size() > 0) {
                        // Caps the list at 20 tips: 35 tips give at most 20 entities, and 7 give
                        // at most 7.
                        int min = tipList.size() >= 20 ? 20 : tipList.size();
                        for (int i = 0; i < min; i++) {
                            PoiEntity entity = new PoiEntity();
                            entity.setName(tipList.get(i).getName());
                            // The address is the district alone, the address alone, or both joined
                            // by one space; it is empty when both are missing.
                            StringBuilder sb = new StringBuilder();
                            if (!TextUtils.isEmpty(tipList.get(i).getDistrict())) {
                                sb.append(tipList.get(i).getDistrict());
                                if (!TextUtils.isEmpty(tipList.get(i).getAddress())) {
                                    sb.append(" ").append(tipList.get(i).getAddress());
                                }
                            } else if (!TextUtils.isEmpty(tipList.get(i).getAddress())) {
                                sb.append(tipList.get(i).getAddress());
                            }
                            entity.setAddress(sb.toString());
                            LatLonPoint point = tipList.get(i).getPoint();
                            // Tips without a point are dropped, so the list can be shorter than
                            // min, or even empty.
                            if (point != null) {
                                double lat = point.getLatitude();
                                double lon = point.getLongitude();
                                entity.setLatitude(lat);
                                entity.setLongitude(lon);
                                searchList.add(entity);
                            }
                        }
                    }
                    // A success with no usable tips still reports an empty list through onPoiResult.
                    if (callback != null) {
                        callback.onPoiResult(keyword, searchList);
                    }
                } else if (callback != null) {
                    callback.onPoiError(keyword, rCode);
                }
            }
        });
        inputTips.requestInputtipsAsyn();
    }

    @Override
    public void searchPoi(final String keyword, final SearchCallback callback) {
        // Unlike searchInputTips, this method neither waits on cityReady nor checks the keyword,
        // so the city may still be null here.
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查询页码
        PoiSearch poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                List<PoiEntity> searchList = new ArrayList<PoiEntity>();
                if (rCode == 1000) {// 正确返回
                    if (poiResult != null && poiResult.getPois() != null && poiResult.getPois().size() > 0) {
                        List<PoiItem> poiItems = poiResult.getPois();
                        int min = poiItems.size() >= 20 ? 20 : poiItems.size();
                        for (int i = 0; i < min; i++) {
                            PoiEntity entity = new PoiEntity();
                            entity.setName(poiItems.get(i).getTitle());
                            StringBuilder sb = new StringBuilder();
                            // AdName and snippet are concatenated with no separator between them.
                            if (!TextUtils.isEmpty(poiItems.get(i).getAdName())) {
                                sb.append(poiItems.get(i).getAdName());
                            }
                            if (!TextUtils.isEmpty(poiItems.get(i).getSnippet())) {
                                sb.append(poiItems.get(i).getSnippet());
                            }
                            entity.setAddress(sb.toString());

                            LatLonPoint latLonPoint = poiItems.get(i).getLatLonPoint();
                            // POIs without coordinates are skipped, so fewer than min entities may
                            // be returned.
                            if (latLonPoint != null) {
                                double lat = latLonPoint.getLatitude();
                                double lon = latLonPoint.getLongitude();
                                entity.setLatitude(lat);
                                entity.setLongitude(lon);
                                searchList.add(entity);
                            }
                        }
                    }
                } else {
                    // Error codes return early, so onPoiResult is not called as well; a success
                    // with no POIs still reports an empty list.
                    if (callback != null) {
                        callback.onPoiError(keyword, rCode);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onPoiResult(keyword, searchList);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int rCode) {

            }
        });

        poiSearch.searchPOIAsyn();
    }
}
