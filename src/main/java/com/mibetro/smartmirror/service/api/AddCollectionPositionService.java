/*
 * Sends a saved place to the account server as a new collection position and returns the id the
 * server gives it. addCollectionPosition copies five fields from the local record into a request
 * body. It nests that body under "accountCollectionposition" beside the token fields and posts it
 * to the configured host with this object as the callback. When the reply arrives, parseResponse
 * turns it into a Long.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.CollectionPositionRequestBody;
import com.mibetro.smartmirror.model.DBCollectionposition;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class AddCollectionPositionService extends BaseApiCallback {
    public AddCollectionPositionService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void addCollectionPosition(DBCollectionposition dbCollectionposition) {
        CollectionPositionRequestBody requestBody = new CollectionPositionRequestBody();
        requestBody.setAddressName(dbCollectionposition.getAddressName());
        requestBody.setCoordinatesPoi(dbCollectionposition.getCoordinatesPoi());
        requestBody.setCoordinatesLng(dbCollectionposition.getCoordinatesLng());
        requestBody.setCoordinatesLat(dbCollectionposition.getCoordinatesLat());
        requestBody.setAddress(dbCollectionposition.getAddress());
        TokenRequestBody tokenRequestBody = new TokenRequestBody(context);
        // JSON.toJSON converts the copied fields into a fastjson value, so they travel together as
        // one nested entry under this key.
        tokenRequestBody.addParam("accountCollectionposition", JSON.toJSON(requestBody));
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.ADD_COLLECTION_POSITION_PATH,
                tokenRequestBody.toString(), this);
    }

    public Long parseCollectionId(JSONObject data) {
        // optLong yields 0 when resultBodyObject is missing or not numeric, so 0 can't be told
        // apart from a real id of 0; a reply of {"resultBodyObject":42} gives 42.
        return data.optLong("resultBodyObject");
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseCollectionId(object);
    }
}
