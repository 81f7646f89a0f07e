/*
 * Adapts a plain system notice to NotifyMsgHandler. Both title getters and getMessage return the
 * stored fields, while the click, message and action methods do nothing or return empty answers.
 */
package com.mibetro.midrive.app.model;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.ui.CustomActivity;

/**
 * 系统通知消息体. A plain notice: title and content are shown as sent, and there is no action.
 */
public class NotifySystemMsgBody implements NotifyMsgHandler {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Ignores the context and returns the raw title, which may be null.
     */
    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public String getMessage(Context context) {
        return content;
    }

    /**
     * Empty, so the message passed in is not kept.
     */
    @Override
    public void setNotifyMsg(NotifyMsg msg) {

    }

    @Override
    public void handleOnClick(CustomActivity activity, View v) {

    }

    @Override
    public void handleOnClick(Context context) {

    }

    /**
     * Returns null, and canClick returns false, so this notice offers no action label.
     */
    @Override
    public String getActionName(Context context) {
        return null;
    }

    @Override
    public boolean canClick() {
        return false;
    }
}
