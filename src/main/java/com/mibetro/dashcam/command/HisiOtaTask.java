/*
 * Sends upgrade GET requests and parses each JSON reply into a HisiOtaStatus. ApiUrls2 builds each
 * URL from a download URL, an md5, a camera md5, and either a progress value or a file size.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiOtaStatus;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.android.volley.DefaultRetryPolicy;

/**
 * 软件升级
 */
public class HisiOtaTask extends BaseRequest {
    public HisiOtaTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    /**
     * The overloads differ only in the type of the last argument: an int picks the progress URL
     * and a long picks the file-size URL, so request(u, m, c, 5) and request(u, m, c, 5L) go to
     * different URLs.
     */
    public void request(String downloadUrl, String md5, String cameraMd5, int progress) {
        String url = ApiUrls2.otaProgressUrl(context, true, downloadUrl, md5, String.valueOf(progress), cameraMd5);
        getService().get(url, this, false, false, false);
    }

    public void request(String downloadUrl, String md5, String cameraMd5, long fileSize) {
        String url = ApiUrls2.otaFileSizeUrl(context, true, downloadUrl, md5, String.valueOf(fileSize), cameraMd5);
        getService().get(url, this, false, false, false);
    }

    public void requestWithoutRetry(String downloadUrl, String md5, String cameraMd5, int progress) {
        String url = ApiUrls2.otaProgressUrl(context, false, downloadUrl, md5, String.valueOf(progress), cameraMd5);
        // Volley's DefaultRetryPolicy(20000, 0, 1) means a 20-second timeout, no retries and a
        // backoff multiplier of 1; the URL builder also gets false here, where request passes
        // true.
        getService().get(url, this, false, false, false, new DefaultRetryPolicy(20000, 0, 1));
    }

    public void requestWithoutRetry(String downloadUrl, String md5, String cameraMd5, long fileSize) {
        String url = ApiUrls2.otaFileSizeUrl(context, false, downloadUrl, md5, String.valueOf(fileSize), cameraMd5);
        getService().get(url, this, false, false, false, new DefaultRetryPolicy(20000, 0, 1));
    }

    @Override
    public Object parseResponse(String response) {
        return parseStatus(response);
    }

    public HisiOtaStatus parseStatus(String response) {
        HisiOtaStatus ota = null;
        // Null or empty text returns null without attempting a parse.
        if (!TextUtils.isEmpty(response)) {
            ota = JSON.parseObject(response, HisiOtaStatus.class);
        }
        return ota;
    }
}
