/*
 * Shared base for SIM-card notification bodies. It holds the device, plugin, IMSI, MSISDN, type
 * and SIM-type values that subclasses read when they build their text. It also offers launchers
 * that subclasses call from their click handlers. Each launcher builds an Intent for
 * WebViewActivity or the system dialer, and the web ones carry deviceId and imsi as extras, so
 * those fields must be set before a click is handled. Subclasses supply the title, message, action
 * label and clickability, while setNotifyMsg only stores the given message.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Intent;
import android.net.Uri;

import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;

public abstract class NotifySIMMsgBody implements NotifyMsgHandler {
    public String deviceId;
    public String plugin;
    public String imsi;
    public String msisdn;
    //通知类型
    public Integer type = 0;
    //sim 卡类型
    public Integer simType = 0;
    public NotifyMsg notifyMsg;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }


    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSimType() {
        return simType;
    }

    public void setSimType(Integer simType) {
        this.simType = simType;
    }

    @Override
    public void setNotifyMsg(NotifyMsg msg) {
        this.notifyMsg = msg;
    }

    @Override
    public String toString() {
        return "NotifySIMMsgBody{" +
                "deviceId=" + deviceId +
                ", plugin = " + plugin +
                ", imsi=" + imsi +
                ", msisdn=" + msisdn +
                ", type=" + type +
                ", simType=" + simType +
                '}';
    }

    /**
     * Sends url_type 2 instead of an explicit url, leaving WebViewActivity to choose the page.
     * Unlike the _PSM launchers, it passes no imsi_type and leaves the calling activity open.
     */
    public void requestRealNameVF(CustomActivity context) {
        Intent intentWeb = new Intent(context, WebViewActivity.class);
        intentWeb.putExtra("deviceId", deviceId);
        intentWeb.putExtra("imsi", imsi);
        intentWeb.putExtra("page_initial_title", context.getString(R.string.sm_h5_qr_auth_title));
        intentWeb.putExtra("url_type", 2);
        context.startActivity(intentWeb);
    }

    public void recharge(CustomActivity activity) {
        // The page URL comes from the loaded plugin configuration through getH5MobileData. The
        // calling activity stays open after the web page starts.
        PluginConfigs configs = PluginConfigLoader.getInstance(activity).getConfigs();
        String url = configs.getH5MobileData(activity);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("imsi", imsi);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("page_initial_title", activity.getString(R.string.sm_h5_qr_traffic_scan_title));
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Variant for simType 3. The URL is read directly from configs.paramList, and simType travels
     * as imsi_type. finish() closes the calling activity after the web page starts, so leaving the
     * page does not return to it.
     */
    public void requestRealNameVF_PSM(CustomActivity context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("imsi", imsi);
        intent.putExtra("imsi_type", simType);
        intent.putExtra("page_initial_title", context.getString(R.string.sm_h5_qr_auth_title));
        intent.putExtra("url", configs.paramList.h5SimRealnameAuth);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Same shape as the verification variant, but it loads paramList.h5MobileData under the
     * traffic-scan title. It also finishes the calling activity.
     */
    public void requestScanTraffic_PSM(CustomActivity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        PluginConfigs configs = PluginConfigLoader.getInstance(activity).getConfigs();
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("imsi", imsi);
        intent.putExtra("imsi_type", simType);
        intent.putExtra("page_initial_title", activity.getString(R.string.sm_h5_qr_traffic_scan_title));
        intent.putExtra("url", configs.paramList.h5MobileData);
        activity.startActivity(intent);
        activity.finish();
    }

    public void call(CustomActivity context) {
        // ACTION_DIAL only opens the dialer with the number filled in. The user still has to place
        // the call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + "4000000000");
        intent.setData(data);
        context.startActivity(intent);
    }
}
