/*
 * A page of notification messages with a count. The JSONField annotation makes fastjson map the
 * JSON key "list" onto notifyMsgList.
 */
package com.mibetro.midrive.app.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.mibetro.midrive.base.model.NotifyMsg;

import java.util.List;

/**
 * @Description: 消息列表页
 */
public class NotifyPage {


    /**
     * A primitive int, so a missing key leaves 0 rather than null.
     */
    private int count;

    @JSONField(name = "list")
    private List<NotifyMsg> notifyMsgList;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<NotifyMsg> getNotifyMsgList() {
        return notifyMsgList;
    }

    public void setNotifyMsgList(List<NotifyMsg> notifyMsgList) {
        this.notifyMsgList = notifyMsgList;
    }
}
