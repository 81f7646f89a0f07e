package com.mibetro.dashcam.ui.view;

import android.content.Context;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.ui.view.MessageDialog;

/**
 * Shows the camera's Wi-Fi password (empty when the camera did not report one).
 */
public class WifiPassportDialog extends MessageDialog {

    public WifiPassportDialog(Context context, String password) {
        super(context);
        setMessage(password == null ? "" : password);
        setSingleButton(context.getString(R.string.know), null);
    }
}
