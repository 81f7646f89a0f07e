/*
 * Holds the signed-in user's token in memory and persists it as JSON under the user_token key
 * through ServiceLocator, reading it back lazily on first use. The navigation methods send the
 * user to the login or account-closed screen from any context. Each starts a new task and calls
 * the base activity's finish broadcast, and the login ones also clear app caches first.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.activity.login.AccountClosedActivity;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.ServiceLocator;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.ToastManager;

public class UserTokenStore {
    private static final String TOKEN_KEY = "user_token";

    private static UserTokenStore instance;

    public static UserTokenStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserTokenStore(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;
    private UserToken userToken;


    /**
     * Public, so a store built directly shares the persisted string but not the in-memory token
     * held by the singleton.
     */
    public UserTokenStore(Context context) {
        this.context = context;
    }

    public void saveUserToken(UserToken userToken) {
        String tokenString = JSON.toJSONString(userToken);
        // A null token is ignored, so saving null never erases a stored token; only clearUserToken
        // does that.
        if (userToken == null || TextUtils.isEmpty(tokenString)) {
            return;
        }
        this.userToken = userToken;
        ServiceLocator.getInstance(context).putString(TOKEN_KEY, tokenString);
    }

    public UserToken getUserToken() {
        // Returns the cached token if present; otherwise parses the stored JSON once and caches
        // it. Returns null when the stored string is empty.
        if (userToken != null) {
            return userToken;
        }
        String tokenString = ServiceLocator.getInstance(context).getString(TOKEN_KEY);
        if (!TextUtils.isEmpty(tokenString)) {
            userToken = JSON.parseObject(tokenString, UserToken.class);
            return userToken;
        }
        return null;
    }

    /**
     * Writes an empty string so later reads find nothing. Returns the token held in memory, so a
     * token that was stored but not yet read in this process gives null.
     */
    public UserToken clearUserToken() {
        ServiceLocator.getInstance(context).putString(TOKEN_KEY, "");

        if (userToken != null) {
            UserToken userToken = this.userToken;
            this.userToken = null;
            return userToken;
        }
        return null;
    }

    public void gotoLogin() {
        AppUtils.clearAllCache(context, true, null);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is required because a store from getInstance holds the application context, not
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaseProjectActivity.sendFinishActivityBroadcast(context, false, LoginActivity.class.getName());
    }

    public void gotoLoginExpired() {
        AppUtils.clearAllCache(context, true, null);
        ToastManager.getInstance().show(context, context.getString(R.string.login_expired));
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaseProjectActivity.sendFinishActivityBroadcast(context, false, LoginActivity.class.getName());
    }

    /**
     * Unlike the login methods, this leaves caches untouched and passes deleteTime to the screen
     * as the delete_time extra.
     */
    public void gotoAccountClosed(long deleteTime) {
        Intent intent = new Intent(context, AccountClosedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("delete_time", deleteTime);
        context.startActivity(intent);
        BaseProjectActivity.sendFinishActivityBroadcast(context, false, AccountClosedActivity.class.getName());
    }
}
