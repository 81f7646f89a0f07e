/*
 * Declares three callbacks reported against a BaseProjectActivity: a result with action, code and
 * message, an incoming intent with its bundle, and dismissal.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.content.Intent;
import android.os.Bundle;

import com.mibetro.midrive.base.ui.BaseProjectActivity;

public interface ActivityCallback {
    void onResult(BaseProjectActivity activity, String action, int result, String message);
    void onIntent(BaseProjectActivity activity, Intent intent, Bundle bundle);
    void onDismissed();
}
