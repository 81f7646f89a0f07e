/*
 * Notice for a passed real-name check that only displays a fixed title and message. canClick()
 * returns false and getActionName() returns null, so it offers no action, and both click handlers
 * are empty.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.smartmirror.R;

/**
 * 实名资格已通过通知
 */
public class NotifySimAuthPassBody extends NotifySIMMsgBody {

    public NotifySimAuthPassBody() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_pass);
    }

    @Override
    public String getMessage(Context context) {
        return context.getString(R.string.sm_notify_sim_pass_body);
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {

    }


    @Override
    public String toString() {
        // Prints an empty brace pair before the base fields, keeping the same layout as the other
        // subclasses' toString().
        return "NotifySimAuthPassBody{" +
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
