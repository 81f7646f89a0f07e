/*
 * Notice for a SIM moved into a new device. getMessage() builds a device label from a plugin-based
 * prefix and the last four characters of deviceId, then picks a four-character number suffix. It
 * also adds the product form that MediaHelper returns for the plugin. The notice offers no action
 * and is not clickable.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.util.MediaHelper;

/**
 * sim卡插入新设备通知
 */
public class NotifySimMoveInDeviceBody extends NotifySIMMsgBody {
    public NotifySimMoveInDeviceBody() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_device_move_in);
    }


    @Override
    public String getMessage(Context context) {
        StringBuilder deviceName = new StringBuilder();
        // Calls equals on plugin, so a null plugin throws here. The prefix choice is the same as
        // in NotifySimInsertIllegalDeviceBody.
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
        deviceName.append(deviceId.substring(deviceId.length() - 4));
        String imsi_last4 = "";
        // The last four characters of msisdn are used only for simType 2 with a non-empty msisdn;
        // otherwise imsi must hold at least four characters. The variable keeps the imsi_last4
        // name even when it holds MSISDN digits.
        if (simType == 2 && !TextUtils.isEmpty(msisdn)) {
            imsi_last4 = msisdn.substring(msisdn.length() - 4);
        } else {
            imsi_last4 = imsi.substring(imsi.length() - 4);
        }
        return context.getString(R.string.sm_notify_device_move_in_body, deviceName.toString(), MediaHelper.getProductForm(plugin, context), imsi_last4);
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {

    }

    @Override
    public String toString() {
        return "NotifySimMoveInDeviceBody{" +
                '}' + super.toString();
    }

    @Override
    public boolean canClick() {
        return false;
    }

    @Override
    public String getActionName(Context context) {
        return null;
    }

    @Override
    public void handleOnClick(Context context) {
    }
}
