/*
 * Uploads a log file through the same resource-host form endpoint that FileUploadService uses, but
 * labels it differently. The headers start from the base class set, then gain the stored user
 * token, a type of "5" and the tag "android-log". parseResultBody returns "resultBodyObject" as a
 * plain string.
 */
package com.mibetro.midrive.app.api.resource;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class LogUploadService extends BaseApiCallback {
    public LogUploadService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Uploads a log file to the resource server.
     */
    public void uploadFile(File file) {
        Map<String, String> heads = getHeaders();
        heads.put("token", UserTokenStore.getInstance(context).getUserToken().getToken());
        heads.put("type", "5");
        // The tag header is the only one this service adds beyond FileUploadService's set, and the
        // type value also differs.
        heads.put("tag", "android-log");
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.resourceHost + "/resourceApi/uploadFile";
        getHttpClient().postForm(getTokenUrl, heads, file, this);
    }

    /**
     * Parses the upload result from the response body.
     */
    @Override
    public String parseResultBody(JSONObject resultBody) {
        return resultBody.optString("resultBodyObject");
    }
}
