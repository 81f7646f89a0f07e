/*
 * Drives the device binding guide through progress, timeout, denied, connecting, connect-fail and
 * success screens, all on one layout. Steps are timed by handler messages: MSG_PROGRESS_TICK
 * counts a 30-second authorisation window while the presenter loads, and MSG_CONNECT_TICK runs a
 * short connect bar while the presenter refreshes. Timeout, denial, failure and success arrive as
 * handler messages, and each switches the screen through setState. verifyWifiConnection copies the
 * device's MAC, SSID and a derived nickname into the presenter. stopBinding freezes everything by
 * setting stopped, which both onHandleMessage and setState check first.
 */
package com.mibetro.dashcam.ui.activity.bind;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.presenter.DevicePresenter;
import com.mibetro.dashcam.ui.presenter.impl.DeviceBindPresenter;
import com.mibetro.dashcam.ui.presenter.impl.DevicePresenterImpl;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.dashcam.util.DashCamUtils;

public class BindActivity extends GuideBaseActivity {

    /**
     * UI states given to setState; each one sets the visibility of every status view, so the views
     * never keep settings from an earlier state.
     */
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_TIMEOUT = 1;
    public static final int STATE_DENIED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_SUCCESS = 5;

    /**
     * Handler codes read in onHandleMessage. This class itself posts only MSG_PROGRESS_TICK and
     * MSG_CONNECT_TICK; the other four are only handled here.
     */
    private static final int MSG_PROGRESS_TICK = 0;
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_DENIED = 2;
    private static final int MSG_CONNECT_TICK = 3;
    private static final int MSG_CONNECT_FAIL = 4;
    private static final int MSG_SUCCESS = 5;

    private DevicePresenter presenter;
    /**
     * Once set by stopBinding, it is never cleared in this class, so later messages and state
     * changes are ignored for the rest of the activity's life.
     */
    private boolean stopped;
    /**
     * Records that MSG_SUCCESS arrived, so a connect animation still running can show success when
     * its bar goes past 100.
     */
    private boolean connectSucceeded;

    private View progressContainer;
    private RoundProgressBar progressBar;
    private View progressText;
    private TextView timerText;
    private ImageView statusIcon;
    private TextView statusInfo;
    private View statusWarn;
    private View statusConnecting;
    private View authInfoContainer;
    private View connectTip;
    private View enterButton;
    private View btnContainer;
    private View cancelButton;
    private TextView retryButton;

