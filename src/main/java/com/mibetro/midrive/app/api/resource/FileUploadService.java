/*
 * Uploads a file as a form post to the resource host rather than the main API host. uploadFile
 * starts from the base class headers, adds the stored user token and a type of "1", and posts the
 * file with this object handling the response. parseResultBody returns the raw "resultBodyObject"
 * string without further parsing.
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

public class FileUploadService extends BaseApiCallback {
    public FileUploadService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Uploads a file to the resource server.
     */
    public void uploadFile(File file) {
        Map<String, String> heads = getHeaders();
        // The token is read from UserTokenStore at call time, so each upload uses whatever token
        // is stored when it starts.
        heads.put("token", UserTokenStore.getInstance(context).getUserToken().getToken());
        heads.put("type", "1");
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
