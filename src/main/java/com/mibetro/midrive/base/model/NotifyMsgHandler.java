/*
 * Contract for turning a notification message into display text (title, message, action name) and
 * for reacting when the user clicks it.
 */
package com.mibetro.midrive.base.model;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;

public interface NotifyMsgHandler {
    void setNotifyMsg(NotifyMsg notifyMsg);
    String getTitle(Context ctx);
    String getMessage(Context ctx);
    String getActionName(Context ctx);
    void handleOnClick(Context ctx);
    void handleOnClick(CustomActivity context, View v);
    boolean canClick();
}
