/*
 * Requests one page of account notifications and returns them after passing each one through
 * NotifyMsgConverter. getNotifyList posts the optional paging and status filters with a fixed
 * count of PAGE_SIZE. parseNotifyList maps resultBodyObject to a NotifyPage and hands back its
 * message list.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.NotifyMsgConverter;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.NotifyPage;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 *统一消息请求
 *
 */

public class NotifyListLoader extends BaseApiCallback {

    /**
     * Sent as count on every request.
     */
    public static final int PAGE_SIZE = 10;

    public NotifyListLoader(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void getNotifyList(Integer status) {
        // Requests the first page, so no lastId is sent.
        getNotifyList(null, status);
    }

    public void getNotifyList(Long lastId, Integer status) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        if (lastId != null) {
            // The lastId argument is sent under the key lastTime; a null lastId leaves the key
            // out, as does a null status below.
            request.addParam("lastTime", lastId);
        }
        if (status != null) {
            request.addParam("status", status);
        }
        request.addParam("count", PAGE_SIZE);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/getAccountNotify", request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseNotifyList(response);
    }

    public List<NotifyMsg> parseNotifyList(JSONObject response) {
        NotifyPage page = JSON.parseObject(response.optString("resultBodyObject"), NotifyPage.class);
        if (page != null) {
            List<NotifyMsg> notifyMsgList = page.getNotifyMsgList();
            if (notifyMsgList != null) {
                for (NotifyMsg msg : notifyMsgList) {
                    // Each message is passed to convertMessage; the call's return value is not
                    // used.
                    NotifyMsgConverter.getInstance(context).convertMessage(msg);
                }
            }
            // May be null when the page has no message list; null is also returned when the page
            // itself is absent.
            return notifyMsgList;
        }
        return null;
    }
}
