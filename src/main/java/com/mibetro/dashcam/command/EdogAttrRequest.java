/*
 * Fetches the edog attribute set. fetchEdogAttr sends the GET with this object as the callback,
 * and fastjson maps the Result text of a successful envelope onto HisiEdogAttr before it reaches
 * the ResultCallback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiEdogAttr;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class EdogAttrRequest extends BaseRequest<HisiEdogAttr> {

    public EdogAttrRequest(Context context, ResultCallback<HisiEdogAttr> callback) {
        super(context, callback);
    }

    @Override
    public HisiEdogAttr parseResponse(String resultJson) {
        return parseEdogAttr(resultJson);
    }

    public void fetchEdogAttr() {
        getService().get(ApiUrls2.edogAttrUrl(context), this, false, false, false);
    }

    public HisiEdogAttr parseEdogAttr(String resultJson) {
        // An empty or missing Result yields null for the callback.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiEdogAttr.class);
    }
}
