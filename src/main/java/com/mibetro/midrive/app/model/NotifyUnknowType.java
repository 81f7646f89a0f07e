/*
 * A fallback handler whose title, message and action label come from fixed string resources and do
 * not depend on any message data; setNotifyMsg discards its argument.
 */
package com.mibetro.midrive.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.activity.UpgradeActivity;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

/**
 * Its text and action invite an app update. Both click paths show the same update dialog when an activity is available;
 * otherwise UpgradeActivity is opened directly.
 */
public class NotifyUnknowType implements NotifyMsgHandler {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.notify_unknow_type);
    }

    @Override
    public String getMessage(Context context) {
        return context.getString(R.string.notify_unknow_content);
    }

    @Override
    public void setNotifyMsg(NotifyMsg msg) {

    }

    @Override
    public void handleOnClick(CustomActivity activity, View v) {
        // Passes the activity itself as the dialog's context; the clicked view v is not used.
        showUpdateDialog(activity);
    }

    @Override
    public void handleOnClick(Context context) {
        // An Activity context can host the dialog. Any other context cannot show one, so the
        // upgrade screen is started directly, with NEW_TASK because the start happens outside an
        // Activity.
        if (context instanceof Activity) {
            showUpdateDialog(context);
        } else {
            Intent intent = new Intent(context, UpgradeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.notify_msg_action_update_app);
    }

    /**
     * The context is final so the anonymous listener can capture it. Confirm then starts
     * UpgradeActivity from that same context with null extras, while Cancel is given no listener.
     */
    private void showUpdateDialog(final Context context){
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setMessage(context.getString(R.string.notify_update_app));
        messageDialog.setLeftButton(context.getString(R.string.cancel), null);
        messageDialog.setRightButton(context.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.startActivity(context, UpgradeActivity.class, null);
            }
        });
        messageDialog.show();
    }

    @Override
    public boolean canClick() {
        // Always clickable, so the action button is offered for every message of an unrecognized
        // type.
        return true;
    }
}
