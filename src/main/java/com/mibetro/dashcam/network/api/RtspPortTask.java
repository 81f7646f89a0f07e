/*
 * Asks the camera for its RTSP preview port. queryRtspAddress sends a GET to the address from
 * ApiUrls.rtspQueryUrl, and parseResponse turns the text reply into an Integer through
 * parseRtspPort.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class RtspPortTask extends BaseRequest {

    public RtspPortTask(Context context, ResultCallback<Integer> callback) {
        super(context, callback);
    }

    /**
     * A null URL is not skipped; it is sent as an empty string.
     */
    public void queryRtspAddress() {
        URL url = ApiUrls.rtspQueryUrl(context);
        String strurl = "";
        if (url != null) {
            strurl = url.toString();
        }
        getService().get(strurl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String response) {
        return parseRtspPort(response);
    }

    /**
     * Reads the value after "Camera.Preview.RTSP.av=" from a response starting with "0\nOK\n".
     *
     * @param response
     * @return the value, or null if the response is empty or not OK
     */
    public Integer parseRtspPort(String response) {
        if (!TextUtils.isEmpty(response) && response.startsWith("0\nOK\n")) {
            String key = "Camera.Preview.RTSP.av=";
            if (!response.contains(key)) {
                return null;
            }
            // Example: "0\nOK\nCamera.Preview.RTSP.av=8554\n" splits on the key into "0\nOK\n" and
            // "8554\n". On Android the line separator is \n, so the second split leaves "8554",
            // giving 8554. A non-numeric value returns null.
            String val = response.split(key)[1];
            val = val.split(System.getProperty("line.separator"))[0];
            try {
                return Integer.valueOf(val);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
