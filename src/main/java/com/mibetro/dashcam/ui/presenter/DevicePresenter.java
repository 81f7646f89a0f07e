/*
 * Contract for a presenter that loads, refreshes and resets a device record and its info, and
 * exposes both.
 */
package com.mibetro.dashcam.ui.presenter;

import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;

public interface DevicePresenter {
    public void load();

    public void refresh();

    public void release();

    public DBDeviceInfo getDeviceInfo();

    public DBDevice getDevice();

    public void reset();
}
