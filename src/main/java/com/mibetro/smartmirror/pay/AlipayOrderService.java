/*
 * Requests an Alipay order for an order number and returns the server's resultBodyObject as a
 * String. requestAlipayOrder fills a PayRequestBody, merges its fields into a token body, and
 * posts the body to the configured host with this object as the callback. parseResponse delegates
 * to parseAlipayResult.
 */
package com.mibetro.smartmirror.pay;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.pay.PayRequestBody;

import org.json.JSONObject;

public class AlipayOrderService extends BaseApiCallback {

    public AlipayOrderService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestAlipayOrder(String orderNo) {
        PayRequestBody payRequestBody = new PayRequestBody();
        payRequestBody.setOrderNo(orderNo);
        // appType depends on the application's channel: it is 2 when isChannelTypeFour() is true
        // and 4 otherwise. WechatPayService applies the same rule.
        payRequestBody.setAppType(BaseApplication.fromContext(context).isChannelTypeFour() ? 2 : 4);
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // The bean's fields are merged flat into the body, not nested under a key.
        requestBody.addParams(((com.alibaba.fastjson.JSONObject) JSON.toJSON(payRequestBody)));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/aplipayApi/v2/orderAlipay", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseAlipayResult(jsonObject);
    }

    public String parseAlipayResult(JSONObject jsonObject) {
        // The string is returned as received; a missing key gives an empty string.
        return jsonObject.optString("resultBodyObject");
    }
}
