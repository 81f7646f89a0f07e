/*
 * Deletes WeChat history entries by id and reports success as true. deleteWechatHistory copies the
 * ids into a list, wraps the list in a WeiXinJieRenDelRequest and merges that bean's fields into a
 * token body. It then posts the body to the configured host with this object as the callback.
 * parseResponse returns the fixed true from parseDeleteResult.
 */
package com.mibetro.smartmirror.navigation;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.WeiXinJieRenDelRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteWechatHistoryService extends BaseApiCallback {

    public DeleteWechatHistoryService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Varargs let callers pass one id, several ids or an array. With no ids the request is still
     * sent, carrying an empty list.
     */
    public void deleteWechatHistory(long... ids) {
        List<Long> idList = new ArrayList<>();
        // Each primitive long is boxed as it is added, because a List<Long> cannot hold long
        // values.
        for (long id : ids) {
            idList.add(id);
        }
        WeiXinJieRenDelRequest delRequest = new WeiXinJieRenDelRequest();
        delRequest.setIdList(idList);
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // JSON.toJSON turns the bean into a fastjson JSONObject, and addParams takes its entries
        // as flat parameters rather than nesting them under one key.
        requestBody.addParams(((com.alibaba.fastjson.JSONObject) JSON.toJSON(delRequest)));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/navigationApi/deleteWechattakemenByIdList", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseDeleteResult(jsonObject);
    }

    // The response body is not inspected; reaching this point counts as success.
    public Boolean parseDeleteResult(JSONObject jsonObject) {
        return true;
    }
}
