/*
 * Fetches version information from the local dash-cam server. The reply is checked for a zero
 * status by the base class and then given to the callback unchanged as the whole JSONObject.
 */
package com.mibetro.smartmirror.cardvr;

import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.android.volley.DefaultRetryPolicy;
import com.mibetro.smartmirror.ui.BaseActivity;

import org.json.JSONObject;

public class VersionRequest extends CardvrRequest<JSONObject> {
    public VersionRequest(BaseActivity mContext, ResultCallback<JSONObject> mCallback) {
        super(mContext, mCallback);
    }

    public void requestVersion(String uid) {
        String url = ApiConstants.getLocalServerUrl() + "/update/version?userName=" + uid;
        getRequestQueue().get(url, this, false, false,
                new DefaultRetryPolicy(10 * 1000, 3, 1F));
    }

    @Override
    public JSONObject parseResponse(JSONObject response) {
        return parseVersion(response);
    }

    /**
     * No field is extracted; the status object is still inside the JSONObject the caller receives.
     */
    public JSONObject parseVersion(JSONObject result) {
        return result;
    }

}
