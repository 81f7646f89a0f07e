/*
 * Stand-in for com.amap.api.services.poisearch.PoiSearch of the AMap search SDK, which is not
 * served. A keyword search over the stand-in's place book (StandinPlaces): places whose name or
 * street address contains the keyword, those in the query's city first; paged by the query. The
 * result reaches the listener on the main thread after searchPOIAsyn returns, with code 1000, or
 * 1901 (invalid parameter) for an empty keyword.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private String query;
        private String category;
        private String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /**
         * @param query    the keyword
         * @param category a POI type; the stand-in's places have none, so it is not used
         * @param city     the city searched first; empty or null for the whole country
         */
        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 1; 0 is taken as the first page too. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private Context context;
    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        final OnPoiSearchListener l = listener;
        final int code;
        final PoiResult result;
        if (q == null || q.query == null || q.query.trim().isEmpty()) {
            code = 1901;
            result = null;
        } else {
            List<StandinPlaces.Place> found = StandinPlaces.search(q.query, q.city, true);
            int size = q.pageSize > 0 ? q.pageSize : 20;
            int from = Math.max(q.pageNum, 1) - 1;
            from = from * size;
            ArrayList<PoiItem> items = new ArrayList<>();
            for (int i = from; i < found.size() && i < from + size; i++) {
                StandinPlaces.Place p = found.get(i);
                PoiItem item = new PoiItem("P" + i, new LatLonPoint(p.latitude, p.longitude), p.name, p.address());
                item.setAdName(p.district);
                items.add(item);
            }
            code = 1000;
            result = new PoiResult(items);
        }
        StandinPlaces.deliver(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onPoiSearched(result, code);
                }
            }
        });
    }
}
