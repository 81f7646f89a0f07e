/*
 * Sends a signed delete request for a DBDevice to the offline device API. The body is built
 * exactly as in the add-or-update request: the user token, the device, its channel, an offset
 * timestamp and a signature over device id, user id and bind time. The reply body is ignored, so
 * success is reported as true.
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

public class DeleteDeviceService extends BaseApiCallback {

    public DeleteDeviceService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    /**
     * Returns true without reading the response.
     */
    public Boolean parseResult(JSONObject response) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseResult(response);
    }

    /**
     * 删除设备
     *
     * @param device 待删除项
     */
    public void deleteDevice(DBDevice device) {
        // Timestamp shifted by DeviceConstants.timeOffset; the same value goes into ts and the
        // signature.
        long ts = System.currentTimeMillis() - DeviceConstants.timeOffset;
        String srcString = device.getDeviceId() + BaseApplication.fromContext(context).getUserToken().getUserID() + device.getBindTime();
        AddUpdateDevice addUpdateDevice = new AddUpdateDevice();
        addUpdateDevice.setToken(BaseApplication.fromContext(context).getUserToken().getToken());
        addUpdateDevice.setDevice(device);
        addUpdateDevice.setChannel(device.getChannel());
        addUpdateDevice.setTs(String.valueOf(ts));
        addUpdateDevice.setSig(new MibetroKeyUtils().a(device.getChannel(), ts, srcString));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        // Only the endpoint path differs from the add-or-update request; localData is filtered out
        // of the body in the same way.
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/deleteDevice", JSON.toJSONString(addUpdateDevice, new PropertyFilter() {
            @Override
            public boolean apply(Object object, String name, Object value) {
                return !name.equalsIgnoreCase("localData");
            }
        }), this);
    }
}
