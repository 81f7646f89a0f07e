/*
 * Pages through the home page tip stream. requestStream asks for the first PAGE_SIZE tips, and
 * requestStreamAfter continues from a given tip id; both post to generateHomepageStream. The reply
 * is parsed into a fresh, modifiable list of DBAccountHomeStreamTip.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomepageStreamRequest extends BaseApiCallback {

    /**
     * Number of tips requested per page; it is sent as the string "20", not as a number.
     */
    public static final int PAGE_SIZE = 20;

    public HomepageStreamRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestStream() {
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("count", String.valueOf(PAGE_SIZE));
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/homepageApi/generateHomepageStream",
                params.toString(), this);
    }

    public void requestStreamAfter(long id) {
        TokenRequestBody params = new TokenRequestBody(context);
        // The id passed in becomes the lastTipId cursor: with id 1234 the body gains lastTipId
        // "1234" alongside count "20".
        params.addParam("lastTipId", String.valueOf(id));
        params.addParam("count", String.valueOf(PAGE_SIZE));
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/homepageApi/generateHomepageStream",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseStreamTips(jObj);
    }

    public List<DBAccountHomeStreamTip> parseStreamTips(JSONObject jObj) {
        String resultbody = jObj.optString("resultBodyObject");
        List<DBAccountHomeStreamTip> tips = JSONArray.parseArray(resultbody, DBAccountHomeStreamTip.class);
        // A null parse result becomes an empty list, and any other result is copied into a new
        // ArrayList, so callers always get a non-null list they can modify.
        return tips == null ? new ArrayList<DBAccountHomeStreamTip>() : new ArrayList<>(tips);
    }
}
