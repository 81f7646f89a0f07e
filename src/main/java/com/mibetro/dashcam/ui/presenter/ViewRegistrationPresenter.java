/*
 * Contract for registering SdStatusTip connection, optimize and storage status views. The overload
 * used is chosen by the argument's static type.
 */
package com.mibetro.dashcam.ui.presenter;

import com.mibetro.dashcam.ui.view.SdStatusTip;

public interface ViewRegistrationPresenter {

    void registerListener(SdStatusTip.ConnectionView connectionView);

    void registerListener(SdStatusTip.OptimizeView optimizeView);

    void registerListener(SdStatusTip.StorageStatusView connectionView);

}
