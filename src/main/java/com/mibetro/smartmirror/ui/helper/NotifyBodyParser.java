/*
 * Decodes push-notification bodies into typed SIM message objects. parseHandler checks the outer
 * message type and handles only SIM messages, passing their body to parseSimBody; any other outer
 * type yields null. parseSimBody first reads the body's inner "type" field with org.json. It then
 * binds the whole body with fastjson to the class for that type and tags the result with the
 * plugin.
 */
package com.mibetro.smartmirror.ui.helper;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.smartmirror.model.notifymsg.NotifyFirstRegisterBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySIMMsgBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimAuthFailBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimAuthPassBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimDeviceFirstTimeIntoNetBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimGotPay;
import com.mibetro.smartmirror.model.notifymsg.NotifySimInsertIllegalDeviceBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimMoveInDeviceBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimMoveOutDeviceBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimNetCutOff;
import com.mibetro.smartmirror.model.notifymsg.NotifySimNetRestoreBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimTrafficOverBody;
import com.mibetro.smartmirror.model.notifymsg.NotifySimTrafficPackageExpiringBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送体解析
 */
public class NotifyBodyParser {

    /**
     * Outer NotifyMsg type, read by parseHandler. It shares the value 1 with TYPE_FIRST_REGISTER,
     * but the two are checked in different switches, so they don't collide.
     */
    public static final int TYPE_SIM_MSG = 1;
    /**
     * This and the following constants are inner body types, read from the body's own "type" field
     * by parseSimBody. Each one maps to exactly one body class.
     */
    public static final int TYPE_FIRST_REGISTER = 1;
    public static final int TYPE_AUTH_FAIL = 2;
    public static final int TYPE_AUTH_PASS = 3;
    public static final int TYPE_FIRST_NET_ACCESS = 4;
    public static final int TYPE_MOVE_OUT = 5;
    public static final int TYPE_MOVE_IN = 6;
    public static final int TYPE_NET_CUT_OFF = 7;
    public static final int TYPE_NET_RESTORE = 8;
    public static final int TYPE_GOT_PAY = 9;
    public static final int TYPE_TRAFFIC_OVER = 10;
    public static final int TYPE_PACKAGE_EXPIRING = 11;
    public static final int TYPE_ILLEGAL_INSERT = 12;

    /**
     * Returns null for every outer type except TYPE_SIM_MSG, so callers must cope with a null
     * handler.
     */
    public static NotifyMsgHandler parseHandler(NotifyMsg msg, String plugin) {
        switch (msg.getType()) {
            case TYPE_SIM_MSG:
                return parseSimBody(msg.getBody(), plugin);
        }
        return null;
    }

    public static NotifySIMMsgBody parseSimBody(String body, String plugin) {
        // Stays -1 when the body is not valid JSON (the exception is only printed) or has no
        // integer "type". That value matches no case below, so the result is null.
        int type = -1;
        try {
            JSONObject jsonObject = new JSONObject(body);
            type = jsonObject.optInt("type", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NotifySIMMsgBody msg =null;
        // Example: a body with "type": 7 is bound to NotifySimNetCutOff and then gets the plugin.
        // A "type" of 13 leaves msg null.
        switch (type) {
            case TYPE_FIRST_REGISTER:
                msg = JSON.parseObject(body, NotifyFirstRegisterBody.class);
                break;
            case TYPE_AUTH_FAIL:
                msg = JSON.parseObject(body, NotifySimAuthFailBody.class);
                break;
            case TYPE_AUTH_PASS:
                msg = JSON.parseObject(body, NotifySimAuthPassBody.class);
                break;
            case TYPE_FIRST_NET_ACCESS:
                msg = JSON.parseObject(body, NotifySimDeviceFirstTimeIntoNetBody.class);
                break;
            case TYPE_MOVE_OUT:
                msg = JSON.parseObject(body, NotifySimMoveOutDeviceBody.class);
                break;
            case TYPE_MOVE_IN:
                msg = JSON.parseObject(body, NotifySimMoveInDeviceBody.class);
                break;
            case TYPE_NET_CUT_OFF:
                msg = JSON.parseObject(body, NotifySimNetCutOff.class);
                break;
            case TYPE_NET_RESTORE:
                msg = JSON.parseObject(body, NotifySimNetRestoreBody.class);
                break;
            case TYPE_GOT_PAY:
                msg = JSON.parseObject(body, NotifySimGotPay.class);
                break;
            case TYPE_TRAFFIC_OVER:
                msg = JSON.parseObject(body, NotifySimTrafficOverBody.class);
                break;
            case TYPE_PACKAGE_EXPIRING:
                msg = JSON.parseObject(body, NotifySimTrafficPackageExpiringBody.class);
                break;
            case TYPE_ILLEGAL_INSERT:
                msg = JSON.parseObject(body, NotifySimInsertIllegalDeviceBody.class);
                break;
        }
        // Only a successfully parsed body gets the plugin; unknown types return null.
        if (msg != null) {
            msg.setPlugin(plugin);
        }
        return msg;
    }
}
