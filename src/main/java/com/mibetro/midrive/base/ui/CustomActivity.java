/*
 * Base activity that defers actions until it is at least started, runs runtime-permission requests
 * with rationale and denial dialogs, and sends a local broadcast when the app goes to the
 * background. runWhenResumed posts each action to the weakly holding handler. There the action
 * runs at once if the lifecycle is STARTED or RESUMED; otherwise it is queued, and onStart and
 * onResume drain the queue. Permission requests pass through requestPermissionsWithRationale and
 * showRationaleThenRequest, which store the grant and deny callbacks in fields.
 * onRequestPermissionsResult then delivers them through runWhenResumed, so only one request can be
 * pending at a time. onCreate must run before any of this, because it creates the handler.
 */
package com.mibetro.midrive.base.ui;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.ToastManager;
import com.mibetro.midrive.base.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CustomActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in onCreate and null before it. Every deferred action and queue drain is posted
     * through it.
     */
    public Handler handler;
    /**
     * Holds actions that runWhenResumed could not run because the activity was below STARTED.
     * runPendingTasks drains them in FIFO order.
     */
    private ConcurrentLinkedQueue<ThrowingAction> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Keeps only a weak reference, so pending messages do not hold the activity. Messages are
     * passed to onHandleMessage only while the activity exists and is not finishing.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<CustomActivity> activityRef;

        private ActivityHandler(CustomActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                CustomActivity smartActivity = activityRef.get();
                if (smartActivity != null && !smartActivity.isFinishing()) {
                    smartActivity.onHandleMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new ActivityHandler(this);

        getLifecycle().addObserver(ActivityManager.getInstance().createLifecycleObserver());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting defers the drain until after this callback returns. Draining in both onStart and
        // onResume runs tasks queued while stopped as soon as the activity is visible again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                runPendingTasks();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(new Runnable() {
            @Override
            public void run() {
                runPendingTasks();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked after super.onStop(). When ActivityManager reports the app in the background,
        // the broadcast carries the current time in milliseconds under back_ground_time.
        if (ActivityManager.getInstance().isInBackground()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mibetro.midrive.activity.allbackground").putExtra(
                    "back_ground_time", System.currentTimeMillis()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set just before ActivityCompat.requestPermissions and consumed in
     * onRequestPermissionsResult. A second request made before the result arrives overwrites them.
     */
    private ThrowingAction pendingGrantCallback;
    private ThrowingAction pendingDenyCallback;

    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Polls until the queue is empty, so tasks added during the drain also run. A failing task is
     * printed and does not stop the ones after it.
     */
    public void runPendingTasks() {
        while (true) {
            ThrowingAction task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null action is ignored. The action is always posted, so even when the activity is already
     * resumed it runs on a later turn of the main looper, not inside this call.
     */
    public void runWhenResumed(final ThrowingAction action) {
        if (action == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lifecycle activityLifeCycle = getLifecycle();
                if (activityLifeCycle.getCurrentState() == Lifecycle.State.STARTED
                        || activityLifeCycle.getCurrentState() == Lifecycle.State.RESUMED) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    pendingTasks.add(action);
                }
            }
        });
    }

    /**
     * Counts consecutive requestLocationPermission calls that found a permission or location
     * services missing. It is reset on success or when the denial dialog is shown.
     */
    public int deniedCount = 0;

    public void requestLocationPermission(
            String rationale, final String deniedMessage, final String settingsMessage,
            final ThrowingAction grantCallback, final ThrowingAction denyCallback) {
        // Success needs both location permissions granted and location services enabled; if any
        // one is missing, the request path below is taken.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && CommonUtils.isLocationEnabled(this)) {
            runWhenResumed(grantCallback);
            deniedCount = 0;
            return;
        }
        deniedCount++;
        // The third consecutive failing call shows deniedMessage instead of requesting. For
        // example, calls 1 and 2 request, call 3 shows the dialog and resets to 0, and call 4
        // requests again.
        if (deniedCount >= 3) {
            deniedCount = 0;
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(deniedMessage);
            dialog.setSingleButton(getString(R.string.know), null);
            dialog.show();
            return;
        }

        // Even after the permissions are granted, location services are checked again. If they are
        // off, the settings dialog appears and grantCallback does not run.
        requestPermissionsWithRationale(rationale, new ThrowingAction() {
            @Override
            public void run() throws Exception {
                if (!CommonUtils.isLocationEnabled(CustomActivity.this)) {
                    // show settings message
                    final MessageDialog gpsDialog = new MessageDialog(CustomActivity.this);
                    gpsDialog.setMessage(settingsMessage);
                    gpsDialog.setLeftButton(getString(R.string.cancel), null);
                    gpsDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openLocationSettings(CustomActivity.this);
                        }
                    });
                    gpsDialog.show();
                } else {
                    runWhenResumed(grantCallback);
                }
            }
        }, denyCallback, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs the callback if location services are enabled, otherwise offers to open the location settings.
     */
    public void runIfPermissionGranted(ThrowingAction callback, String settingsMessage) {
        if (CommonUtils.isLocationEnabled(CustomActivity.this)) {
            runWhenResumed(callback);
        } else {
            // show settings message
            final MessageDialog gpsDialog = new MessageDialog(CustomActivity.this);
            gpsDialog.setMessage(settingsMessage);
            gpsDialog.setLeftButton(getString(R.string.cancel), null);
            gpsDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.openLocationSettings(CustomActivity.this);
                }
            });
            gpsDialog.show();
        }
    }

    /**
     * Null or empty permissions count as granted. Otherwise only the permissions not yet granted
     * are passed on; if all are granted, the grant callback runs.
     */
    public void requestPermissionsWithRationale(
            final String rationale, ThrowingAction grantCallback, ThrowingAction denyCallback,
            final String... permissions) {
        if (permissions == null || permissions.length <= 0) {
            runWhenResumed(grantCallback);
            return;
        }
        List<String> deniedPermissions = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(p);
            }
        }
        if (deniedPermissions.size() > 0) {
            showRationaleThenRequest(rationale, grantCallback, denyCallback, deniedPermissions);
        } else {
            runWhenResumed(grantCallback);
        }
    }

    public void requestPermissions(ThrowingAction grantCallback, ThrowingAction denyCallback, String... permissions) {
        requestPermissionsWithRationale(null, grantCallback, denyCallback, permissions);
    }

    /**
     * Maps permissions to group labels, so related permissions share one label; unknown
     * permissions are returned unchanged.
     */
    public String getPermissionLabel(String permission) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return getString(R.string.permission_name_storage);
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return getString(R.string.permission_name_camera);
        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return getString(R.string.permission_name_location);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission) || Manifest.permission.CALL_PHONE.equals(permission)
                || Manifest.permission.READ_CALL_LOG.equals(permission) || Manifest.permission.WRITE_CALL_LOG.equals(permission)) {
            return getString(R.string.permission_name_phone);
        } else if (Manifest.permission.READ_CONTACTS.equals(permission) || Manifest.permission.WRITE_CONTACTS.equals(permission)
                || Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            return getString(R.string.permission_name_contacts);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return getString(R.string.permission_name_record_audio);
        } else {
            return permission;
        }
    }

    /**
     * Keying the map by label collapses permissions that share one; for example, COARSE and FINE
     * location give a single location label. HashMap order is unspecified, so label order can
     * vary. Returns null for a null or empty list.
     */
    public String joinPermissionLabels(List<String> deniedPermissions) {
        Map<String, String> labelPermissionMap = new HashMap<>();
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            for (String p : deniedPermissions) {
                labelPermissionMap.put(getPermissionLabel(p), p);
            }
            StringBuilder sb = new StringBuilder();
            for (String label : labelPermissionMap.keySet()) {
                if (sb.length() <= 0) {
                    sb.append(label);
                } else {
                    sb.append(", ").append(label);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * The rationale dialog appears only if at least one permission returns true from
     * shouldShowRequestPermissionRationale. The request itself still covers every permission in
     * the list. A default rationale is built from the labels of those rationale permissions only.
     */
    private void showRationaleThenRequest(String rationale, final ThrowingAction grantCallback, final ThrowingAction denyCallback, final List<String> permissions) {
        List<String> deniedRationale = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(CustomActivity.this, permission)) {
                deniedRationale.add(permission);
            }
        }
        if (deniedRationale.size() > 0) {
            if (TextUtils.isEmpty(rationale)) {
                rationale = getString(R.string.permission_rationale, joinPermissionLabels(deniedRationale));
            }
            final MessageDialog permissionDialog = new MessageDialog(CustomActivity.this);
            permissionDialog.setMessage(rationale);
            // Not cancelable, so the user must choose a button. With a null denyCallback, the
            // cancel button gets no listener.
            permissionDialog.setCancelable(false);
            permissionDialog.setLeftButton(getString(R.string.cancel),
                    denyCallback == null ? null : new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runWhenResumed(denyCallback);
                        }
                    });
            permissionDialog.setRightButton(getString(R.string.permission_query), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callbacks are stored only when the user chooses to request; cancelling
                    // leaves the earlier pending values untouched.
                    pendingGrantCallback = grantCallback;
                    pendingDenyCallback = denyCallback;
                    ActivityCompat.requestPermissions(CustomActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS);
                }
            });
            permissionDialog.show();
        } else {
            pendingGrantCallback = grantCallback;
            pendingDenyCallback = denyCallback;
            ActivityCompat.requestPermissions(CustomActivity.this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            List<String> deniedPermissions = new ArrayList<>();
            // grantResults is read in parallel with permissions. Empty arrays mean the request was
            // interrupted and are treated as a denial without the settings dialog.
            if (permissions == null || permissions.length <= 0
                    || grantResults == null || grantResults.length <= 0) {
                runWhenResumed(pendingDenyCallback);
                pendingGrantCallback = null;
                pendingDenyCallback = null;
                return;
            }
            if (permissions != null && permissions.length > 0) {
                // Each grantResults[i] is the result for permissions[i].
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }

            if (deniedPermissions.size() <= 0) {
                runWhenResumed(pendingGrantCallback);
                pendingGrantCallback = null;
                pendingDenyCallback = null;
            } else {
                // For example, if CAMERA and RECORD_AUDIO are denied, join holds both labels
                // separated by ", ", and that text is filled into both the title and the message.
                String join = joinPermissionLabels(deniedPermissions);
                String title = getString(R.string.permission_denied_title, join);
                String message = getString(R.string.permission_denied_messege, join);

                MessageDialog permissionMessageDialog = new MessageDialog(CustomActivity.this);
                permissionMessageDialog.setTitle(title);
                permissionMessageDialog.setMessage(message, Gravity.START | Gravity.TOP);
                permissionMessageDialog.setCancelable(false);
                permissionMessageDialog.setLeftButton(getString(R.string.permission_denied_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel runs the deny callback, if any, and clears both pending
                        // callbacks.
                        if (pendingDenyCallback != null) {
                            runWhenResumed(pendingDenyCallback);
                        }
                        pendingGrantCallback = null;
                        pendingDenyCallback = null;
                    }
                });
                // Opening settings leaves the pending callbacks in place; nothing in this method
                // runs them afterwards.
                permissionMessageDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.openAppDetailsSettings(CustomActivity.this);
                    }
                });
                permissionMessageDialog.show();
            }
        }
    }

    /**
     * Shows the toast through ToastManager with the application context rather than this activity.
     */
    public void showToast(String msg) {
        ToastManager.getInstance().show(BaseApplication.getAppContext(), msg);
    }

    /**
     * Hook for subclasses. ActivityHandler calls it only while the activity is not finishing.
     */
    public void onHandleMessage(Message msg) {
    }

    public boolean isFullscreenMode() {
        return false;
    }
}
