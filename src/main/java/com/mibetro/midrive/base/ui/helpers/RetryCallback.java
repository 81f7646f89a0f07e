/*
 * Two callbacks: one to run an operation again, one to close without retrying.
 */
package com.mibetro.midrive.base.ui.helpers;

public interface RetryCallback {
    void onRetry();
    void onClose();
}
