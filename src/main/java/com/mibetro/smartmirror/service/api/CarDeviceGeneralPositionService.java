/*
 * Fetches the account's general and collected positions, whatever the name of its method says.
 * getBindCarStatus posts only the token fields to the general-and-collection path and parses the
 * same GeneralAndCollectionPosition type as GeneralAndCollectionPositionService, so both classes
 * produce the same result for the same reply.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.GeneralAndCollectionPosition;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class CarDeviceGeneralPositionService extends BaseApiCallback {
    public CarDeviceGeneralPositionService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void getBindCarStatus() {
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.GENERAL_AND_COLLECTION_POSITION_PATH,
                new TokenRequestBody(context).toString(), this);
    }

    public GeneralAndCollectionPosition parseCarDeviceGeneralPosition(JSONObject data) {
        // A missing resultBodyObject becomes an empty string and then a null result; nothing is
        // stored locally.
        String result = data.optString("resultBodyObject");
        GeneralAndCollectionPosition responseBody = JSON.parseObject(result, GeneralAndCollectionPosition.class);
        return responseBody;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseCarDeviceGeneralPosition(object);
    }
}