    private int state = STATE_PROGRESS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_guide_bind);
        setTitle(R.string.dc_guide_bind_title);
        initViews();
        // Some plugin names use DeviceBindPresenter; all others fall back to DevicePresenterImpl.
        if ("MAIHisiDashCam".equals(getPluginName())
                || "MAIHisiMirrorDashCam".equals(getPluginName())
                || "MAIHisiDashCam2".equals(getPluginName())
                || "MAIStreamMediaDashCam".equals(getPluginName())) {
            presenter = new DeviceBindPresenter(this);
        } else {
            presenter = new DevicePresenterImpl(this);
        }
        // An empty message has arg1 0, so the first tick after 300 ms enters the progress state
        // and calls presenter.load().
        handler.sendEmptyMessageDelayed(MSG_PROGRESS_TICK, 300);
    }

    private void initViews() {
        progressContainer = findViewById(R.id.progress_container);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        timerText = findViewById(R.id.timer);
        statusIcon = findViewById(R.id.status_icon);
        statusInfo = findViewById(R.id.status_info);
        statusWarn = findViewById(R.id.status_warn);
        statusConnecting = findViewById(R.id.status_connecting);
        authInfoContainer = findViewById(R.id.auth_info_container);
        connectTip = findViewById(R.id.connect_tip);
        enterButton = findViewById(R.id.enter);
        btnContainer = findViewById(R.id.btn_container);
        cancelButton = findViewById(R.id.cancel);
        retryButton = findViewById(R.id.retry);
        // These plugins show extra auth text lines, with custom wording for one of them. Every
        // other plugin shows the auth icon picked below, and unknown names keep the layout's
        // default image.
        if ("MAIDashCam".equals(getPluginName())
                || "MAIHisiDashCam2".equals(getPluginName())
                || "MAIDashCam1s".equals(getPluginName())) {
            TextView text = findViewById(R.id.auth_info3);
            if ("MAIHisiDashCam2".equals(getPluginName())) {
                text.setText(R.string.dc_70mai_guide_bind_auth_info3_dr0007);
            }
            text.setVisibility(View.VISIBLE);
            findViewById(R.id.auth_info4).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.auth_info2).setVisibility(View.VISIBLE);
            ImageView authIcon = findViewById(R.id.auth_icon);
            authIcon.setVisibility(View.VISIBLE);
            if ("MJDashCam".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_device_auth);
            } else if ("MJMirrorDashCam".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_mj_mirror_device_auth);
            } else if ("MJDashCam1s".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_midrv2_device_auth);
            } else if ("MAIHisiDashCam".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_hisi_device_auth);
            } else if ("MAIHisiMirrorDashCam".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_auth);
            } else if ("MAIStreamMediaDashCam".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_auth);
            }else if ("MaiDashCamLowCostDown".equals(getPluginName())) {
                authIcon.setImageResource(R.mipmap.dc_ic_mailowcost_device_auth);
            }
        }
    }

    /**
     * Sets stopped before resetting the presenter, so any callback the reset triggers can no
     * longer change the screen.
     */
    public void stopBinding() {
        stopped = true;
        presenter.reset();
    }

    public boolean isProgressState() {
        return state == STATE_PROGRESS;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * Does nothing after stopBinding. Otherwise it records the state and rewrites all the views;
     * the progress value is used only by the progress and connecting states.
     */
    private void setState(int newState, int progress) {
        if (stopped) {
            return;
        }
        state = newState;
        switch (state) {
            case STATE_PROGRESS:
                setTitle(R.string.dc_guide_bind_title);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.GONE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                btnContainer.setVisibility(View.GONE);

                showAuthInfo();
                progressBar.setProgress(progress);
                // The bar's 0 to 100 maps to 0 to 30 seconds with integer division: progress 50
                // gives 15, and progress 100 gives 30.
                timerText.setText("" + progress * 30 / 100);
                break;
            case STATE_TIMEOUT:
            case STATE_DENIED:
                setTitle(R.string.dc_guide_bind_title);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                // Timeout and denied share one layout; only the warning line and the message text
                // differ.
                statusWarn.setVisibility(state == STATE_DENIED ? View.VISIBLE : View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                btnContainer.setVisibility(View.VISIBLE);

                hideAuthInfo();
                statusIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_warn);
                statusInfo.setText(state == STATE_DENIED ? R.string.dc_guide_bind_auth_deny : R.string.dc_guide_bind_auth_timeout);
                // Listeners are set again on each entry because cancel and retry are shared with
                // the connect-fail state, where retry does something else.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.dc_guide_bind_auth_retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry after timeout or denial posts a tick with arg1 0, which restarts
                        // the progress from zero and calls presenter.load() again.
                        handler.sendEmptyMessage(MSG_PROGRESS_TICK);
                    }
                });
                break;
            case STATE_CONNECTING:
                setTitle(R.string.dc_guide_bind_connect);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.VISIBLE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                btnContainer.setVisibility(View.GONE);

                hideAuthInfo();
                progressBar.setProgress(progress);
                statusInfo.setText(R.string.dc_guide_bind_connecting);
                break;
            case STATE_CONNECT_FAIL:
                setTitle(R.string.dc_guide_bind_connect);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                btnContainer.setVisibility(View.VISIBLE);

                hideAuthInfo();
                statusIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_fail);
                statusInfo.setText(R.string.dc_guide_bind_connect_fail);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry after a connect failure restarts the connect bar from zero, which
                        // calls presenter.refresh() again.
                        handler.sendEmptyMessage(MSG_CONNECT_TICK);
                    }
                });
                break;
            case STATE_SUCCESS:
                setTitle(R.string.dc_guide_bind_connect_success);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);
                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.VISIBLE);
                btnContainer.setVisibility(View.GONE);

                hideAuthInfo();
                statusIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_success);
                statusInfo.setText(R.string.dc_guide_bind_connect_success);
                break;
        }
    }

    /**
     * The enter button appears only in the success state, but its listener can be set at any time.
     */
    public void setEnterListener(View.OnClickListener listener) {
        enterButton.setOnClickListener(listener);
    }

    /**
     * The visibility check keeps the fade from restarting on every 300 ms progress tick; it plays
     * only when the panel was hidden.
     */
    private void showAuthInfo() {
        if (authInfoContainer.getVisibility() != View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
            animation.setDuration(100);
            authInfoContainer.setAnimation(animation);
            animation.start();
        }
    }

    /**
     * Runs only when the panel is visible, so repeat calls from later states do nothing.
     */
    private void hideAuthInfo() {
        if (authInfoContainer.getVisibility() == View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.GONE);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
            animation.setDuration(100);
            authInfoContainer.setAnimation(animation);
            animation.start();
        }
    }

    /**
     * Returns true only when the phone is on a network whose SSID contains the plugin's model
     * prefix and the MAC can be read; in that case the presenter's device is filled in. An
     * unreadable MAC shows a permission dialog and returns false. Any other case opens the
     * connect-error screen and returns false.
     */
    public boolean verifyWifiConnection() {
        if (CommonUtils.isWifiConnected(this)) {
            WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String ssid = info.getSSID();
            String bssid = info.getBSSID().toLowerCase();
            if (!TextUtils.isEmpty(ssid) && ssid.contains(DashCamUtils.getModelPrefix(getPluginName()))) {
                //获取不到设备的MAC地址时，弹出提示框，让用户去应用设置中更改权限。
                if (DashCamUtils.isEmptyOrDefaultMac(bssid)) {
                    MessageDialog wifiDialog = new MessageDialog(this);
                    wifiDialog.setMessage(getString(R.string.cont_get_mac_may_no_location_permission));
                    wifiDialog.setCancelable(false);
                    wifiDialog.setLeftButton(getString(R.string.permission_denied_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitGuide(true);
                        }
                    });
                    wifiDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openAppDetailsSettings(BindActivity.this);
                            exitGuide(true);
                        }
                    });
                    wifiDialog.show();
                    return false;
                }
                // nickName = "{product name}-{MAC后4位}"
                String nickName = DashCamUtils.getPluginName(this, getPluginName()) + "-"
                        + bssid.substring(bssid.length() - 5, bssid.length() - 3) + bssid.substring(bssid.length() - 2);
                // The nickname joins the product name to the last two MAC octets without the
                // colon: aa:bb:cc:dd:ee:ff has length 17, so substring(12,14) gives ee and
                // substring(15) gives ff, making name-eeff. The lowercased MAC also becomes the
                // device id and the BSSID.
                presenter.getDevice().setDeviceId(bssid);
                presenter.getDevice().setSsid(ssid);
                presenter.getDevice().setNickName(nickName);
                presenter.getDeviceInfo().setBssid(bssid);
                return true;
            }
        }

        // This is reached when Wi-Fi is not connected or the SSID lacks the model prefix.
        startActivity(createIntent(ConectErrorActivity.class));
        return false;
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (stopped) {
            return;
        }
        switch (msg.what) {
            case MSG_PROGRESS_TICK:
                // arg1 0 starts a load and schedules tick 1. Ticks 1 to 100 each redraw the bar
                // and schedule the next one 300 ms later, so the count takes about 30 seconds.
                int progress = msg.arg1;
                if (progress <= 0) {
                    setState(STATE_PROGRESS, 0);
                    presenter.load();
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_PROGRESS_TICK, 1, 0), 300);
                } else if (progress <= 100) {
                    setState(STATE_PROGRESS, progress);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_PROGRESS_TICK, progress + 1, 0), 300);
                }
                break;
            case MSG_TIMEOUT:
                // Pending progress ticks are removed first; otherwise a queued tick would switch
                // the screen back to progress.
                handler.removeMessages(MSG_PROGRESS_TICK);
                setState(STATE_TIMEOUT, 0);
                break;
            case MSG_DENIED:
                handler.removeMessages(MSG_PROGRESS_TICK);
                setState(STATE_DENIED, 0);
                break;
            case MSG_CONNECT_TICK:
                // arg1 0 calls presenter.refresh() and jumps to 5 after 60 ms. Each later tick
                // adds 5 every 50 ms, so 5, 10, ... 100, and then 105 goes past the end.
                progress = msg.arg1;
                if (progress <= 0) {
                    setState(STATE_CONNECTING, 0);
                    presenter.refresh();
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT_TICK, 5, 0), 60);
                } else if (progress <= 100) {
                    setState(STATE_CONNECTING, progress);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT_TICK, progress + 5, 0), 50);
                } else if (connectSucceeded) {
                    setState(STATE_SUCCESS, 0);
                }
                break;
            case MSG_CONNECT_FAIL:
                // Pending connect ticks are removed so the bar cannot draw over the failure
                // screen.
                handler.removeMessages(MSG_CONNECT_TICK);
                setState(STATE_CONNECT_FAIL, 0);
                break;
            case MSG_SUCCESS:
                // The presenter is released as soon as success arrives, whatever the animation is
                // doing.
                connectSucceeded = true;
                presenter.release();
                // While connect ticks are still queued, the last tick shows success instead, so
                // the bar finishes before the success screen appears.
                if (!handler.hasMessages(MSG_CONNECT_TICK)) {
                    setState(STATE_SUCCESS, 0);
                }
                break;
        }
    }
}
