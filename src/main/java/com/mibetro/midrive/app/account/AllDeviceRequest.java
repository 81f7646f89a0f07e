/*
 * Requests a page of the user's devices from getAllDeviceForUser, split into online and offline
 * groups that each have their own bind-time cursor and count. requestAllDevices asks without a
 * type filter. requestBindCarDevices adds a one-element bindCarTypes array to filter by
 * car-binding type. Both post to the same endpoint, and the reply is parsed into an
 * AccountDeviceDataPage.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AllDeviceRequest extends BaseApiCallback {

    public AllDeviceRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestAllDevices( Long onlineBindTime, int onlineCount, Long offlineBindTime, int offlineCount) {
        TokenRequestBody params = new TokenRequestBody(context);
        // A null bind time leaves the cursor key out of the body instead of sending null; the
        // count for the group is sent in every case.
        if (onlineBindTime != null) {
            params.addParam("onlineBindTime", onlineBindTime);
        }
        params.addParam("onlineCount", onlineCount);
        if (offlineBindTime != null) {
            params.addParam("offlineBindTime", offlineBindTime);
        }
        params.addParam("offlineCount", offlineCount);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getAllDeviceForUser",
                params.toString(), this);
    }

    public void requestBindCarDevices(int bindCarType, Long onlineBindTime,
                                      int onlineCount, Long offlineBindTime, int offlineCount) {
        TokenRequestBody params = new TokenRequestBody(context);
        // The server field takes an array, so the single type is wrapped: a bindCarType of 2 is
        // sent as bindCarTypes [2].
        JSONArray types = new JSONArray();
        types.put(bindCarType);
        params.addParam("bindCarTypes", types);
        if (onlineBindTime != null) {
            params.addParam("onlineBindTime", onlineBindTime);
        }
        params.addParam("onlineCount", onlineCount);
        if (offlineBindTime != null) {
            params.addParam("offlineBindTime", offlineBindTime);
        }
        params.addParam("offlineCount", offlineCount);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getAllDeviceForUser",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseDevicePage(jObj);
    }

    /**
     * Both request methods share this parser, so the reply shape is the same whether or not the
     * type filter was sent.
     */
    public AccountDeviceDataPage parseDevicePage(JSONObject jObj) {
        String resultbody = jObj.optString("resultBodyObject");
        return JSON.parseObject(resultbody, AccountDeviceDataPage.class);
    }
}
