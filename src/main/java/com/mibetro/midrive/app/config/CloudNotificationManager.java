/*
 * Turns a cloud notification, given as JSON with a type, title, text and content, into a screen
 * the user sees: type 1 leads to a message detail screen, type 3 to an advertisement web page, and
 * type 2 only gets an informational dialog. showNotification acts at once, either starting the
 * target screen or re-entering the app through SplashActivity or the launch intent after stashing
 * the JSON in MiDrive.appName. deferNotification either stashes the JSON in the same way or
 * registers resumedListener, which shows a dialog on the next resumed activity. The JSON from the
 * last show or defer call is kept in a shared field for that listener. This manager never stacks a
 * second dialog over one it is still showing.
 */
package com.mibetro.midrive.app.config;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.CloudNotification;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.ui.activity.NotifyMsgDetailActivity;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.app.ui.activity.login.SplashActivity;
import com.mibetro.midrive.app.ui.view.NotifyDialog;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.ui.ActivityManager;
import com.mibetro.midrive.base.ui.CustomActivity;

public class CloudNotificationManager {

    /**
     * Created on the first getInstance call with that call's context; later calls return the same
     * object and ignore their context argument.
     */
    private static CloudNotificationManager instance;

    private Context context;

    /**
     * Last JSON passed to showNotification or deferNotification. resumedListener parses it only
     * when it fires, so a later call replaces what a pending listener will show.
     */
    private String notificationJson;
    /**
     * Most recent dialog this manager created; its isShowing state guards every path that would
     * open another one.
     */
    private NotifyDialog notifyDialog;

