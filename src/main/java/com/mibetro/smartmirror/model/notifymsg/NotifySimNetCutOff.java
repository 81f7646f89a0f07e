/*
 * Builds a SIM notification body whose message, action label and click behaviour are all chosen by
 * the reason code. getMessage, canClick, getActionName and handleOnClick branch on the same three
 * REASON constants, so an unrecognised reason gets a generic message, no action label and no
 * click. For REASON_CAPACITY_OUT, simType 3 gets its own message text, and its click goes to
 * requestScanTraffic_PSM instead of recharge.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

public class NotifySimNetCutOff extends NotifySIMMsgBody {

    /**
     * 容量不足
     */
    public static final int REASON_CAPACITY_OUT = 1;

    /**
     * 需要运营商验证
     */
    public static final int REASON_CARRIER_REQUIRED = 2;

    /**
     * 运营商验证不通过
     */
    public static final int REASON_AUTH = 3;

    /**
     * Expected to hold one of the three REASON constants; 0, the field default, or any other value
     * selects the reason_other message.
     */
    public int reason;

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_net_cutoff);
    }

    @Override
    public String getMessage(Context context) {

        // Four-character SIM suffix, taken from msisdn when simType is 2 and msisdn is non-empty,
        // otherwise from imsi, which then needs four or more characters.
        String mobile = simType==2 && !TextUtils.isEmpty(msisdn)?msisdn.substring(msisdn.length() - 4):imsi.substring(imsi.length() - 4);

        switch (reason) {
            case REASON_CAPACITY_OUT:
                if (simType == 3) {
                    return context.getString(R.string.sm_notify_sim_net_cutoff_reason1_for_patch_sim, mobile);
                } else {
                    return context.getString(R.string.sm_notify_sim_net_cutoff_reason1, mobile);
                }
            case REASON_CARRIER_REQUIRED:
                return context.getString(R.string.sm_notify_sim_net_cutoff_reason2, mobile);
            case REASON_AUTH:
                return context.getString(R.string.sm_notify_sim_net_cutoff_reason3, mobile);
            default:
                return context.getString(R.string.sm_notify_sim_net_cutoff_reason_other, mobile);
        }
    }

    @Override
    public boolean canClick() {
        // True exactly for the codes that getActionName labels and handleOnClick acts on, so a
        // clickable item here always has a label.
        return reason == REASON_CAPACITY_OUT || reason == REASON_CARRIER_REQUIRED || reason == REASON_AUTH;
    }

    @Override
    public void handleOnClick(Context context) {

    }

    @Override
    public void handleOnClick(CustomActivity context, View view) {
        // REASON_CARRIER_REQUIRED and REASON_AUTH both lead to call; only the capacity case splits
        // on simType 3.
        if (reason == REASON_CAPACITY_OUT) {
            if (simType == 3) {
                requestScanTraffic_PSM(context);
            } else {
                recharge(context);
            }
        } else if (reason == REASON_CARRIER_REQUIRED || reason == REASON_AUTH) {
            call(context);
        }
    }

    @Override
    public String getActionName(Context context) {
        String text = null;
        // The capacity case shows the charge label even when simType 3 routes the click to
        // requestScanTraffic_PSM.
        if (reason == REASON_CAPACITY_OUT) {
            text = context.getString(R.string.sm_notify_action_charge);
        } else if (reason == REASON_CARRIER_REQUIRED || reason == REASON_AUTH) {
            text = context.getString(R.string.sm_notify_action_call);
        }
        return text;
    }

    @Override
    public String toString() {
        return "NotifySimNetCutOff{" +
                "reason=" + reason +
                '}' + super.toString();
    }
}
