/*
 * Sends a navigation destination for a device to the server and reports whether it was accepted.
 * setNavigation fills a NavigationserviceNavigationSetBean, nests it as a single JSON value in a
 * token body, and posts the body to the configured host with this object as the callback.
 * parseResponse reads the reply through parseSetResult.
 */
package com.mibetro.smartmirror.navigation;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.Usernavigation;

import org.json.JSONObject;

public class SetNavigationService extends BaseApiCallback {

    public SetNavigationService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void setNavigation(String deviceID, double lat, double lng, String address, String dstName) {
        // type and mapType are set to 1 on every request. Only the device, the coordinates, the
        // address and dstName vary, and dstName goes into the destination POI field.
        Usernavigation.NavigationserviceNavigationSetBean bean = new Usernavigation.NavigationserviceNavigationSetBean();
        bean.setDeviceID(deviceID);
        bean.setType(1);
        bean.setDestCoordinatesLat(lat);
        bean.setDestCoordinatesLng(lng);
        bean.setMapType(1);
        bean.setAddress(address);
        bean.setDestCoordinatesPoi(dstName);
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // Unlike the pay and delete services, the bean is not merged flat. It sits under the
        // single key _NavigationserviceNavigationSet, so the server receives a nested object.
        requestBody.addParam("_NavigationserviceNavigationSet", JSON.toJSON(bean));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/navigationApi/setUsernavigation", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseSetResult(jsonObject);
    }

    public Boolean parseSetResult(JSONObject jsonObject) {
        // A missing or non-boolean resultBodyObject gives false.
        Boolean result = jsonObject.optBoolean("resultBodyObject");
        return result != null ? result : false;
    }
}
