/*
 * Builds the message shown after a data package is bought. getMessage() picks a four-character
 * number label, formats startTime and bytesEachMonth, and then chooses a string resource by
 * simType and packetType. Patch SIMs (simType 3) get day-based texts, while other SIMs get texts
 * that include the month count and start date for a base package. packetType values without a case
 * of their own fall back to a generic unknown-content text. The notice is not clickable.
 */
package com.mibetro.smartmirror.model.notifymsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 收到用户订购数据包通知
 */
public class NotifySimGotPay extends NotifySIMMsgBody {
    /**
     * 0-未知 1-基础包 2-加油包
     */
    public static final int PACKET_TYPE_UNKNOWN = 0;
    public static final int PACKET_TYPE_BASE = 1;
    public static final int PACKET_TYPE_ADDITION = 2;

    /**
     * Expected to be one of the PACKET_TYPE constants, since any other int reaches the default
     * branch in getMessage().
     */
    public int packetType;
    public Date startTime;
    public int lastMonths;
    public long bytesEachMonth;
    public int days;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    public NotifySimGotPay() {
    }

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int packetType) {
        this.packetType = packetType;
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
    public String getTitle(Context context) {
        return context.getString(R.string.sm_notify_sim_got_pay);
    }

    @Override
    public String getMessage(Context context) {
        String mobile = "";
        // The MSISDN is used only for simType 2 with a non-empty value. Otherwise imsi must be
        // non-null and hold at least four characters, or substring throws.
        if (simType == 2 && !TextUtils.isEmpty(msisdn)) {
            mobile = msisdn.substring(msisdn.length() - 4);
        } else {
            mobile = imsi.substring(imsi.length() - 4);
        }
        // This is computed before the simType branch, so startTime must be set even for patch-SIM
        // texts that never show it.
        String time = mDateFormat.format(startTime);

        String dataSize = CommonUtils.formatFileSize(getBytesEachMonth(), "B", 0);
        // For simType 3, PACKET_TYPE_UNKNOWN has no case of its own and reaches default, which
        // gives the same unknown text as the explicit case in the other branch.
        if (simType == 3) {
            switch (packetType) {
                case PACKET_TYPE_BASE:
                    return context.getString(R.string.sm_notify_sim_got_pay_body1_for_patch_sim, mobile, days);
                case PACKET_TYPE_ADDITION:
                    return context.getString(R.string.sm_notify_sim_got_pay_body2_for_patch_sim, mobile, dataSize, days);
                default:
                    return context.getString(R.string.sm_notify_unknow_content);
            }
        } else {
            switch (packetType) {
                case PACKET_TYPE_UNKNOWN:
                    return context.getString(R.string.sm_notify_unknow_content);
                case PACKET_TYPE_BASE:
                    // lastMonths is turned into a String before formatting, so the resource
                    // receives text rather than an int.
                    return context.getString(R.string.sm_notify_sim_got_pay_body1, mobile, String.valueOf(lastMonths), dataSize, time);
                case PACKET_TYPE_ADDITION:
                    return context.getString(R.string.sm_notify_sim_got_pay_body2, mobile, dataSize);
                default:
                    return context.getString(R.string.sm_notify_unknow_content);
            }
        }
    }

    @Override
    public void handleOnClick(CustomActivity context, View v) {

    }

    @Override
    public String toString() {
        return "NotifySimGotPay{" +
                "packetType=" + packetType +
                ", startTime=" + startTime +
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
