/*
 * Maps a NotifyMsg to a NotifyMsgHandler by its numeric type. Plugin messages go to the registered
 * platform plugins, while system and parking-monitor messages are parsed from the body JSON into
 * their model classes. Message and handler are linked both ways before the handler is returned.
 * The plugin list is copied once, when the singleton is built, so only plugins present at that
 * point are consulted.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.model.NotifyParkingMonitorMsgBody;
import com.mibetro.midrive.app.model.NotifySystemMsgBody;
import com.mibetro.midrive.app.model.NotifyUnknowType;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.NotifyMsgHandler;
import com.mibetro.midrive.base.service.IPlatformPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotifyMsgConverter {

    public static final int TYPE_PLUGIN = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_PARKING_MONITOR = 4;

    /**
     * Built on the first getInstance call; the context argument of later calls is ignored.
     */
    private static NotifyMsgConverter instance;

    private Context context;

    private final List<IPlatformPlugin> plugins = new ArrayList<>();

    public static NotifyMsgConverter getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyMsgConverter(context);
        }

        return instance;
    }

    public NotifyMsgConverter(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(this.context).getPlatformPlugins();
        if (plugins != null && plugins.size() > 0) {
            this.plugins.addAll(plugins.values());
        }
    }

    /**
     * Never returns null. An unrecognized type, a body that parses to null, or no plugin claiming
     * the message all fall back to NotifyUnknowType.
     */
    public NotifyMsgHandler convertMessage(NotifyMsg msg) {
        NotifyMsgHandler handler = null;
        switch (msg.getType()) {
            case TYPE_PLUGIN:
                // first plugin that recognizes the message handles it
                for (IPlatformPlugin plugin: plugins) {
                    handler = plugin.convertNotifyMessage(context, msg);
                    if (handler != null) {
                        break;
                    }
                }
                break;
            case TYPE_SYSTEM:
                handler = JSON.parseObject(msg.getBody(), NotifySystemMsgBody.class);
                break;
            case TYPE_PARKING_MONITOR:
                handler = JSON.parseObject(msg.getBody(), NotifyParkingMonitorMsgBody.class);
                break;
        }

        if (handler == null) {
            handler = new NotifyUnknowType();
        }
        // The two-way link lets code that holds either the message or the handler reach the other.
        handler.setNotifyMsg(msg);
        msg.setNotifyMsgHandler(handler);
        return handler;
    }
}
