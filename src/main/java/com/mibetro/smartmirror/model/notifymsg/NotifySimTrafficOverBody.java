/*
 * Shows a notice that a SIM has used up its data; the title, message and action label come from
 * string resources, and tapping the notice calls the parent's scan or recharge step depending on
 * simType.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

/**
 * Notice that a SIM has used up its data package; the action recharges it (a patch SIM scans its
 * traffic instead, as in NotifySimTrafficPackageExpiringBody).
 */
public class NotifySimTrafficOverBody extends NotifySIMMsgBody {

    /**
     * Always true, so the notice always offers its action.
     */
    @Override
    public boolean canClick() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_traffic_over);
    }

    @Override
    public String getMessage(Context context) {
        // Picks the last four characters: for simType 2 with a non-empty msisdn, 12345678901 gives
        // 8901; any other case uses the imsi tail. The string used must be non-null and at least
        // four characters long, or substring throws.
        String mobile = simType == 2 && !TextUtils.isEmpty(
                msisdn) ? msisdn.substring(msisdn.length() - 4) : imsi.substring(imsi.length() - 4);
        return context.getString(R.string.sm_notify_sim_traffic_over_body, mobile);
    }

    /**
     * Left empty; taps go through the CustomActivity overload below.
     */
    @Override
    public void handleOnClick(Context context) {

    }

    @Override
    public void handleOnClick(CustomActivity context, View view) {
        // simType 3 runs the traffic scan instead of a recharge; every other type, including 2,
        // recharges.
        if (simType == 3) {
            requestScanTraffic_PSM(context);
        } else {
            recharge(context);
        }
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.sm_notify_action_charge);
    }

    @Override
    public String toString() {
        return "NotifySimTrafficOverBody{}" + super.toString();
    }
}
