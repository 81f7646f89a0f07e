/*
 * Receives either a typed result or an integer error code with a message.
 */
package com.mibetro.midrive.base.service.callback;

public interface ResultCallback<T> {
    void onSuccess(T t);

    void onError(int code, String error);
}
