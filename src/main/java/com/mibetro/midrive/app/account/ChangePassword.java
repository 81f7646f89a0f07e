/*
 * Sends a signed change-password request and, when the reply is parsed, stores the new password
 * value in the account cache. changePassword builds the password value with MibetroKeyUtils from
 * "dashcam" plus the password. It then joins the channel type, the account in an email or mobile
 * slot and that value into one string, signs it with the channel code and an offset timestamp, and
 * posts everything as JSON. The password value is kept in a field so that parseMessage, running on
 * the same instance, can hand it to AccountCache.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */

public class ChangePassword extends BaseApiCallback {

    private static final String TAG = "ah";
    /**
     * Written by changePassword and read by parseMessage; if changePassword is called again before
     * the first reply is parsed, the cache receives the later value.
     */
    private String encryptedPassword;

    public ChangePassword(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void changePassword(String email, int account_type, String password, String verifyCode) {
        // Computed once so the same number is both signed and sent as ts; a clock of 1,000,000
        // with an offset of 500 gives 999,500.
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;

        MibetroKeyUtils passwordKeyUtil = new MibetroKeyUtils();
        encryptedPassword = passwordKeyUtil.sign(BaseApplication.channelCodeTwoOne.longValue(), null, "dashcam" + password);

        StringBuilder signStr = new StringBuilder();

        signStr.append(MiDrive.getInstance(context).getChannelType());
        if (account_type == 1) {
            signStr.append(email);
            signStr.append("null");
        } else {
            signStr.append("null");
            signStr.append(email);
        }
        signStr.append(encryptedPassword);

        MibetroKeyUtils mibetroKeyUtils = new MibetroKeyUtils();
        String sig = mibetroKeyUtils.sign(MiDrive.getInstance(context).getChannelCode(), Long.valueOf(ts), signStr.toString());

        JSONObject postObj = new JSONObject();
        // A failed put is only logged, and the request is still posted with the fields added
        // before the failure.
        try {
            postObj.put("channel", MiDrive.getInstance(context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(context).getChannelType());
            if (account_type == 1) {
                postObj.put("email", email);
            } else {
                postObj.put("mobile", email);
            }
            postObj.put("passWord", encryptedPassword);
            // verifyCode is sent but is not part of the signed string.
            postObj.put("verifyCode", verifyCode);
            postObj.put("sig", sig);
            postObj.put("ts", ts);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V3/changePwd", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseMessage(response);
    }

    /**
     * 解析返回的消息，并更新已登录账户缓存的密码
     *
     * @param response 返回的Json对象
     * @return 消息
     */
    public String parseMessage(JSONObject response) {
        // The cache is updated only when an account user is already cached; optString yields an
        // empty string when resultBodyObject is absent.
        if (AccountCache.getInstance(this.context).getAccountUser() != null) {
            AccountCache.getInstance(this.context).updatePassword(encryptedPassword);
        }
        return response.optString("resultBodyObject");
    }
}
