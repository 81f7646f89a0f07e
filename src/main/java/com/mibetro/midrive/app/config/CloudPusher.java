/*
 * Singleton adapter between the IPusher calls the app makes and a PushService instance. Tag, alias
 * and enable calls are passed to the service and then answered through the optional callback.
 * Incoming pushes come back through the Receiver methods, are reduced to their body.custom object
 * and forwarded to MiDrive. Only the first getInstance call creates the pusher and its
 * registration; later calls ignore their context.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.callback.ThrowingFunction3;
import com.mibetro.midrive.base.service.IPusher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import standin.push.PushService;

/**
 * The pusher BaseApplication loads from meta-data mibetro_pusher. It registers with the phone's
 * push service and hands each cloud notification (the "custom" part of a push) to MiDrive: an
 * opened notification is shown at once (onShareEvent), an in-app message is deferred to a dialog
 * on the next resumed screen (onLoginEvent).
 */
public class CloudPusher extends IPusher implements PushService.Receiver {

    /**
     * Set once under getInstance's class lock and never cleared here, so the registration lasts as
     * long as the process.
     */
    private static CloudPusher instance;

    private final PushService service;

    private CloudPusher(Context context) {
        service = PushService.getInstance(context);
        // Registering in the constructor means pushes reach this object as soon as the singleton
        // exists.
        service.register(this);
    }

    public static synchronized CloudPusher getInstance(Context context) {
        if (instance == null) {
            instance = new CloudPusher(context);
        }
        return instance;
    }

    @Override
    public void onMessage(Context context, String message) {
        String notification = customOf(message);
        if (notification != null) {
            MiDrive.getInstance(context).onLoginEvent(context, null, notification);
        }
    }

    @Override
    public void onNotificationOpened(Context context, String message) {
        String notification = customOf(message);
        if (notification != null) {
            MiDrive.getInstance(context).onShareEvent(context, null, notification);
        }
    }

    /**
     * The CloudNotification JSON a push carries in body.custom, or null when it carries none.
     */
    private static String customOf(String message) {
        // Each step allows a missing level: a message with no body, or a body with no custom,
        // yields null. Re-serialising custom hands MiDrive JSON text rather than the parsed
        // object.
        JSONObject push = JSONObject.parseObject(message);
        JSONObject body = push == null ? null : push.getJSONObject("body");
        JSONObject custom = body == null ? null : body.getJSONObject("custom");
        return custom == null ? null : custom.toJSONString();
    }

    @Override
    public String getDeviceToken() {
        return service.getDeviceToken();
    }

    @Override
    public void getTags(ThrowingBiConsumer<Boolean, List<String>> callback) {
        // The service's weights are dropped and only tag names are returned, in the key-set order
        // of the Hashtable, which is not defined. Success is reported as true without any check.
        accept(callback, true, new ArrayList<>(service.getTags().keySet()));
    }

    @Override
    public void getWeightedTags(ThrowingBiConsumer<Boolean, Hashtable<String, Integer>> callback) {
        accept(callback, true, service.getTags());
    }

    @Override
    public void addTags(ThrowingConsumer<Boolean> callback, String... tags) {
        for (String tag : tags) {
            // Plain tags are stored with weight 0, so getWeightedTags shows them with that weight.
            service.putTag(tag, 0);
        }
        accept(callback, true);
    }

    @Override
    public void addWeightedTags(ThrowingConsumer<Boolean> callback, Hashtable<String, Integer> tags) {
        // Each name keeps the weight given. The callback is told success without any result from
        // the service.
        for (String tag : tags.keySet()) {
            service.putTag(tag, tags.get(tag));
        }
        accept(callback, true);
    }

    @Override
    public void deleteTags(ThrowingConsumer<Boolean> callback, String... tags) {
        // Reports true only if every removal succeeded. &= keeps the loop going after a failure,
        // so every tag is still tried. An empty array reports true.
        boolean removed = true;
        for (String tag : tags) {
            removed &= service.removeTag(tag);
        }
        accept(callback, removed);
    }

    @Override
    public void deleteWeightedTags(ThrowingConsumer<Boolean> callback, String... tags) {
        // Weighted and plain tags share one store here, so deleting by name is the same operation.
        deleteTags(callback, tags);
    }

    @Override
    public void setAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback) {
        // The service takes the token before the alias. The true passed here, against false in
        // addAlias, is the only difference between the two methods.
        service.setAlias(token, alias, true);
        accept(callback, true, alias);
    }

    @Override
    public void addAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback) {
        service.setAlias(token, alias, false);
        accept(callback, true, alias);
    }

    @Override
    public void deleteAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback) {
        // Unlike set and add, the callback reports whatever deleteAlias returns.
        accept(callback, service.deleteAlias(token, alias), alias);
    }

    @Override
    public void disable(ThrowingFunction3<Boolean, String, String, Boolean> callback) {
        service.setEnabled(false);
        apply(callback);
    }

    @Override
    public void enable(ThrowingFunction3<Boolean, String, String, Boolean> callback) {
        service.setEnabled(true);
        apply(callback);
    }

    /**
     * Both accept helpers skip a null callback and print, rather than rethrow, anything the
     * callback throws, so a failing callback cannot undo the service call that has already
     * happened.
     */
    private static <T> void accept(ThrowingBiConsumer<Boolean, T> callback, boolean ok, T value) {
        try {
            if (callback != null) callback.accept(ok, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void accept(ThrowingConsumer<Boolean> callback, boolean ok) {
        try {
            if (callback != null) callback.accept(ok);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void apply(ThrowingFunction3<Boolean, String, String, Boolean> callback) {
        try {
            // Enable and disable both answer true, with the current device token and a null third
            // argument, whatever setEnabled did.
            if (callback != null) callback.apply(true, getDeviceToken(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
