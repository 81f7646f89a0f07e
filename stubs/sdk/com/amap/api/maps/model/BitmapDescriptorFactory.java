/*
 * Stand-in for com.amap.api.maps.model.BitmapDescriptorFactory of the AMap map SDK, which is not
 * served. fromView measures and lays out the view, as the SDK does before it draws it into a
 * bitmap, but draws nothing.
 */
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0, 0);
    }

    public static BitmapDescriptor fromView(View view) {
        if (view == null) {
            return null;
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return new BitmapDescriptor(0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
