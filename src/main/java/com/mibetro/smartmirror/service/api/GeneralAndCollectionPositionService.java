/*
 * Loads the account's general positions and collected positions in one call.
 * getGeneralAndCollectionPosition posts only the token fields to the configured host. The reply
 * returns through this object, and parseResponse parses resultBodyObject into a
 * GeneralAndCollectionPosition. Nothing is cached, and a reply without that field yields null.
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

public class GeneralAndCollectionPositionService extends BaseApiCallback {
    public GeneralAndCollectionPositionService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void getGeneralAndCollectionPosition() {
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.GENERAL_AND_COLLECTION_POSITION_PATH,
                new TokenRequestBody(context).toString(), this);
    }

    public GeneralAndCollectionPosition parseGeneralAndCollectionPosition(JSONObject data) {
        String result = data.optString("resultBodyObject");
        // fastjson maps JSON keys onto the target class by field name and skips keys the class has
        // no field for, so new server fields don't break parsing.
        GeneralAndCollectionPosition responseBody = JSON.parseObject(result, GeneralAndCollectionPosition.class);
        return responseBody;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseGeneralAndCollectionPosition(object);
    }
}
