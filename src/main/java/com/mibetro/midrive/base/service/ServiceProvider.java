package com.mibetro.midrive.base.service;

import android.content.Context;

/**
 * Hands out the shared clients: the cloud client and the device client (each device request goes
 * over the device's Wi-Fi), and the image displayer.
 */
public class ServiceProvider {
    private static ImageDisplayer imageDisplayer;

    public static HttpApi getService(Context context) {
        return HttpRequestClient.getInstance(context, false);
    }

    public static HttpApi getHttpApi(Context context) {
        return HttpRequestClient.getInstance(context, true);
    }

    public static ImageDisplayer getImageDisplayer(Context context) {
        if (imageDisplayer == null) {
            imageDisplayer = new VolleyImageDisplayer(getService(context));
        }
        return imageDisplayer;
    }
}
