/*
 * Builds GET requests for one item through the BaseRequest service. Each request method passes its
 * param to an ApiUrls2 URL builder for info, delete, rename, move or copy, and registers this
 * object as the handler with all three flags false. parseResponse returns validate's result, which
 * is Boolean true for any body.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class ActionRequest extends BaseRequest {

    @Override
    public Object parseResponse(String json) {

        return validate(json);
    }

    public ActionRequest(Context mContext, ResultCallback resultCallback) {
        super(mContext, resultCallback);
    }

    public void requestInfo(String param) {
        getService().get(ApiUrls2.getInfoUrl(context, param), this, false, false, false);
    }

    public void requestDelete(String param) {
        getService().get(ApiUrls2.getDeleteUrl(context, param), this, false, false, false);
    }

    public void requestRename(String param) {
        getService().get(ApiUrls2.getRenameUrl(context, param), this, false, false, false);
    }

    public void requestMove(String param) {
        getService().get(ApiUrls2.getMoveUrl(context, param), this, false, false, false);
    }

    public void requestCopy(String param) {
        getService().get(ApiUrls2.getCopyUrl(context, param), this, false, false, false);
    }

    /**
     * Ignores json, so a null or empty body also counts as success.
     */
    public Boolean validate(String json) {
        return true;
    }
}
