/*
 * Contract for presenters that take an activity result through handleResult and free their
 * resources in release.
 */
package com.mibetro.dashcam.ui.presenter;

import android.content.Intent;

public interface ActivityResultPresenter {
    public void handleResult(int requestCode, int resultCode, Intent data);

    public void release();
}
