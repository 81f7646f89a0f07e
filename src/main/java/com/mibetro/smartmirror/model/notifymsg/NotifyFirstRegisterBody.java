/*
 * First-registration notice whose title, message and action text are fixed string resources. It is
 * clickable, and a view click opens real-name verification through a launcher inherited from
 * NotifySIMMsgBody.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

/**
 * 首次注册通知
 */
public class NotifyFirstRegisterBody extends NotifySIMMsgBody {

    public NotifyFirstRegisterBody() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_firsttime_register);
    }

    @Override
    public String getMessage(Context context) {
        return context.getString(R.string.sm_notify_sim_firsttime_register_body);
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {
        // This comparison unboxes simType, so a null stored through setSimType throws here.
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
    public boolean canClick() {
        return true;
    }

    /**
     * A click that arrives without an activity does nothing.
     */
    @Override
    public void handleOnClick(Context context) {
    }
}
