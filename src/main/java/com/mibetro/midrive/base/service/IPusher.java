/*
 * Abstract push-service client. It exposes the device token and asynchronously reads, adds and
 * deletes plain and weighted tags, sets, adds and deletes aliases tied to a token, and enables or
 * disables pushing. Each operation reports back through a callback instead of a return value.
 */
package com.mibetro.midrive.base.service;

import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.callback.ThrowingFunction3;

import java.util.Hashtable;
import java.util.List;

public abstract class IPusher {
    public abstract String getDeviceToken();

    public abstract void getTags(ThrowingBiConsumer<Boolean, List<String>> callback);
    public abstract void getWeightedTags(ThrowingBiConsumer<Boolean, Hashtable<String, Integer>> callback);

    /**
     * Tags are varargs and must come last, so the callback is the first parameter.
     */
    public abstract void addTags(ThrowingConsumer<Boolean> callback, String... tags);
    public abstract void addWeightedTags(ThrowingConsumer<Boolean> callback, Hashtable<String, Integer> tags);

    public abstract void deleteTags(ThrowingConsumer<Boolean> callback, String... tags);
    /**
     * Weighted tags are deleted by name alone; the weights appear only when reading or adding.
     */
    public abstract void deleteWeightedTags(ThrowingConsumer<Boolean> callback, String... tags);

    public abstract void setAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback);
    public abstract void addAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback);
    public abstract void deleteAlias(String alias, String token, ThrowingBiConsumer<Boolean, String> callback);

    /**
     * The three-argument callback for disable and enable also returns a Boolean, unlike the
     * consumers used elsewhere.
     */
    public abstract void disable(ThrowingFunction3<Boolean, String, String, Boolean> callback);
    public abstract void enable(ThrowingFunction3<Boolean, String, String, Boolean> callback);
}
