/*
 * Pushes selected profile fields to the account service and maps the reply into DBAccountUserInfo.
 * updateUserInfo copies values from the user-info record and the user record into an
 * UpdateUserInfo, converts it with fastjson, and merges it into a token body. It then posts with
 * this object as the callback. parseResponse sends the reply through parseUserInfo.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.UpdateUserInfo;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UserInfoService extends BaseApiCallback {
    public UserInfoService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUserInfo(response);
    }

    /**
     * Either argument may be null. Every copy below checks its source object first, so with both
     * arguments null no field is copied.
     */
    public void updateUserInfo(DBAccountUserInfo dbAccountUserInfo, DBAccountUser dbAccountUser) {
        TokenRequestBody body = new TokenRequestBody(context);
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        // Text fields are copied only when they are non-empty, so an empty string is handled like
        // null and left unset.
        if(null != dbAccountUserInfo && !TextUtils.isEmpty(dbAccountUserInfo.getFaceImageUrl())){
            updateUserInfo.setAvatar(dbAccountUserInfo.getFaceImageUrl());
        }
        // Gender, birthday and driving experience only need to be non-null. They are not checked
        // for emptiness.
        if(null != dbAccountUserInfo && null != dbAccountUserInfo.getGender()){
            updateUserInfo.setGender(dbAccountUserInfo.getGender());
        }
        if(null != dbAccountUserInfo && null != dbAccountUserInfo.getBirthday()){
            updateUserInfo.setBirthday(dbAccountUserInfo.getBirthday());
        }
        if(null != dbAccountUserInfo && null != dbAccountUserInfo.getDrivingExperience()){
            // Driving experience is sent as text, so a value of 5 becomes "5".
            updateUserInfo.setDriving_experience(dbAccountUserInfo.getDrivingExperience()+"");
        }
        // Nickname, mobile and email come from the user record. All other fields come from the
        // user-info record.
        if(null != dbAccountUser && !TextUtils.isEmpty(dbAccountUser.getNickName())){
            updateUserInfo.setNick(dbAccountUser.getNickName());
        }
        if(null != dbAccountUser && !TextUtils.isEmpty(dbAccountUser.getMobile())){
            updateUserInfo.setMobile(dbAccountUser.getMobile());
        }
        if(null != dbAccountUser && !TextUtils.isEmpty(dbAccountUser.getEmail())){
            updateUserInfo.setEmail(dbAccountUser.getEmail());
        }
        if(null != dbAccountUserInfo && !TextUtils.isEmpty(dbAccountUserInfo.getRealName())){
            updateUserInfo.setReal_name(dbAccountUserInfo.getRealName());
        }
        if(null != dbAccountUserInfo && !TextUtils.isEmpty(dbAccountUserInfo.getAddress())){
            updateUserInfo.setAddress(dbAccountUserInfo.getAddress());
        }
        // fastjson converts the filled-in object to a JSONObject, and addParams merges its keys
        // into the token body.
        body.addParams((com.alibaba.fastjson.JSONObject) JSON.toJSON(updateUserInfo));
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/updateUserInfo",
                body.toString(), this);
    }

    public DBAccountUserInfo parseUserInfo(JSONObject jsonObject) {
        String result = jsonObject.optString("resultBodyObject");
        // The reply body is read as text and mapped by fastjson onto DBAccountUserInfo by field
        // name.
        return JSON.parseObject(result, DBAccountUserInfo.class);
    }
}
