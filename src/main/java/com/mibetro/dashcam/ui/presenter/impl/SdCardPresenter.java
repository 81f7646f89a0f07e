/*
 * Answers view registrations with a single device request each rather than a lasting subscription:
 * a ConnectionView is told connected or disconnected from a simple request, and an OptimizeView
 * gets an SD card status parsed from the device's reported state. Only the context is kept between
 * calls.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.content.Context;

import com.mibetro.dashcam.command.SdStateRequest;
import com.mibetro.dashcam.command.SimpleRequest;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.hisi.HisiSDState;
import com.mibetro.dashcam.ui.presenter.ViewRegistrationPresenter;
import com.mibetro.dashcam.ui.view.SdStatusTip.ConnectionView;
import com.mibetro.dashcam.ui.view.SdStatusTip.OptimizeView;
import com.mibetro.dashcam.ui.view.SdStatusTip.StorageStatusView;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SdCardPresenter implements ViewRegistrationPresenter {

	private Context context;

	public SdCardPresenter(Context context) {
		this.context = context;
	}

	@Override
	public void registerListener(final ConnectionView view) {

		new SimpleRequest(context, new ResultCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean aBoolean) {
				// Only a true result counts as connected; a false result and any request error
				// both report disconnected.
				if (aBoolean) {
					view.onConnected();
				} else {
					view.onDisconnected();
				}
			}

			@Override
			public void onError(int i, String s) {
				view.onDisconnected();
			}

		}).sendRequest();

	}

	@Override
	public void registerListener(final OptimizeView view) {

		new SdStateRequest(context, new ResultCallback<HisiSDState>() {
			@Override
			public void onSuccess(HisiSDState hisiSDState) {
				if (hisiSDState != null) {
					SDSTATUS sdstatus = DashCamUtils.parseSdStatus(hisiSDState.getSdstate());
					// The checking and unknown states both map to the unknown display, as do a
					// null state and any request error; every other parsed status is passed to the
					// view as it is.
					if (SDSTATUS.CHECKING.equals(sdstatus)
							|| SDSTATUS.UNKNOW.equals(sdstatus)) {
						view.showSdStatusUnknown();
					} else {
						view.showSdStatus(sdstatus);
					}
				} else {
					view.showSdStatusUnknown();
				}
			}

			@Override
			public void onError(int i, String s) {
				view.showSdStatusUnknown();
			}

		}).fetchSdState();

	}

	@Override
	public void registerListener(StorageStatusView storageView) {

	}
}
