/*
 * Stand-in for com.amap.api.services.route.RouteSearch of the AMap search SDK, which is not
 * served. A walking route is the straight line between its two points: one path of one step, its
 * distance the great-circle distance and its duration that distance at walking pace. Points more
 * than 100 km apart give code 3003 (too far to walk), a query without both points 1901 (invalid
 * parameter); otherwise 1000. The result reaches the listener on the main thread after
 * calculateWalkRouteAsyn returns.
 */
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    /** Walking pace in metres a second. */
    private static final double WALK_SPEED = 1.2;
    /** Longest walk the route service plans, in metres. */
    private static final double WALK_LIMIT = 100000;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private LatLonPoint from;
        private LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {
        private FromAndTo fromAndTo;
        private int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }
    }

    private Context context;
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
        this.context = context;
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        final OnRouteSearchListener l = listener;
        WalkRouteResult result = null;
        int code;
        if (query == null || query.fromAndTo == null || query.fromAndTo.from == null || query.fromAndTo.to == null) {
            code = 1901;
        } else {
            LatLonPoint from = query.fromAndTo.from;
            LatLonPoint to = query.fromAndTo.to;
            double distance = StandinPlaces.distance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
            if (distance > WALK_LIMIT) {
                code = 3003;
            } else {
                long duration = Math.round(distance / WALK_SPEED);
                List<LatLonPoint> line = Arrays.asList(from, to);
                List<WalkStep> steps = new ArrayList<>();
                steps.add(new WalkStep(line));
                List<WalkPath> paths = new ArrayList<>();
                paths.add(new WalkPath((float) distance, duration, steps));
                result = new WalkRouteResult(from, to, paths);
                code = 1000;
            }
        }
        final WalkRouteResult r = result;
        final int c = code;
        StandinPlaces.deliver(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onWalkRouteSearched(r, c);
                }
            }
        });
    }
}
