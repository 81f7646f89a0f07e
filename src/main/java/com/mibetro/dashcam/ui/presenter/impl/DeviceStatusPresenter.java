/*
 * Connects three status views to one-shot device requests. Each registerListener overload builds a
 * request whose callback maps the reply onto the view's methods, then sends it at once. A failed
 * request falls back to one fixed state per overload: disconnected, error or optimizing. The only
 * state is the Context, which every request receives.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.content.Context;

import com.mibetro.dashcam.network.api.ParamValueRequest;
import com.mibetro.dashcam.network.api.StorageStatusRequest;
import com.mibetro.dashcam.network.api.ValueLookupRequest;
import com.mibetro.dashcam.ui.presenter.ViewRegistrationPresenter;
import com.mibetro.dashcam.ui.view.SdStatusTip.ConnectionView;
import com.mibetro.dashcam.ui.view.SdStatusTip.OptimizeView;
import com.mibetro.dashcam.ui.view.SdStatusTip.StorageStatusView;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class DeviceStatusPresenter implements ViewRegistrationPresenter {

    /**
     * Set once in the constructor and passed to every request built here.
     */
    private Context context;

    public DeviceStatusPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void registerListener(final ConnectionView view) {
        // The request replies with a boolean: true shows connected, while false and any error both
        // show disconnected.
        new StorageStatusRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isReady) {
                if (isReady) {
                    view.onConnected();
                } else {
                    view.onDisconnected();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                view.onDisconnected();
            }
        }).sendRequest();
    }

    @Override
    public void registerListener(final StorageStatusView view) {
        // Only the exact, case-sensitive strings "READY" and "ERROR" are matched. Any other reply,
        // including null, reports not ready, and a failed request reports error, the same as an
        // "ERROR" reply.
        new ValueLookupRequest(context, new ResultCallback<String>() {
            @Override
            public void onSuccess(String status) {
                if ("READY".equals(status)) {
                    view.onReady();
                } else if ("ERROR".equals(status)) {
                    view.onError();
                } else {
                    view.onNotReady();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                view.onError();
            }
        }).sendRequest();
    }

    @Override
    public void registerListener(final OptimizeView view) {
        // Any reply other than the exact string "Optimizing" is parsed by
        // DashCamUtils.parseSdStatus and shown. "Optimizing" and a failed request both show the
        // optimizing state.
        ParamValueRequest request = new ParamValueRequest(context, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!"Optimizing".equals(result)) {
                    view.showSdStatus(DashCamUtils.parseSdStatus(result));
                } else {
                    view.onOptimizing();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                view.onOptimizing();
            }
        });
        request.execute();
    }
}
