/*
 * Asks the server to delete one collection position by its record id. The id goes out under
 * "recordId" with the token fields, and the reply returns through this object to parseResponse.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class DeleteCollectionPositionService extends BaseApiCallback {
    public DeleteCollectionPositionService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void deleteCollectionPosition(Long id) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // String.valueOf on a null Long picks the Object overload and gives the text "null", so a
        // null id is sent as that text instead of failing here.
        requestBody.addParam("recordId", String.valueOf(id));
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.DELETE_COLLECTION_POSITION_PATH,
                requestBody.toString(), this);
    }

    public Boolean parseDeleteCollectionResult(JSONObject data) {
        return null;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseDeleteCollectionResult(object);
    }
}
