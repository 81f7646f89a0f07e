/*
 * Fetches the preview status with one GET and scans the reply line by line for the mode and record
 * keys. A CarDVRecordStatus is returned only when a mode line was seen.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.CarDVRecordStatus;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Reads the camera's mode and record status ("Camera.Preview.MJPEG.status.mode=..." and
 * "...status.record=..."). A reply without a mode gives null.
 */
public class RecordStatusFetcher extends BaseRequest<CarDVRecordStatus> {
    /**
     * These keys include the '=', so substring at their length yields the value alone.
     */
    private static final String MODE = "Camera.Preview.MJPEG.status.mode=";
    private static final String RECORD = "Camera.Preview.MJPEG.status.record=";

    public RecordStatusFetcher(Context context, ResultCallback<CarDVRecordStatus> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.recordStatusUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public CarDVRecordStatus parseResponse(String response) {
        // A non-OK reply is rejected before any line is read.
        if (!response.startsWith("0\nOK\n")) {
            return null;
        }
        CarDVRecordStatus status = new CarDVRecordStatus();
        // Lines matching neither key are ignored. If a key appears more than once, the later line
        // overwrites the earlier value.
        for (String line : response.split("\n")) {
            if (line.startsWith(MODE)) {
                status.setMode(line.substring(MODE.length()).trim());
            } else if (line.startsWith(RECORD)) {
                status.setStatus(line.substring(RECORD.length()).trim());
            }
        }
        // A record line alone is not enough: without a mode line the result is null, even if the
        // record value was set.
        return status.getMode() == null ? null : status;
    }
}
