/*
 * Fetches the device menu. fetchMenu sends the GET, and on ResultCode "0" fastjson maps the Result
 * text onto HisiMenu, which is then passed to the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class MenuRequest extends BaseRequest<HisiMenu> {

    public MenuRequest(Context context, ResultCallback<HisiMenu> callback) {
        super(context, callback);
    }

    @Override
    public HisiMenu parseResponse(String resultJson) {
        return parseMenu(resultJson);
    }

    public void fetchMenu() {
        getService().get(ApiUrls2.menuUrl(context), this, false, false, false);
    }

    public HisiMenu parseMenu(String resultJson) {
        // An empty or absent Result gives the callback null rather than an empty menu.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiMenu.class);
    }
}
