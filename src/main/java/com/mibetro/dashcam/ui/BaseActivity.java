/*
 * Gives the dash-cam screens a loading dialog whose text is a localized please-wait string.
 */
package com.mibetro.dashcam.ui;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.ui.BaseProjectActivity;

public class BaseActivity extends BaseProjectActivity {

    @Override
    public void showLoading() {
        showLoadingDialog(getString(R.string.dc_please_wait));
    }
}
