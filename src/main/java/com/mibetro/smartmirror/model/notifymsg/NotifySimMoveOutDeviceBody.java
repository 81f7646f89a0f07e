/*
 * Supplies a notification body that cannot be clicked and has no action: a fixed title, and a
 * message that fills a format string with a device label, a product form from MediaHelper and a
 * four-character SIM suffix. It reads the inherited plugin, deviceId, simType, msisdn and imsi
 * fields, which must all be set before getMessage runs.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.util.MediaHelper;

public class NotifySimMoveOutDeviceBody extends NotifySIMMsgBody {

    @Override
    public boolean canClick() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_device_move_out);
    }

    @Override
    public String getMessage(Context context) {
        StringBuilder sb = new StringBuilder();
        // Only "70maiSmartMirror" yields the "70mai-" prefix; every other value, matched or not,
        // yields "MAIOS-". plugin must be non-null because equals is called on it.
        if (plugin.equals("MJSmartMirror")) {
            sb.append("MAIOS-");
        } else if (plugin.equals("70maiSmartMirror")) {
            sb.append("70mai-");
        } else if (plugin.equals("70mai2SmartMirror")) {
            sb.append("MAIOS-");
        } else if (plugin.equals("70mai3SmartMirror")) {
            sb.append("MAIOS-");
        } else if (plugin.equals("70mai4SmartMirror")) {
            sb.append("MAIOS-");
        } else if (plugin.equals("70mai5SmartMirror")) {
            sb.append("MAIOS-");
        } else if (plugin.equals("70mai6SmartMirror")) {
            sb.append("MAIOS-");
        }else {
            sb.append("MAIOS-");
        }
        // Appends the last four characters of deviceId, so "A1B2C3D4" gives the label
        // "MAIOS-C3D4"; deviceId needs at least four characters.
        sb.append(deviceId.substring(deviceId.length() - 4));

        // The suffix comes from msisdn only when simType is 2 and msisdn is non-empty; otherwise
        // imsi supplies it and needs four or more characters.
        return context.getString(R.string.sm_notify_device_move_out_body,
                sb.toString(), MediaHelper.getProductForm(plugin, context) ,simType == 2 && !TextUtils.isEmpty(
                        msisdn) ? msisdn.substring(msisdn.length() - 4) : imsi.substring(imsi.length() - 4));
    }

    @Override
    public void handleOnClick(Context context) {

    }

    @Override
    public void handleOnClick(CustomActivity context, View view) {

    }

    @Override
    public String getActionName(Context context) {
        return null;
    }

    @Override
    public String toString() {
        return "NotifySimMoveOutDeviceBody{}" + super.toString();
    }
}
