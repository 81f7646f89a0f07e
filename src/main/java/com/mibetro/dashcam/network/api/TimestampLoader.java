/*
 * Fetches the camera clock with one GET and splits the Camera.Timestamp value into six string
 * fields of a CarDVTimestamp. A reply without the OK header, without the key, or without exactly
 * six fields gives null.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Reads the camera's clock: "Camera.Timestamp=yyyy$MM$dd$HH$mm$ss". A reply without it gives
 * null.
 */
public class TimestampLoader extends BaseRequest<CarDVTimestamp> {
    private static final String KEY = "Camera.Timestamp=";

    public TimestampLoader(Context context, ResultCallback<CarDVTimestamp> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.timestampUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public CarDVTimestamp parseResponse(String response) {
        int start = response.indexOf(KEY);
        // Both checks must pass: the OK header at the start and the key somewhere in the reply.
        if (!response.startsWith("0\nOK\n") || start < 0) {
            return null;
        }
        // Only the rest of the key's own line is taken. "$" is escaped because split takes a
        // regex. Trailing empty fields are dropped by split, so "a$b$c$d$e$" gives five parts and
        // is rejected below.
        String[] parts = response.substring(start + KEY.length()).split("\n")[0].trim().split("\\$");
        if (parts.length != 6) {
            return null;
        }
        // The fields are stored as text exactly as sent, with no range or number check.
        CarDVTimestamp timestamp = new CarDVTimestamp();
        timestamp.setYear(parts[0]);
        timestamp.setMonth(parts[1]);
        timestamp.setDay(parts[2]);
        timestamp.setHour(parts[3]);
        timestamp.setMinute(parts[4]);
        timestamp.setSecond(parts[5]);
        return timestamp;
    }
}
