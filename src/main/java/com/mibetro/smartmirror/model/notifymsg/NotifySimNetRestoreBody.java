/*
 * Builds a notification body that cannot be clicked and has no action, with a fixed title and a
 * message carrying only the four-character SIM suffix.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

public class NotifySimNetRestoreBody extends NotifySIMMsgBody {

    @Override
    public boolean canClick() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_net_restore);
    }

    @Override
    public String getMessage(Context context) {
        // protocolType takes the last four characters of msisdn when simType is 2 and msisdn is
        // non-empty, otherwise of imsi, which then needs four or more characters.
        String protocolType=simType==2 && !TextUtils.isEmpty(
                msisdn)?msisdn.substring(msisdn.length()-4):imsi.substring(imsi.length()-4);
        String text = context.getString(R.string.sm_notify_sim_net_restore_body2,
                protocolType);
        return text;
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
        return "NotifySimNetRestoreBody{}" + super.toString();
    }
}
