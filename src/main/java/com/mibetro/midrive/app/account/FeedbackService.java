/*
 * Posts user feedback to the account feedback endpoint and reports whether the server accepted it.
 * Both send methods build a TokenRequestBody with appType 2, the app version, contact, an empty
 * category and the content. sendFeedback takes the channel from MiDrive, while
 * sendFeedbackDetailed takes the channel from the caller and adds deviceId, deviceVersion and
 * deviceModule. parseSuccess reduces the reply to a Boolean.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class FeedbackService extends BaseApiCallback {
    public FeedbackService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendFeedback(String contact, String content) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        // Uses the channel code of this app, unlike sendFeedbackDetailed, which lets the caller
        // pick it.
        request.setChannel(MiDrive.getInstance(context).getChannelCode());
        request.addParam("appType", 2);
        request.addParam("appVersion", getAppVersion());
        request.addParam("contact", contact);
        request.addParam("category", "");
        request.addParam("content", content);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V2/addAccountFeedBack",
                request.toString(), this);
    }

    /**
     * Same endpoint and fields as sendFeedback, plus the three device fields; the channel comes
     * from the caller, not from MiDrive.
     */
    public void sendFeedbackDetailed(String contact, String content,Long channel,String deviceId,String deviceVersion,Integer deviceModule) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        request.setChannel(channel);
        request.addParam("deviceId", deviceId);
        request.addParam("deviceVersion", deviceVersion);
        request.addParam("deviceModule", deviceModule);
        request.addParam("appType", 2);
        request.addParam("appVersion", getAppVersion());
        request.addParam("contact", contact);
        request.addParam("category", "");
        request.addParam("content", content);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V2/addAccountFeedBack",
                request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSuccess(response);
    }

    /**
     * 解析是否反馈成功
     *
     * @return 是否成功
     */
    public Boolean parseSuccess(JSONObject response) {
        // Yields false when resultBodyObject is absent or cannot be read as a boolean.
        return response.optBoolean("resultBodyObject", false);
    }

    /**
     * Returns the part of versionName before the first '+'. For example, "1.2.3+45" gives "1.2.3",
     * and "1.2.3" stays whole. If the package info lookup fails, the stack trace is printed and an
     * empty string is returned.
     */
    private String getAppVersion() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            String[] split = version.split("\\+");
            return split[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
