/*
 * Fetches the ADAS attribute set from the device. fetchAdasAttr sends a GET through the shared
 * HTTP service, with this object as the callback. BaseRequest then passes the Result text of a
 * successful envelope to parseResponse, which maps it onto HisiAdasAttr with fastjson.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiAdasAttr;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class AdasAttrRequest extends BaseRequest<HisiAdasAttr> {

    public AdasAttrRequest(Context context, ResultCallback<HisiAdasAttr> callback) {
        super(context, callback);
    }

    @Override
    public HisiAdasAttr parseResponse(String resultJson) {
        return parseAdasAttr(resultJson);
    }

    public void fetchAdasAttr() {
        getService().get(ApiUrls2.adasAttrUrl(context), this, false, false, false);
    }

    public HisiAdasAttr parseAdasAttr(String resultJson) {
        // An empty or absent Result gives the callback null rather than an object.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiAdasAttr.class);
    }
}
