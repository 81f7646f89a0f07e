/*
 * Refreshes one bound device by chaining server requests and pushing each result to the observers
 * of this ServiceObservable. run() decides whether a refresh starts. A refresh begins at
 * fetchStage(0), and each success callback calls the next stage, so the device detail, last trip
 * and SIM traffic requests run strictly one after another. Observers get mixed payloads on the
 * same channel (the PlatformDevice, a DeviceWholeDetail, a DBLastTrip, an Integer error code, a
 * SIM usage List or Boolean true), so they must tell them apart by type. An error that is not
 * tolerated ends the chain early through setInterval and startService.
 */
package com.mibetro.smartmirror.ui.helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.DeviceWholeDetail;
import com.mibetro.smartmirror.service.api.GetBindDeviceDetailService;
import com.mibetro.smartmirror.service.api.GetLastTripService;
import com.mibetro.smartmirror.service.api.SimHomestreamSearchService;
import com.mibetro.smartmirror.service.api.UnicomSimSearchService;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.List;

public class DeviceRefreshTask extends ServiceObservable {
    private Context context;
    private PlatformDevice device;
    /**
     * Time of the last successful SIM query, in ms. It starts at 0, so the first run that finds
     * isRunning() true always fetches. Only the two SIM success callbacks set it, so a refresh
     * that takes the SIM_NO or default path leaves it unchanged.
     */
    private long lastSyncTime;

    public DeviceRefreshTask(Context context, DeviceSnapshotListener listener, PlatformDevice device) {
        super(listener);
        this.context = context;
        this.device = device;
    }

    /**
     * Sends the device to observers at once, so a newly added observer has data before any request
     * completes.
     */
    @Override
    public void onObserverAdded() {
        super.onObserverAdded();
        setChanged();
        notifyObservers(device);
    }

    /**
     * A refresh starts only while isRunning() is true and more than 5000 ms have passed since
     * lastSyncTime. In every other case the method calls startService(), and inside the 5000 ms
     * window it also notifies observers with true.
     */
    @Override
    public void run() throws Exception {
        if (isRunning() && System.currentTimeMillis() - lastSyncTime > 5 * 1000) {
            fetchStage(0);
            return;
        }
        startService();
        // Example: with lastSyncTime 10000 and now 12000, the gap is 2000 ≤ 5000, so no request is
        // sent and observers receive true.
        if (System.currentTimeMillis() - lastSyncTime <= 5 * 1000) {
            setChanged();
            notifyObservers(true);
        }
    }

    /**
     * Runs one stage of the chain, and a stage of 3 or more ends it through startService(). A
     * stage advances only from a success callback or a tolerated error, so the next request never
     * starts before the previous answer arrives.
     */
    private void fetchStage(int stage) {
        if (stage >= 3) {
            startService();
            return;
        }
        if (stage == 0) {//初始化数据
            new GetBindDeviceDetailService(context, new ResultCallback<DeviceWholeDetail>() {
                @Override
                public void onSuccess(DeviceWholeDetail result) {
                    // The car account part of the detail is serialized with fastjson and handed to
                    // the application. A null detail or null account skips this step, but
                    // observers still get the detail and the chain continues.
                    if (result != null && result.getCarserviceAccountcar() != null) {
                        BaseApplication.fromContext(context).onMessageReceived(JSON.toJSONString(result.getCarserviceAccountcar()));
                    }
                    setChanged();
                    notifyObservers(result);
                    fetchStage(1);
                }

                @Override
                public void onError(int errCode, String msg) {
                    setInterval(System.currentTimeMillis());
                    // 请求失败
                    startService();
                }
            }).getBindDeviceDetail(device.getDeviceId());
        } else if (stage == 1) {
            new GetLastTripService(context, new ResultCallback<DBLastTrip>() {
                @Override
                public void onSuccess(DBLastTrip result) {
                    setChanged();
                    notifyObservers(result);
                    fetchStage(2);
                }

                @Override
                public void onError(int errCode, String msg) {
                    // These two codes do not stop the refresh: the cached last trips are cleared,
                    // the code goes to observers as an Integer, and the chain moves on to the SIM
                    // stage.
                    if (errCode == 501205 || errCode == 501207) {
                        // 清空缓存，通知错误码
                        DeviceCacheManager.getInstance(context).clearLastTrips();
                        setChanged();
                        notifyObservers(errCode);
                        fetchStage(2);
                    } else {
                        setInterval(System.currentTimeMillis());
                        // 请求失败
                        startService();
                    }
                }
            }).getLastTrip(device.getDeviceId());
        } else if (stage == 2) {
            // The plugin's SIM support picks the query. SIM_NO and any other value jump to stage 3
            // without a request, while SIM_NORMAL and SIM_PATCH each use their own service and
            // result type.
            switch (MediaHelper.getSimSupport(device.getPlugin())) {
                case SIM_NO:
                    fetchStage(3);
                    break;
                case SIM_NORMAL:
                    new SimHomestreamSearchService(context, new ResultCallback<List<DBDeviceSimTrafficUsage>>() {
                        @Override
                        public void onSuccess(List<DBDeviceSimTrafficUsage> result) {
                            // Moving the sync time forward here, and in the SIM_PATCH branch,
                            // opens the 5000 ms window that run() checks.
                            lastSyncTime = System.currentTimeMillis();
                            setChanged();
                            notifyObservers(result);
                            fetchStage(3);
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            setInterval(System.currentTimeMillis());
                            // 请求失败
                            startService();
                        }
                    }).searchSimHomestream(device.getDeviceId());
                    break;
                case SIM_PATCH:
                    new UnicomSimSearchService(context, new ResultCallback<List<DBDevicePatchSimTrafficUsage>>() {
                        @Override
                        public void onSuccess(List<DBDevicePatchSimTrafficUsage> result) {
                            lastSyncTime = System.currentTimeMillis();
                            setChanged();
                            notifyObservers(result);
                            fetchStage(3);
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            setInterval(System.currentTimeMillis());
                            // 请求失败
                            startService();
                        }
                    }).searchUnicomSim(device.getDeviceId());
                    break;
                default:
                    fetchStage(3);
                    break;
            }
        }
    }
}
