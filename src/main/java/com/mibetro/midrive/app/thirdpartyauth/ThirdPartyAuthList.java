/*
 * Fetches third-party authorization records and returns them as a ThirdPartyAuth list. Both
 * getAuthList overloads post to the same endpoint; one filters by authType and the other sends no
 * parameters. parseAuthList maps resultBodyObject with JSON.parseArray.
 */
package com.mibetro.midrive.app.thirdpartyauth;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.ThirdPartyAuth;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.List;

import org.json.JSONObject;

public class ThirdPartyAuthList extends BaseApiCallback {

    public ThirdPartyAuthList(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void getAuthList(int authType) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        request.addParam("authType", authType);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/Account3rdPartyAuthApi/get3rdPartyAuthList",
                request.toString(), this);
    }

    /**
     * Same request without the authType filter.
     */
    public void getAuthList() {
        TokenRequestBody request = new TokenRequestBody(this.context);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/Account3rdPartyAuthApi/get3rdPartyAuthList",
                request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAuthList(response);
    }

    public List<ThirdPartyAuth> parseAuthList(JSONObject response) {
        // resultBodyObject is read as a string and parsed as a JSON array; each element becomes
        // one ThirdPartyAuth.
        List<ThirdPartyAuth> authList = JSON.parseArray(response.optString("resultBodyObject"), ThirdPartyAuth.class);
        return authList;
    }

}
