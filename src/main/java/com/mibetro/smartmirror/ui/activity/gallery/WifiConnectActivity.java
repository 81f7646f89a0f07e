/*
 * Helps the phone join the recorder device's Wi-Fi and returns to the gallery once it has. With
 * the auto_connect extra it enables Wi-Fi if needed and then joins the device SSID built from the
 * plugin and device id; otherwise it goes straight to an error view that shows the current network
 * and a button to the setup guide. MSG_CHECK_WIFI polling, started 1 s after resume or after a
 * join attempt and repeated every 3 s, checks whether the SSID matches the device. The connecting
 * flag, set by startConnecting and cleared by showConnectError, keeps onResume from starting that
 * polling mid-attempt.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.AppWifiManager;
import com.mibetro.midrive.base.service.WifiConnector;
import com.mibetro.midrive.base.service.WifiEnabler;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.util.MediaHelper;

public class WifiConnectActivity extends BaseDeviceActivity {
    /**
     * Each time it is handled, the message schedules the next check 3000 ms later, until onPause
     * removes it.
     */
    private static final int MSG_CHECK_WIFI = 1;
    private ImageView stateIcon;
    private TextView stateInfo;
    private TextView currentWifi;
    private View gotoConnectButton;
    /**
     * True from startConnecting until showConnectError.
     */
    private boolean connecting;
    private boolean autoConnect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_wifi_connect);
        setTitle(getString(R.string.sm_connect_error_info, MediaHelper.getProductForm(getPlugin(), this)));
        // Only when true does the activity try to connect by itself.
        autoConnect = getIntent().getBooleanExtra("auto_connect", false);
        bindViews();
        if (autoConnect) {
            startConnecting();
        } else {
            showConnectError();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the activity is not in front.
        handler.removeMessages(MSG_CHECK_WIFI);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped during an attempt, because the connector's callback starts polling itself.
        if (!connecting) {
            handler.removeMessages(MSG_CHECK_WIFI);
            handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
        }
    }

    private void bindViews() {
        stateIcon = (ImageView) findViewById(R.id.state_icon);
        stateInfo = (TextView) findViewById(R.id.state_info);
        currentWifi = (TextView) findViewById(R.id.current_wifi);
        gotoConnectButton = findViewById(R.id.goto_connect);
        gotoConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(createIntent(GuideStepOneActivity.class));
            }
        });
    }

    private void startConnecting() {
        connecting = true;
        stateIcon.setImageResource(R.mipmap.sm_ic_wifi_connect_refresh);
        stateInfo.setText(R.string.sm_connecting);
        // Spins the icon around its centre, one turn per second, until showConnectError clears it.
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        stateIcon.setAnimation(animation);
        animation.start();

        // Wi-Fi is turned on first if needed; only a successful enable goes on to connectDevice.
        if (!AppWifiManager.getInstance(this).isWifiEnabled()) {
            enableWifi();
        } else {
            connectDevice();
        }
    }

    public void enableWifi() {
        WifiEnabler wifiEnabler = new WifiEnabler(AppWifiManager.getInstance(this), new ThrowingConsumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    connectDevice();
                } else {
                    showConnectError();
                }
            }
        });
        wifiEnabler.connect();
    }

    public void connectDevice() {
        WifiConnector wifiConnector = new WifiConnector(AppWifiManager.getInstance(this), new ThrowingBiConsumer<Boolean, Integer>() {
            @Override
            public void accept(Boolean aBoolean, Integer reason) throws Exception {
                // The result and reason are ignored: success is judged by the SSID check, which
                // also starts polling.
                handler.removeMessages(MSG_CHECK_WIFI);
                handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
                checkDeviceConnected();
            }
        });
        String deviceSSid = MediaHelper.buildSsid(this, getPlugin(), getCurrentDeviceId());
        wifiConnector.connect(deviceSSid, null);
    }

    public void showConnectError() {
        // Stops the spinner and shows the question icon, the error text and the button to the
        // setup guide.
        connecting = false;
        stateIcon.clearAnimation();
        stateIcon.setImageResource(R.mipmap.sm_ic_wifi_connect_question);
        stateInfo.setText(getString(R.string.sm_connect_error_info, MediaHelper.getProductForm(getPlugin(), this)));
        currentWifi.setVisibility(View.VISIBLE);
        if (CommonUtils.isWifiConnected(this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            String wifiSSID = wifiManager.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(wifiSSID)) {
                // Android reports a UTF-8 SSID inside double quotes, so one pair is stripped:
                // "\"Home\"" becomes Home.
                if (wifiSSID.length()>=2 && wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                    wifiSSID = wifiSSID.replaceFirst("\"","");
                    wifiSSID = wifiSSID.substring(0,wifiSSID.length()-1);
                }
            }else {
                wifiSSID = "";
            }
            SpannableString spannableString = new SpannableString(getString(R.string.sm_connect_current_wifi,wifiSSID));
            Drawable drawable = getResources().getDrawable(R.mipmap.sm_ic_wifi_grey);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The first two characters of the formatted text are drawn as the grey Wi-Fi icon.
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            currentWifi.setText(spannableString);
        } else {
            // Distinguishes Wi-Fi on but not joined from Wi-Fi switched off.
            if (CommonUtils.isWifiEnabled(this)) {
                currentWifi.setText(R.string.sm_connect_nothing);
            } else {
                currentWifi.setText(R.string.sm_connect_no_wifi);
            }
        }
        gotoConnectButton.setVisibility(View.VISIBLE);
    }

    public void checkDeviceConnected() {
        // A match leaves for the gallery; any other network refreshes the error view.
        if (MediaHelper.isSsidMatchingDevice(this, getPlugin())) {
            backToGalleryMain();
        } else {
            showConnectError();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MSG_CHECK_WIFI) {
            // The next check is scheduled before this one runs, so polling goes on until onPause
            // removes it.
            handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 3000);
            checkDeviceConnected();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole gallery instead of only closing this screen.
        exitGallery();
    }
}
