/*
 * Notice that the SIM was inserted into an illegal device. The message names the device by a
 * prefix chosen from the plugin string followed by the last four characters of deviceId. A view
 * click opens the dialer through the inherited call() helper.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

/**
 * sim卡插入非法设备通知
 */
public class NotifySimInsertIllegalDeviceBody extends NotifySIMMsgBody {
    public NotifySimInsertIllegalDeviceBody() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_insert_illegal_device);
    }

    @Override
    public String getMessage(Context context) {
        StringBuilder deviceName = new StringBuilder();
        // plugin.equals throws if plugin is null, so plugin must be set. Only one plugin value
        // selects a different prefix, and every other value, listed or not, gets the shared
        // default prefix.
        if (plugin.equals("MJSmartMirror")) {
            deviceName.append("MAIOS-");
        } else if (plugin.equals("70maiSmartMirror")) {
            deviceName.append("70mai-");
        } else if (plugin.equals("70mai2SmartMirror")) {
            deviceName.append("MAIOS-");
        } else if (plugin.equals("70mai3SmartMirror")) {
            deviceName.append("MAIOS-");
        } else if (plugin.equals("70mai4SmartMirror")) {
            deviceName.append("MAIOS-");
        } else if (plugin.equals("70mai5SmartMirror")) {
            deviceName.append("MAIOS-");
        } else if (plugin.equals("70mai6SmartMirror")) {
            deviceName.append("MAIOS-");
        } else {
            deviceName.append("MAIOS-");
        }
        // deviceId must be at least four characters long, or substring throws.
        deviceName.append(deviceId.substring(deviceId.length() - 4));
        return context.getString(R.string.sm_notify_insert_illegal_device_body, deviceName.toString());
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {
        call(context);
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.sm_notify_action_call);
    }

    @Override
    public boolean canClick() {
        return true;
    }

    @Override
    public void handleOnClick(Context context) {
    }
}
