/*
 * Builds the message for a device's first network connection. getMessage() formats startTime,
 * resolves a display plugin name through one of the plugin singletons, and fills one of two string
 * resources depending on whether simType is 3. For other SIM types it also formats bytesEachMonth
 * and derives an end date from startTime and lastMonths. The notice is not clickable and has no
 * action label.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.MJPlugin;
import com.mibetro.smartmirror.Mai2Plugin;
import com.mibetro.smartmirror.Mai3Plugin;
import com.mibetro.smartmirror.Mai4Plugin;
import com.mibetro.smartmirror.Mai5Plugin;
import com.mibetro.smartmirror.Mai6Plugin;
import com.mibetro.smartmirror.MaiPlugin;
import com.mibetro.smartmirror.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 设备初次联网通知
 */
public class NotifySimDeviceFirstTimeIntoNetBody extends NotifySIMMsgBody {
    public Date startTime;
    /**
     * lastMonths, bytesEachMonth and days are primitives, so each defaults to 0 when never set.
     */
    public int lastMonths;
    public long bytesEachMonth;
    public int days;
    /**
     * Each instance owns its formatter, which uses the default locale and time zone, so the
     * printed day follows the device settings.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    public NotifySimDeviceFirstTimeIntoNetBody() {
    }


    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_device_firsttime_net);
    }

    @Override
    public String getMessage(Context context) {
        // startTime must be set before getMessage() runs, because both branches use this formatted
        // value and a null Date makes format() throw.
        String time = mDateFormat.format(startTime);
        String plugin = "";
        // The constant is on the left of equals, so a null or unrecognised plugin value does not
        // throw and falls through to MaiPlugin's name.
        if ("MJSmartMirror".equals(getPlugin())) {
            plugin = MJPlugin.getInstance(context).getPluginName();
        } else if ("70mai2SmartMirror".equals(getPlugin())) {
            plugin = Mai2Plugin.getInstance(context).getPluginName();
        } else if ("70mai3SmartMirror".equals(getPlugin())) {
            plugin = Mai3Plugin.getInstance(context).getPluginName();
        } else if ("70mai4SmartMirror".equals(getPlugin())) {
            plugin = Mai4Plugin.getInstance(context).getPluginName();
        } else if ("70mai5SmartMirror".equals(getPlugin())) {
            plugin = Mai5Plugin.getInstance(context).getPluginName();
        } else if ("70mai6SmartMirror".equals(getPlugin())) {
            plugin = Mai6Plugin.getInstance(context).getPluginName();
        } else {
            plugin = MaiPlugin.getInstance(context).getPluginName();
        }
        if (simType == 3) {
            // The patch-SIM text uses days and ignores lastMonths and bytesEachMonth.
            return context.getString(R.string.sm_notify_device_firsttime_net_body_for_patch_sim, plugin, time, days);
        } else {
            String dataSize = CommonUtils.formatFileSize(getBytesEachMonth(), "B", 0);
            //根据签约时间计算到期时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime.getTime());
            // End date is found by moving to the first day of the start month, adding
            // lastMonths - 1 months, then moving to the last day of that month. E.g. start 15 Jan
            // with lastMonths 12 gives 31 Dec. With lastMonths 2 it gives 28 or 29 Feb.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // A lastMonths of 0 moves back one month, so a start of 15 Mar gives an end of 28 or
            // 29 Feb, which is before the start date. Negative values move further back.
            calendar.add(Calendar.MONTH, lastMonths - 1);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Uses the same pattern as the start date, so both dates in the message read alike.
            String endTime = mDateFormat.format(new Date(calendar.getTimeInMillis()));

            return context.getString(R.string.sm_notify_device_firsttime_net_body, plugin, dataSize, time, endTime);
        }
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {

    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getLastMonths() {
        return lastMonths;
    }

    public void setLastMonths(int lastMonths) {
        this.lastMonths = lastMonths;
    }

    public long getBytesEachMonth() {
        return bytesEachMonth;
    }

    public void setBytesEachMonth(long bytesEachMonth) {
        this.bytesEachMonth = bytesEachMonth;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    @Override
    public String toString() {
        return "NotifySimDeviceFirstTimeIntoNetBody{" +
                "startTime=" + startTime +
                ", lastMonths=" + lastMonths +
                ", bytesEachMonth=" + bytesEachMonth +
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
