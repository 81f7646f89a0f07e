/*
 * Stand-in for Xiaomi's OAuth SDK (com.xiaomi.account.openauth): the pending result of an
 * authorization.
 */
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {

    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
