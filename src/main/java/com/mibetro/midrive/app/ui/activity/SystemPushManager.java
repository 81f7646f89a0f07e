/*
 * Runs a splash screen that reacts to a system push. onPushReceived pulls body.custom out of the
 * push JSON into a CloudNotification, then posts message 1 two seconds later. When that message
 * arrives, navigation happens at once only if onResume has already run; otherwise pushHandled is
 * set and the next onResume navigates, so the two events may come in either order. Navigation
 * opens an ad page, a notification detail screen or the login screen, then finishes the splash
 * activity. One shared instance holds the current activity and this handshake state, and onCreate
 * resets both for each new screen.
 */
package com.mibetro.midrive.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.CloudNotification;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.PlatformSettings;
import com.mibetro.midrive.base.util.Logger;

import java.lang.ref.WeakReference;

public class SystemPushManager implements PlatformSettings {
	/**
	 * Single shared instance, created by getInstance on first call.
	 */
	private static SystemPushManager instance;

	/**
	 * Built with Handler's no-argument form, so it is bound to the looper of the thread that first
	 * creates the manager; it carries only message 1.
	 */
	private final PushHandler handler;

	private Activity activity;

	private CloudNotification notification;

	/**
	 * Set by onResume and reset by onCreate; decides whether message 1 navigates at once.
	 */
	private boolean resumed;

	/**
	 * Set when message 1 arrived before onResume, telling onResume to navigate.
	 */
	private boolean pushHandled;

	/**
	 * JSON text of body.custom, also stored in MiDrive.appName before navigating; null when any
	 * level of the push is missing.
	 */
	private String pushContent;

	public SystemPushManager() {
		handler = new PushHandler(this);

	}

	private void handlePushMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Before onResume, only record that the delay has passed; onResume then navigates.
			if (resumed) {
				if (notification != null && notification.getContent() != null) {
					Logger.info("SystemPushActivity handleMessage", "-- " + notification.getContent());
					MiDrive.getInstance(activity).setInForeground(true);
					MiDrive.getInstance(activity);
					MiDrive.appName = pushContent;
				}
				startTargetActivity();
			} else {
				pushHandled = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Lazily created and shared. Handshake state is reset when a new screen is created.
	 */
	public static synchronized SystemPushManager getInstance() {
        if (instance == null) {
            instance = new SystemPushManager();
        }
        return instance;
    }

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		// Drops a message 1 still pending from an earlier screen, so an old push cannot navigate
		// this one.
		handler.removeMessages(1);
		resumed = false;
		pushHandled = false;
		Window window = activity.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must be called before setContentView, which is why the layout is
		// set last.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setContentView(R.layout.activity_splash);
	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onPushReceived(Activity activity, String extra) {
		// Each level is null-checked, so an empty extra or a missing body or custom leaves both
		// pushContent and notification null.
		JSONObject root = TextUtils.isEmpty(extra) ? null : JSONObject.parseObject(extra);
		JSONObject body = root == null ? null : root.getJSONObject("body");
		JSONObject custom = body == null ? null : body.getJSONObject("custom");
		pushContent = custom == null ? null : custom.toString();
		notification = pushContent == null ? null : JSONObject.parseObject(pushContent, CloudNotification.class);

		// Navigation waits two seconds, keeping the splash on screen until then.
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	@Override
	public void onResume(Activity activity) {
		// Message 1 already fired before this resume, so navigate now.
		if (pushHandled) {
			if (notification != null && notification.getContent() != null) {
				Logger.info("SystemPushActivity onResume", "-- " + notification.getContent());
				MiDrive.getInstance(this.activity).setInForeground(true);
				MiDrive.getInstance(this.activity);
				MiDrive.appName = pushContent;
			}
			startTargetActivity();
		}
		// Set after the check, so a later message 1 navigates directly.
		resumed = true;
	}

	/**
	 * A null notification is treated like an unknown type.
	 */
	private void startTargetActivity() {
		Intent intent = new Intent();
		Logger.info("SystemPushActivity startActivityWithAppIsRuning " + notification);
		// When the process is not running or MainActivity is not on top, the push content is
		// ignored and login opens.
		if (AppUtils.isAppProcessRunning(activity)) {
			if (AppUtils.isActivityOnTop(activity, MainActivity.class)) {
				// Type 3 opens an ad page and type 1 a notification detail screen; any other type,
				// including a null notification mapped to 0, just finishes the splash.
				switch (notification == null ? 0 : notification.getType()) {
				case 3:
					// For ads the content is itself JSON; an empty advertisementId finishes the
					// splash without opening anything.
					final String advertisementId = JSONObject.parseObject(notification.getContent()).getString("advertisementId");
					if (TextUtils.isEmpty(advertisementId)) {
						activity.finish();
						return;
					}

					intent.setClass(activity, WebViewActivity.class);
					intent.putExtra("url", buildAdvertisementUrl(activity, advertisementId));
					activity.startActivity(intent);
					break;
				case 1:
					intent.setClass(activity, NotifyMsgDetailActivity.class);
					intent.putExtra("notify_detail", notification.getContent());
					activity.startActivity(intent);
					break;
				default:
					break;
				}

				activity.finish();
			} else {
				intent.setClass(activity, LoginActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		} else {
			Intent i = new Intent(activity, LoginActivity.class);
			activity.startActivity(i);
			activity.finish();
		}
	}

	/**
	 * The ad id travels only inside the TokenRequestBody string, which becomes the last path
	 * segment after the configured host.
	 */
	private String buildAdvertisementUrl(Context context, String advertisementId) {
		AppConfigs.Interfaces apis = AppConfigLoader.getInstance(context).getConfig().interfaces;
        TokenRequestBody token = new TokenRequestBody(context);
		token.addParam("advertisementId", advertisementId);
        return apis.host + "/advertisementApi/goAdvertisementPage/" + token.toString();
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onDestroy(Activity activity) {
		// Only the bound screen clears state, so a late onDestroy from an older activity cannot
		// cancel the message or unbind a newer one.
		if (this.activity == activity) {
			handler.removeMessages(1);
			this.activity = null;
		}
	}

	/**
	 * Holds the manager weakly and forwards messages to it.
	 */
	private static class PushHandler extends Handler {

		/**
		 * Weak, so the handler does not by itself keep the manager reachable.
		 */
		private final WeakReference<SystemPushManager> activityRef;

		public PushHandler(SystemPushManager activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SystemPushManager activity = activityRef.get();
			// Manager gone: the message falls back to default Handler handling.
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			activity.handlePushMessage(msg);
		}

	}

}
