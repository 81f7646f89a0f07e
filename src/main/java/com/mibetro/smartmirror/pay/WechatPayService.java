/*
 * Requests WeChat Pay parameters for an order and maps the reply to a WechatPayRequestInfo.
 * requestWechatPay builds the same PayRequestBody as the Alipay service, merges it into a token
 * body and posts it to the configured host with this object as the callback. parseResponse hands
 * the reply to parseWechatPayInfo, which deserialises resultBodyObject with fastjson.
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
import com.mibetro.smartmirror.model.pay.WechatPayRequestInfo;

import org.json.JSONObject;

public class WechatPayService extends BaseApiCallback {

    public WechatPayService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestWechatPay(String orderNo) {
        PayRequestBody payRequestBody = new PayRequestBody();
        payRequestBody.setOrderNo(orderNo);
        // appType is 2 when isChannelTypeFour() is true and 4 otherwise, the same rule the Alipay
        // request uses, so both payment routes send the same app type.
        payRequestBody.setAppType(BaseApplication.fromContext(context).isChannelTypeFour() ? 2 : 4);
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // The cast holds because fastjson converts a plain bean to a JSONObject, and addParams
        // takes its fields as flat parameters.
        requestBody.addParams(((com.alibaba.fastjson.JSONObject) JSON.toJSON(payRequestBody)));
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/wxpayApi/v2/orderWxpay", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseWechatPayInfo(jsonObject);
    }

    public WechatPayRequestInfo parseWechatPayInfo(JSONObject jsonObject) {
        String str = jsonObject.optString("resultBodyObject");
        // If resultBodyObject is missing, the empty string parses to null, so callers must allow
        // for a null result.
        return JSON.parseObject(str, WechatPayRequestInfo.class);
    }
}
