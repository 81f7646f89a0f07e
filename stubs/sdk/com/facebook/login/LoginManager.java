/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be had here). A login
 * completes with the access token that the system property "standin.facebook.token" gives (a
 * token the cloud stand-in knows), or is cancelled when it is not set. The callback runs on the
 * main thread, as after the SDK's login screen.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String token = System.getProperty("standin.facebook.token");
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(new AccessToken(token)));
                }
            }
        });
    }
}
