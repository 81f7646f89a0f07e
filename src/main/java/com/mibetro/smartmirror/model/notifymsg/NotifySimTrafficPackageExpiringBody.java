/*
 * Builds a SIM notification body whose title, message, action label and click behaviour are all
 * selected by notifyContentType, with four recognised values. For each recognised value, simType 3
 * switches the message to a separate text without arguments, and for values 1 to 3 it also
 * switches the click from recharge to requestScanTraffic_PSM. Value 4 instead offers a call
 * action. Unrecognised values fall back to generic unknown-type texts and are not clickable.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.util.MediaHelper;

public class NotifySimTrafficPackageExpiringBody extends NotifySIMMsgBody {

    /**
     * Values 1 to 4 select the matching title, message and action; any other value, including the
     * default 0, gives the unknown-type title, the unknown-content message, a null action and no
     * click.
     */
    public int notifyContentType;

    public int getNotifyContentType() {
        return notifyContentType;
    }

    public void setNotifyContentType(int notifyContentType) {
        this.notifyContentType = notifyContentType;
    }

    @Override
    public String getTitle(Context context) {
        String title;
        switch (notifyContentType) {
            case 1:
                title = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_1);
                break;
            case 2:
                title = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_2);
                break;
            case 3:
                title = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_3);
                break;
            case 4:
                title = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_4);
                break;
            default:
                title = context.getString(R.string.sm_notify_unknow_type);
                break;
        }
        return title;
    }

    @Override
    public String getMessage(Context context) {
        String text;
        // Computed before the switch, so whenever the msisdn branch is not taken imsi needs four
        // or more characters, even for simType 3 or an unknown type where the suffix goes unused.
        String mobile = simType==2 && !TextUtils.isEmpty(
                msisdn)?msisdn.substring(msisdn.length()-4):imsi.substring(imsi.length()-4);
        switch (notifyContentType) {
            case 1:
                // The patch_sim texts take no arguments, so the suffix is dropped for simType 3.
                if (simType == 3) {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_1_for_patch_sim);
                } else {
                    // Only case 1 also passes the product form from MediaHelper, derived from the
                    // plugin.
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_1, mobile,MediaHelper.getProductForm(getPlugin(),context));
                }
                break;
            case 2:
                if (simType == 3) {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_2_for_patch_sim);
                } else {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_2, mobile);
                }
                break;
            case 3:
                if (simType == 3) {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_3_for_patch_sim);
                } else {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_3, mobile);
                }
                break;
            case 4:
                if (simType == 3) {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_4_for_patch_sim);
                } else {
                    text = context.getString(R.string.sm_notify_sim_traffic_packge_expiring_body_4, mobile);
                }
                break;
            default:
                text = context.getString(R.string.sm_notify_unknow_content);
                break;
        }
        return text;
    }

    @Override
    public boolean canClick() {
        // Matches exactly the values that getActionName labels and handleOnClick acts on.
        return notifyContentType == 1 || notifyContentType == 2 || notifyContentType == 3 || notifyContentType == 4;
    }

    @Override
    public void handleOnClick(Context context) {

    }

    @Override
    public void handleOnClick(CustomActivity context, View view) {
        // Values 1 to 3 open recharge, or requestScanTraffic_PSM when simType is 3; value 4 calls
        // instead.
        if (notifyContentType == 1 || notifyContentType == 2 || notifyContentType == 3) {
            if (simType == 3) {
                requestScanTraffic_PSM(context);
            } else {
                recharge(context);
            }
        } else if (notifyContentType == 4) {
            call(context);
        }
    }

    @Override
    public String getActionName(Context context) {
        String text = null;
        // The charge label is shown for values 1 to 3 even when simType 3 routes the click to
        // requestScanTraffic_PSM.
        if (notifyContentType == 1 || notifyContentType == 2 || notifyContentType == 3) {
            text = context.getString(R.string.sm_notify_action_charge);
        } else if (notifyContentType == 4) {
            text = context.getString(R.string.sm_notify_action_call);
        }
        return text;
    }

    @Override
    public String toString() {
        // super.toString() is placed inside the braces, right after notifyContentType.
        return "NotifySimTrafficPackageExpiringBody{" +
                " notifyContentType=" + notifyContentType +
                super.toString() +
                '}';
    }

}