    /**
     * Registered by deferNotification for the RESUMED state. It removes itself once its dialog is
     * shown or the stored JSON has no usable type, so each deferral yields at most one dialog.
     */
    private ThrowingBiConsumer<CustomActivity, Lifecycle.State> resumedListener = new ThrowingBiConsumer<CustomActivity, Lifecycle.State>() {
        @Override
        public void accept(final CustomActivity activity, Lifecycle.State event) throws Exception {
            if (notifyDialog != null && notifyDialog.isShowing()) {
                return;
            }

            // Only a resumed activity hosts the dialog; in any other state the listener stays
            // registered and waits for the next callback.
            if (activity != null && activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                // Parsed at callback time rather than at registration, so the latest stored JSON
                // is the one displayed.
                final CloudNotification notification = JSONObject.parseObject(notificationJson, CloudNotification.class);
                if (notification == null || notification.getType() == null) {
                    unregisterResumedListener();
                    return;
                }
                notifyDialog = new NotifyDialog(activity);
                notifyDialog.setTitleText(notification.getTitle());
                notifyDialog.setContentText(notification.getText());
                notifyDialog.setConfirmButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notification.getType() == 1) {
                            NotifyMsg msg = JSONObject.parseObject(notification.getContent(), NotifyMsg.class);
                            if (msg == null) {
                                return;
                            }
                            // A message with no user id, or one that differs from the logged-in
                            // token's user id, counts as expired and only produces a toast; for
                            // example, id "a" against token user "b" stops here.
                            if (msg.getUserId() == null || !msg.getUserId().equals(MiDrive.getInstance(activity).getUserToken().getUserID())) {
                                activity.showToast(activity.getString(R.string.notification_expired));
                                return;
                            }
                            // The raw content JSON is handed on under notify_detail for the detail
                            // screen to parse.
                            Intent intent = new Intent(context, NotifyMsgDetailActivity.class);
                            intent.putExtra("notify_detail", notification.getContent());
                            activity.startActivity(intent);
                        } else if (notification.getType() == 3) {
                            JSONObject contentJson = JSONObject.parseObject(notification.getContent());
                            // Type 3 content must be a JSON object carrying advertisementId; an
                            // empty or missing id makes the button do nothing.
                            String advertisementId = contentJson.getString("advertisementId");

                            if (TextUtils.isEmpty(advertisementId)) {
                                return;
                            }

                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("url", buildAdvertisementUrl(activity, advertisementId));
                            activity.startActivity(intent);
                        }
                    }
                }, getActionText(notification.getType()));
                // The listener is removed only once the dialog is actually on screen, which ends
                // this deferral.
                notifyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        unregisterResumedListener();
                    }
                });
                notifyDialog.show();
            }
        }
    };

    public static CloudNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudNotificationManager(context);
        }
        return instance;
    }

    public CloudNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * 云端通知 直接显示
     */
    public void showNotification(String notificationJson) {
        // Also stored here, so a listener registered by an earlier deferNotification reads this
        // JSON when it fires.
        this.notificationJson = notificationJson;
        CloudNotification notification = JSON.parseObject(notificationJson, CloudNotification.class);
        if (notification == null || notification.getType() == null) {
            return;
        }

        // Type 1: with the process running and MainActivity on top, the detail screen opens
        // straight away. Otherwise the JSON is stashed and the app is entered through
        // SplashActivity if the process is running, or through the package's launch intent if it
        // is not.
        if (notification.getType() == 1) {
            if (AppUtils.isAppProcessRunning(context)) {
                if (AppUtils.isActivityOnTop(context, MainActivity.class)) {
                    Intent intent = new Intent(context, NotifyMsgDetailActivity.class);
                    // NEW_TASK is required because the held context need not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("notify_detail", notification.getContent());
                    context.startActivity(intent);
                } else {
                    MiDrive.getInstance(context).setInForeground(true);

                    MiDrive.getInstance(context).appName = notificationJson;

                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CLEAR_TASK combined with NEW_TASK empties the existing task, so
                    // SplashActivity becomes its root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            } else {
                MiDrive.getInstance(context).setInForeground(true);

                MiDrive.getInstance(context).appName = notificationJson;

                Intent intent = MiDrive.getInstance(context).getPackageManager().
                        getLaunchIntentForPackage(MiDrive.getInstance(context).getPackageName());
                // setFlags replaces any flags the launch intent already carried.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                context.startActivity(intent);
            }
        } else if (notification.getType() == 2) {

        } else if (notification.getType() == 3) {
            // Same routing as type 1, but the advertisementId is checked only while the process is
            // running; without a process the JSON is stashed unchecked.
            if (AppUtils.isAppProcessRunning(context)) {
                JSONObject contentJson = JSONObject.parseObject(notification.getContent());
                String advertisementId = contentJson.getString("advertisementId");
                if (TextUtils.isEmpty(advertisementId)) {
                    return;
                }

                if (AppUtils.isActivityOnTop(context, MainActivity.class)) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", buildAdvertisementUrl(context, advertisementId));
                    context.startActivity(intent);
                } else {
                    MiDrive.getInstance(context).setInForeground(true);

                    MiDrive.getInstance(context).appName = notificationJson;

                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            } else {
                MiDrive.getInstance(context).setInForeground(true);

                MiDrive.getInstance(context).appName = notificationJson;

                Intent intent = MiDrive.getInstance(context).getPackageManager().
                        getLaunchIntentForPackage(MiDrive.getInstance(context).getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                context.startActivity(intent);
            }
        }
    }

    /**
     * 云端通知 延后显示
     */
    public void deferNotification(String notificationJson) {
        // Kept for resumedListener, which reads it only when an activity next resumes.
        this.notificationJson = notificationJson;
        final CloudNotification notification = JSON.parseObject(notificationJson, CloudNotification.class);
        if (notification == null || notification.getType() == null) {
            return;
        }

        // When MainActivity is not on top, the JSON is stashed and the pending-sync flag is set.
        // When it is on top, the dialog waits for the next RESUMED lifecycle event.
        if (!AppUtils.isActivityOnTop(context, MainActivity.class)) {
            MiDrive.getInstance(context).setHasPendingSync(true);
            MiDrive.getInstance(context).appName = notificationJson;
        } else {
            ActivityManager.getInstance().addLifecycleListener(Lifecycle.State.RESUMED, resumedListener);
        }
    }

    /**
     * Types 1 and 3 get the notification_see label and any other value gets notification_know.
     * Unboxing a null type would throw, so callers check for null before calling.
     */
    private String getActionText(Integer type) {
        if (type == 1) {
            return context.getString(R.string.notification_see);
        } else if (type == 2) {
            return context.getString(R.string.notification_know);
        } else if (type == 3) {
            return context.getString(R.string.notification_see);
        } else {
            return context.getString(R.string.notification_know);
        }
    }

    private void unregisterResumedListener() {
        // Removes the same listener object that deferNotification added.
        ActivityManager.getInstance().removeLifecycleListener(Lifecycle.State.RESUMED, resumedListener);
    }

    /**
     * Acts on a notification from MainActivity without any dialog. Type 1 applies the same user-id
     * check and opens the detail screen, type 3 opens the advertisement page, and other types do
     * nothing.
     */
    public void openNotification(String notificationJson, MainActivity activity) {
        CloudNotification notification = JSON.parseObject(notificationJson, CloudNotification.class);
        if (notification == null || notification.getType() == null) {
            return;
        }

        if (notification.getType() == 1) {
            NotifyMsg msg = JSON.parseObject(notification.getContent(), NotifyMsg.class);
            if (msg == null) {
                return;
            }
            if (msg.getUserId() == null || !msg.getUserId().equals(MiDrive.getInstance(activity).getUserToken().getUserID())) {
                activity.showToast(activity.getString(R.string.notification_expired));
                return;
            }
            Intent intent = new Intent(context, NotifyMsgDetailActivity.class);
            intent.putExtra("notify_detail", notification.getContent());
            activity.startActivity(intent);
        } else if (notification.getType() == 2) {

        } else if (notification.getType() == 3) {
            JSONObject contentJson = JSONObject.parseObject(notification.getContent());
            String advertisementId = contentJson.getString("advertisementId");
            if (TextUtils.isEmpty(advertisementId)) {
                return;
            }

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", buildAdvertisementUrl(context, advertisementId));
            activity.startActivity(intent);
        }
    }

    /**
     * Shows a confirm dialog on the given MainActivity for types 1, 2 and 3. It returns without a
     * dialog when one from this manager is already showing, and for type 3 also when the
     * advertisementId is empty.
     */
    public void showDialogNotification(final String notificationJson, final MainActivity activity) {
        final CloudNotification notification = JSON.parseObject(notificationJson, CloudNotification.class);
        if (notification == null || notification.getType() == null) {
            return;
        }

        if (notification.getType() == 1) {
            // Parsed before the dialog exists; a null result still shows the dialog, but its
            // button then does nothing.
            final NotifyMsg msg = JSON.parseObject(notification.getContent(), NotifyMsg.class);

            if (notifyDialog != null && notifyDialog.isShowing()) {
                return;
            }
            notifyDialog = new NotifyDialog(activity);
            notifyDialog.setTitleText(notification.getTitle());
            notifyDialog.setContentText(notification.getText());
            notifyDialog.setConfirmButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (msg == null) {
                        return;
                    }
                    if (msg.getUserId() == null || !msg.getUserId().equals(MiDrive.getInstance(activity).getUserToken().getUserID())) {
                        activity.showToast(activity.getString(R.string.notification_expired));
                        return;
                    }
                    Intent intent = new Intent(activity, NotifyMsgDetailActivity.class);
                    intent.putExtra("notify_detail", notification.getContent());
                    activity.startActivity(intent);
                }
            }, activity.getString(R.string.notification_see));
            notifyDialog.show();
        } else if (notification.getType() == 2) {

            if (notifyDialog != null && notifyDialog.isShowing()) {
                return;
            }
            notifyDialog = new NotifyDialog(activity);
            notifyDialog.setTitleText(notification.getTitle());
            notifyDialog.setContentText(notification.getText());
            // Type 2 is informational, so the button carries only the notification_know label.
            notifyDialog.setConfirmButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, context.getString(R.string.notification_know));
            notifyDialog.show();
        } else if (notification.getType() == 3) {
            JSONObject contentJson = JSONObject.parseObject(notification.getContent());
            final String advertisementId = contentJson.getString("advertisementId");
            if (TextUtils.isEmpty(advertisementId)) {
                return;
            }

            if (notifyDialog != null && notifyDialog.isShowing()) {
                return;
            }
            notifyDialog = new NotifyDialog(activity);
            notifyDialog.setTitleText(notification.getTitle());
            notifyDialog.setContentText(notification.getText());
            notifyDialog.setConfirmButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", buildAdvertisementUrl(activity, advertisementId));
                    activity.startActivity(intent);
                }
            }, context.getString(R.string.notification_see));
            notifyDialog.show();
        }
    }

    /**
     * Joins the configured interfaces.host, the fixed path and the string form of a
     * TokenRequestBody that holds advertisementId. For example, host h gives
     * h/advertisementApi/goAdvertisementPage/ followed by that string.
     */
    private String buildAdvertisementUrl(Context context, String advertisementId) {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;

        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("advertisementId", advertisementId);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(interfaces.host).
                append("/advertisementApi/goAdvertisementPage/").
                append(params.toString());

        return urlBuilder.toString();
    }
}
