/*
 * Builds the JSON body of a token-authenticated request. The constructor reads the user token,
 * UUID, adjusted timestamp and channel from application services. When the app handles the
 * UUID-token event, it also puts uuid, ts and channel into the body, and toString adds a signature
 * over those values; otherwise only token goes in. Callers add fields with addParam, addParams or
 * setChannel before calling toString.
 */
package com.mibetro.midrive.base.model;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.ServiceLocator;

import java.util.Map;

public class TokenRequestBody {
    private JSONObject mBody;
    private boolean mSupportUUIDToken;

    private String mUserToken;
    private String mUuid;
    private Long mTs;
    private Long mChannel;

    public TokenRequestBody(Context context) {
        mSupportUUIDToken = BaseApplication.fromContext(context).shouldHandleEvent("UUID-token");
        mUuid = ServiceLocator.getInstance(context).getUuid();
        // The timestamp is the local clock shifted by AppConfig.timeOffset. The same value goes
        // into the body and into the signature.
        mTs = System.currentTimeMillis() - AppConfig.timeOffset;
        mChannel = BaseApplication.fromContext(context).getChannelCode();
        if (BaseApplication.fromContext(context).getUserToken() != null) {
            mUserToken = BaseApplication.fromContext(context).getUserToken().getToken();
        }

        mBody = new JSONObject();
        if (mSupportUUIDToken) {
            try {
                mBody.put("uuid", mUuid);
            } catch (Exception ignored) {
            }
            try {
                mBody.put("ts", mTs);
            } catch (Exception ignored) {
            }
            try {
                mBody.put("channel", mChannel);
            } catch (Exception ignored) {
            }
        }
        try {
            // Put whether or not a user token exists, so the value may be null.
            mBody.put("token", mUserToken);
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the field as well as the body, so the next sign() uses the new channel. The channel
     * is put even when UUID tokens are off.
     */
    public void setChannel(Long channel) {
        mChannel = channel;
        try {
            mBody.put("channel", mChannel);
        } catch (Exception ignored) {
        }
    }

    public void addParam(String key, Object val) {
        try {
            mBody.put(key, val);
        } catch (Exception ignored) {
        }
    }

    public void addParams(JSONObject jsonObject) {
        if (jsonObject != null) {
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // Map put semantics: existing keys such as token or uuid are overwritten by the
                // incoming values.
                mBody.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Plain string concatenation, so a null token or channel appears as the text null.
     */
    public String getSignContent() {
        return mUserToken + mUuid + mChannel;
    }

    public String sign() {
        MibetroKeyUtils mibetroKeyUtils = new MibetroKeyUtils();
        return mibetroKeyUtils.a(mChannel.longValue(), mTs, getSignContent());
    }

    @Override
    public String toString() {
        // Each call puts a freshly computed sig, replacing any previous one, and the sig stays in
        // the body afterwards.
        if (mSupportUUIDToken) {
            try {
                mBody.put("sig", sign());
            } catch (Exception ignored) {
            }
        }
        return mBody.toString();
    }
}
