/*
 * Keeps observers of one device supplied with its full detail. A new observer is sent the bare
 * device at once. Each run fetches fresh detail when more than 5 seconds have passed since the
 * last successful fetch, saves parts of it locally, and notifies observers. Every path ends by
 * calling startService again, so runs repeat until the base class stops them.
 */
package com.mibetro.dashcam.ui.filter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DeviceWholeDetail;
import com.mibetro.dashcam.offline.DeviceDetailService;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;

public class DeviceInfoLoader extends ServiceObservable {

    private Context context;
    private PlatformDevice device;
    /**
     * Starts at 0, so the first run while running always fetches; it is updated only on a
     * successful fetch.
     */
    private long lastFetchTime;

    public DeviceInfoLoader(Context context, DeviceSnapshotListener listener, PlatformDevice device) {
        super(listener);
        this.context = context;
        this.device = device;
    }

    @Override
    public void onObserverAdded() {
        super.onObserverAdded();
        // setChanged is required before notifyObservers, or observers are not notified.
        setChanged();
        notifyObservers(device);
    }

    @Override
    public void run() throws Exception {
        // refetch the detail at most every 5 seconds
        if(isRunning() && System.currentTimeMillis() - lastFetchTime > 5000L){
            fetchDetail();
        }else {
            startService();
        }
    }

    private void fetchDetail() {
        new DeviceDetailService(context, new ResultCallback<DeviceWholeDetail>() {
            @Override
            public void onSuccess(DeviceWholeDetail deviceDetail) {
                lastFetchTime = System.currentTimeMillis();
                // A null detail skips saving and notification but still reschedules.
                if (deviceDetail != null) {
                    if (deviceDetail.getDbDevice() != null) {
                        DeviceDatabase.getInstance(context).saveDevice(deviceDetail.getDbDevice());
                    }
                    if(deviceDetail.getCarserviceAccountcar() != null){
                        BaseApplication.fromContext(context).onMessageReceived(
                                JSON.toJSONString(deviceDetail.getCarserviceAccountcar()));
                    }
                    setChanged();
                    notifyObservers(deviceDetail);
                }
                startService();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On failure the current time goes to setInterval, and the loader reschedules
                // without changing lastFetchTime.
                setInterval(System.currentTimeMillis());
                startService();
            }
        }).getDeviceDetail(device.getDeviceId());
    }
}
