/*
 * Loads WeChat history in pages and returns each page as a list of WXJierenHistory. The two
 * convenience loaders fix the size at PAGE_SIZE and differ only in lastId. Every route ends in
 * loadWechatHistory, which posts lastId and size to the configured host with this object as the
 * callback. parseResponse then turns the reply into a list.
 */
package com.mibetro.smartmirror.navigation;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.WXJierenHistory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WechatHistoryService extends BaseApiCallback {

    /**
     * Number of entries that both convenience loaders request per page.
     */
    public static final int PAGE_SIZE = 20;

    public WechatHistoryService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Starts from lastId 0, so the first page is requested as (0, 20).
     */
    public void loadFirstPage() {
        loadWechatHistory(0L, PAGE_SIZE);
    }

    /**
     * Paging is keyed by a lastId that the caller supplies, not by a page number:
     * loadHistoryPage(57) requests (57, 20).
     */
    public void loadHistoryPage(long lastId) {
        loadWechatHistory(lastId, PAGE_SIZE);
    }

    /**
     * Both values are sent as decimal strings.
     */
    public void loadWechatHistory(long lastId, int size) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("lastId", String.valueOf(lastId));
        requestBody.addParam("size", String.valueOf(size));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/navigationApi/getNavigationserviceWechattakemenList", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseHistoryList(jsonObject);
    }

    public List<WXJierenHistory> parseHistoryList(JSONObject jsonObject) {
        String str = jsonObject.optString("resultBodyObject");
        List<WXJierenHistory> list = JSONArray.parseArray(str, WXJierenHistory.class);
        // A new ArrayList is built on every call, and a null parse is replaced by an empty list,
        // so callers always get a non-null, mutable list.
        return list == null ? new ArrayList<WXJierenHistory>() : new ArrayList<>(list);
    }
}
