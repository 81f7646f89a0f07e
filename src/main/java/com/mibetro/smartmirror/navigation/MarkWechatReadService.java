/*
 * Marks WeChat history as read on the server and reports true. markWechatRead posts a token body
 * with no added parameters to the configured host, with this object as the callback. parseResponse
 * returns the fixed true from parseMarkResult.
 */
package com.mibetro.smartmirror.navigation;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class MarkWechatReadService extends BaseApiCallback {

    public MarkWechatReadService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void markWechatRead() {
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        // No ids and no device id are sent; the body holds only what TokenRequestBody builds from
        // the context.
        getHttpClient().postJson(interfaces.host + "/navigationApi/setWechattakemenReadSign", new TokenRequestBody(context).toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseMarkResult(jsonObject);
    }

    // The response body is not inspected; reaching this point counts as success.
    public Boolean parseMarkResult(JSONObject jsonObject) {
        return true;
    }
}
