/*
 * Callback receiving a result or an error code, plus loading-flag changes and a string tag.
 */
package com.mibetro.midrive.base.service.callback;

/**
 * load callback
 */

public interface LoadCallback<T> {
    void setLoading(boolean loading);

    String getTag();

    void onSuccess(T t);

    void onError(int code, String error);
}
