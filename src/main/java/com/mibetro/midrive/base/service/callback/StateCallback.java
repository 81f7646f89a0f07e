/*
 * Notified as an operation starts, succeeds, fails or is cancelled.
 */
package com.mibetro.midrive.base.service.callback;

public interface StateCallback {
    void onStart();

    void onSuccess();

    void onFailure();

    void onCancel();
}
