/*
 * Notification handler for a parking-monitor event. getTitle and getMessage choose string
 * resources by triggerType, and both click paths open ParkMonitorDetailActivity with videoId under
 * the "video_id" extra. The car name and license only fill the message text. setNotifyMsg ignores
 * its argument, so all state comes from the setters.
 */
package com.mibetro.midrive.app.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.activity.ParkMonitorDetailActivity;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.ui.CustomActivity;

/**
 * 行车记录推送消息体
 */

public class NotifyParkingMonitorMsgBody implements NotifyMsgHandler {

    private short triggerType;
    private String videoId;
    private String accountCarId;
    private long timestamp;
    private String accountCarName;
    private String accountCarLicense;

    public String getAccountCarName() {
        return accountCarName;
    }

    public void setAccountCarName(String accountCarName) {
        this.accountCarName = accountCarName;
    }

    public String getAccountCarLicense() {
        return accountCarLicense;
    }

    public void setAccountCarLicense(String accountCarLicense) {
        this.accountCarLicense = accountCarLicense;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getAccountCarId() {
        return accountCarId;
    }

    public void setAccountCarId(String accountCarId) {
        this.accountCarId = accountCarId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public short getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(short triggerType) {
        this.triggerType = triggerType;
    }

    @Override
    public String getTitle(Context context) {
        // Types 0 and 2 share the first title and type 1 has its own. Any other value returns
        // null, so callers must tolerate a null title.
        switch (triggerType){
            case 0:
                return context.getString(R.string.notify_parking_monitor_msg_title_1);
            case 1:
                return context.getString(R.string.notify_parking_monitor_msg_title_2);
            case 2:
                return context.getString(R.string.notify_parking_monitor_msg_title_1);
            default:
                return null;
        }
    }

    @Override
    public String getMessage(Context context) {
        switch (triggerType){
            case 0:
            case 2:
                // If either the name or the license is empty, this falls back to content1 with an
                // empty argument, even for type 2.
                if(TextUtils.isEmpty(accountCarLicense) || TextUtils.isEmpty(accountCarName)){
                    return context.getString(R.string.notify_parking_monitor_msg_content1, "");
                }
                // A name of Sedan and a license of AB123 give "(Sedan, AB123)". That text goes
                // into content1 for type 0 or into content3 for type 2.
                String carInfo = "("+accountCarName+", "+accountCarLicense+")";
                return context.getString(triggerType==0 ? R.string.notify_parking_monitor_msg_content1 : R.string.notify_parking_monitor_msg_content3, carInfo);
            case 1:
                return context.getString(R.string.notify_parking_monitor_msg_content2);
            default:
                // An unknown type gives an empty message, whereas getTitle returns null for the
                // same case.
                return "";
        }
    }

    @Override
    public void setNotifyMsg(NotifyMsg msg) {

    }

    @Override
    public void handleOnClick(CustomActivity activity, View v) {
        // The activity starts from the given activity, in that activity's current task, so no
        // extra flag is needed.
        Intent intent = new Intent(activity, ParkMonitorDetailActivity.class);
        intent.putExtra("video_id", videoId);
        activity.startActivity(intent);
    }

    @Override
    public void handleOnClick(Context context) {
        Intent intent = new Intent(context, ParkMonitorDetailActivity.class);
        intent.putExtra("video_id", videoId);
        // NEW_TASK is required when the context is not an Activity, such as a service or
        // application context; without it Android refuses the start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getActionName(Context context) {
        return context.getString(R.string.notify_see_now);
    }

    @Override
    public boolean canClick() {
        return true;
    }
}
