/*
 * Uploads a status string for a device to the offline device API and reports success as true
 * without reading the reply. The request is signed but carries no user token, unlike the
 * token-based services.
 */
package com.mibetro.dashcam.offline;

import android.content.Context;

import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.config.DeviceConstants;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDeviceStatusService extends BaseApiCallback {

    public ReportDeviceStatusService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public Boolean parseResult(JSONObject response) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseResult(response);
    }

    /**
     * 上传设备状态
     *
     * @param device  设备
     * @param content 状态内容
     */
    public void reportStatus(DBDevice device, String content) {
        long ts = System.currentTimeMillis() - DeviceConstants.timeOffset;
        // The signature source joins device type, device id and the content, in that order,
        // without any user id.
        String srcString = device.getType() + device.getDeviceId() + content;
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", device.getDeviceId());
            params.put("type", device.getType());
            params.put("channel", device.getChannel());
            // ts is sent as a string holding the current time minus DeviceConstants.timeOffset,
            // the same value passed to the signer.
            params.put("ts", String.valueOf(ts));
            params.put("content", content);
            params.put("sig", new MibetroKeyUtils().a(device.getChannel(), ts, srcString));
        } catch (JSONException e) {
        }
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        // The body is a plain JSONObject rather than a TokenRequestBody, so no token fields are
        // added.
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/reportDeviceStatus", params.toString(), this);
    }
}
