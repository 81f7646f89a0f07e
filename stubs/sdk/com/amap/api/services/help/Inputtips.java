/*
 * Stand-in for com.amap.api.services.help.Inputtips of the AMap search SDK, which is not served.
 * Suggests up to 10 places of the stand-in's place book (StandinPlaces) whose name contains the
 * typed text, those in the query's city first. The tips reach the listener on the main thread after
 * requestInputtipsAsyn returns, with code 1000, or 1901 (invalid parameter) for empty text.
 */
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    private static final int MAX_TIPS = 10;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }

    private Context context;
    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final InputtipsListener l = listener;
        final List<Tip> tips = new ArrayList<>();
        final int code;
        if (query == null || query.getKeyword() == null || query.getKeyword().trim().isEmpty()) {
            code = 1901;
        } else {
            for (StandinPlaces.Place p : StandinPlaces.search(query.getKeyword(), query.getCity(), false)) {
                if (tips.size() >= MAX_TIPS) {
                    break;
                }
                tips.add(new Tip(p.name, p.city + p.district, p.address(), new LatLonPoint(p.latitude, p.longitude)));
            }
            code = 1000;
        }
        StandinPlaces.deliver(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onGetInputtips(tips, code);
                }
            }
        });
    }
}
