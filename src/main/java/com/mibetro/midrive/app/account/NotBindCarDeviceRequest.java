/*
 * Requests a page of the user's devices from getAllDeviceNotBindCarForUser, with separate online
 * and offline cursors and counts. The reply is parsed into the same AccountDeviceDataPage type as
 * AllDeviceRequest. Apart from the endpoint, the body matches AllDeviceRequest.requestAllDevices.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class NotBindCarDeviceRequest extends BaseApiCallback {

    public NotBindCarDeviceRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestNotBindCarDevices( Long onlineBindTime, int onlineCount, Long offlineBindTime, int offlineCount) {
        TokenRequestBody params = new TokenRequestBody(context);
        // Null bind times are left out of the body: with onlineBindTime null and onlineCount 10,
        // the online group sends only onlineCount 10.
        if (onlineBindTime != null) {
            params.addParam("onlineBindTime", onlineBindTime);
        }
        params.addParam("onlineCount", onlineCount);
        if (offlineBindTime != null) {
            params.addParam("offlineBindTime", offlineBindTime);
        }
        params.addParam("offlineCount", offlineCount);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getAllDeviceNotBindCarForUser",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseDevicePage(jObj);
    }

    public AccountDeviceDataPage parseDevicePage(JSONObject jObj) {
        // A missing resultBodyObject becomes an empty string from optString, and that string goes
        // straight to the parser.
        String resultbody = jObj.optString("resultBodyObject");
        return JSON.parseObject(resultbody, AccountDeviceDataPage.class);
    }
}
