/*
 * Notice for a failed real-name check. Its title, message and action label are fixed string
 * resources, and a view click reopens real-name verification, using the patch-SIM launcher when
 * simType is 3. It also carries a remark string, which only toString() reads in this class.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

/**
 * 实名资格未通过通知
 */
public class NotifySimAuthFailBody extends NotifySIMMsgBody {
    public String remark;

    public NotifySimAuthFailBody() {
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_auth_fail);
    }

    @Override
    public String getMessage(Context context) {
        return context.getString(R.string.sm_notify_sim_auth_fail_body);
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {
        if (simType == 3) {//patch sim
            requestRealNameVF_PSM(context);
        } else {
            requestRealNameVF(context);
        }
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.sm_notify_action_auth);
    }

    @Override
    public String toString() {
        // Prints the remark part first and then appends the base toString(), giving for example
        // NotifySimAuthFailBody{remark=x}NotifySIMMsgBody{deviceId=...}.
        return "NotifySimAuthFailBody{" +
                "remark=" + remark +
                '}' + super.toString();
    }

    @Override
    public boolean canClick() {
        return true;
    }

    @Override
    public void handleOnClick(Context context) {
    }

}
