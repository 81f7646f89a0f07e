/*
 * Unbinds a car device from the account and, on success, drops it from the local device cache.
 * debindCarDevice posts the device id and a security code, and the reply comes back through this
 * object. parseResponse parses resultBodyObject as a DBDeviceDetail. Only a detail with a
 * non-empty device id counts as success; removeDevice then runs on DeviceCacheManager before true
 * is returned.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class DebindCarDeviceService extends BaseApiCallback {
    private String deviceId;

    public DebindCarDeviceService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }


    public void debindCarDevice(String deviceID, String securityCode) {
        this.deviceId = deviceID;
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceID", deviceID);
        // The security code is sent exactly as given; no check on it happens before posting.
        requestBody.addParam("securityCode", securityCode);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.DEBIND_CAR_DEVICE_PATH,
                requestBody.toString(), this);
    }

    public Boolean parseDebindResult(JSONObject data) {
        String result = data.optString("resultBodyObject");
        DBDeviceDetail dbDeviceDetail = JSON.parseObject(result, DBDeviceDetail.class);
        // The cache changes only when the reply names a device. A missing body or an empty
        // deviceID returns false and leaves the cache unchanged. The device removed is the one the
        // reply names, taken from the parsed detail.
        if (dbDeviceDetail != null && !TextUtils.isEmpty(dbDeviceDetail.getDeviceID())) {
            DeviceCacheManager.getInstance(context).removeDevice(dbDeviceDetail);
            return true;
        }
        return false;

    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseDebindResult(object);
    }
}
