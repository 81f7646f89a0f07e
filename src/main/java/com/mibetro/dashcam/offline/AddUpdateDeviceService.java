/*
 * Sends a signed add-or-update request for a DBDevice to the offline device API and parses the
 * reply back into a DBDevice. The service passes itself to postJson as the callback, and
 * parseResponse hands the reply JSON to parseDevice.
 */
package com.mibetro.dashcam.offline;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.config.DeviceConstants;
import com.mibetro.dashcam.model.AddUpdateDevice;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AddUpdateDeviceService extends BaseApiCallback {

    public AddUpdateDeviceService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDevice(response);
    }

    public void addOrUpdateDevice(DBDevice device) {
        // The timestamp is the current time minus DeviceConstants.timeOffset, and that same value
        // goes both into the ts field and into the signature.
        long ts = System.currentTimeMillis() - DeviceConstants.timeOffset;
        // The signature source joins the device id, the logged-in user's id and the bind time.
        String srcString = device.getDeviceId() + BaseApplication.fromContext(context).getUserToken().getUserID() + device.getBindTime();
        AddUpdateDevice addUpdateDevice = new AddUpdateDevice();
        addUpdateDevice.setToken(BaseApplication.fromContext(context).getUserToken().getToken());
        addUpdateDevice.setDevice(device);
        addUpdateDevice.setChannel(device.getChannel());
        addUpdateDevice.setTs(String.valueOf(ts));
        addUpdateDevice.setSig(new MibetroKeyUtils().a(device.getChannel(), ts, srcString));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/addUpdateDevice", JSON.toJSONString(addUpdateDevice, new PropertyFilter() {
            @Override
            public boolean apply(Object object, String name, Object value) {
                // Properties named localData, in any letter case, are left out of the JSON body.
                return !name.equalsIgnoreCase("localData");
            }
        }), this);
    }

    public DBDevice parseDevice(JSONObject response) {
        // The device is read from the string under resultBodyObject.
        return JSON.parseObject(response.optString("resultBodyObject"), DBDevice.class);
    }
}
