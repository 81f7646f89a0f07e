/*
 * Renders a dash cam card that observes device updates and turns taps into connect or car-binding
 * actions. update receives a PlatformDevice and stores it in the device field. It then fills in
 * the status, name and icon, and refreshDeviceInfo adds the stored nickname and bound-car text
 * from DeviceDatabase. A DeviceWholeDetail argument only reruns that refresh against the stored
 * device. Touches reach the card through the TouchTarget methods, which hand them to a
 * TouchClickDispatcher that holds click listeners by child id. The connect tap leads through a
 * RESUMED lifecycle callback to requestConnect, which either removes the device record or asks for
 * location permission and opens MainActivity for the device.
 */
package com.mibetro.dashcam.ui.view;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.CarserviceAccountcar;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DeviceWholeDetail;
import com.mibetro.dashcam.offline.DeleteDeviceService;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ActivityManager;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.Observable;

/**
 * Both click listeners read device.getDeviceId(), so they rely on update having stored a
 * PlatformDevice before the first tap.
 */
public class DashCamSnapshotView extends DeviceSnapshotView implements TouchTarget{

    /**
     * Holds the last PlatformDevice passed to update. Clicks, requestConnect and refreshDeviceInfo
     * all reuse it, so a DeviceWholeDetail update refreshes whichever device came before it.
     */
    private PlatformDevice device;
    /**
     * These views are looked up by id in onFinishInflate, so they stay null until inflation
     * finishes.
     */
    private TextView nameView;
    private ImageView deviceIconView;
    private TextView connectStatusView;
    private View carView;
    private TextView carInfoView;

    /**
     * Maps touch coordinates to the child ids registered in onFinishInflate and runs their click
     * listeners.
     */
    private TouchClickDispatcher gestureHelper;

    /**
     * ActivityManager calls this with an activity for the RESUMED state. It passes that activity
     * to requestConnect, which needs a CustomActivity to ask for permissions and to show loading.
     */
    private ThrowingBiConsumer<CustomActivity, Lifecycle.State> lifecycleCallback = new ThrowingBiConsumer<CustomActivity, Lifecycle.State>() {
        @Override
        public void accept(CustomActivity lifecycleOwner, Lifecycle.State event) throws Exception {
            requestConnect(lifecycleOwner);
        }
    };

    /**
     * Each constructor calls init, so gestureHelper exists before onFinishInflate registers click
     * listeners on it.
     */
    public DashCamSnapshotView(Context context) {
        super(context);
        init(context);
    }

    public DashCamSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public DashCamSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureHelper = new TouchClickDispatcher(context, this);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.name);
        deviceIconView = (ImageView) findViewById(R.id.device_icon);
        connectStatusView = (TextView) findViewById(R.id.device_connect_status);
        carView = findViewById(R.id.device_car);
        carInfoView = (TextView) findViewById(R.id.device_car_info);
        // Connect tap: it goes on only when the device has a non-empty id with a DeviceDatabase
        // record. An empty id or an unknown device ends the tap silently.
        gestureHelper.setClickListener(R.id.device_connect, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(device.getDeviceId())) {
                    DBDevice dbDevice = DeviceDatabase.getInstance(getContext()).getDevice(device.getDeviceId());
                    if(dbDevice == null){
                        return ;
                    }
                }else{
                    return;
                }

                toggleResumeListener();
            }
        });
        // Car tap: it rebuilds a PlatformDevice from the stored DBDevice record, so the id,
        // nickname, account car id and binding details come from the database rather than from the
        // field.
        gestureHelper.setClickListener(R.id.device_car, new OnClickListener() {
            @Override
            public void onClick(View v) {
                DBDevice dbDevice = DeviceDatabase.getInstance(getContext()).getDevice(device.getDeviceId());
                if (dbDevice != null) {
                    // This local shadows the field, which is why the field is reached below as
                    // DashCamSnapshotView.this.device.
                    PlatformDevice device = new PlatformDevice();
                    device.setDeviceId(dbDevice.getDeviceId());
                    device.setName(dbDevice.getNickName());
                    device.setAccountCarId(dbDevice.getAccountCarId());
                    // The plugin key is taken from the field. When that is empty, it comes from
                    // the plugin that DashCamUtils matches to the device id.
                    if(TextUtils.isEmpty(DashCamSnapshotView.this.device.getPlugin())){
                        device.setPlugin(DashCamUtils.findPluginForDevice(getContext(), DashCamSnapshotView.this.device.getDeviceId()).getPlugin());
                    }else{
                        device.setPlugin(DashCamSnapshotView.this.device.getPlugin());
                    }
                    device.setBindTime(dbDevice.getBindTime());
                    device.setBindAblity(dbDevice.getBindAblity());
                    device.setBindAblityName(dbDevice.getBindAblityName());
                    device.setBindType(dbDevice.getBindType());
                    BaseApplication.fromContext(getContext()).onDeviceStateChanged(device, false);
                }
            }
        });

        // When the application does not handle "car" events, the car row is hidden with INVISIBLE,
        // which keeps its layout space. The listener registered above is not removed.
        if (!BaseApplication.fromContext(getContext()).shouldHandleEvent("car")) {
            carView.setVisibility(INVISIBLE);
        }
    }

    
    /**
     * Adds lifecycleCallback for RESUMED and removes it right after, so no listener is left
     * registered once this returns.
     */
    private void toggleResumeListener() {
        ActivityManager.getInstance().addLifecycleListener(Lifecycle.State.RESUMED, lifecycleCallback);
        ActivityManager.getInstance().removeLifecycleListener(Lifecycle.State.RESUMED, lifecycleCallback);
    }

    /**
     * Chooses between two flows by device id. An empty or default MAC id goes to connectDevice,
     * which drops the device record. Any other id first asks for location permission, and the API
     * level picks which permission helper of the activity to use.
     */
    private void requestConnect(final CustomActivity activity) {
        if (DashCamUtils.isEmptyOrDefaultMac(device.getDeviceId())) {
            connectDevice(activity, device.getDeviceId());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            activity.requestPermissionsWithRationale(getResources().getString(R.string.loaction_permission_to_connect),
                    new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            BackgroundMonitor.getInstance(getContext()).register();
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from the view's
                            // context even when that context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("deviceId", device.getDeviceId());
                            getContext().startActivity(intent);
                        }
                    }, new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            BackgroundMonitor.getInstance(getContext()).register();
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("deviceId", device.getDeviceId());
                            getContext().startActivity(intent);
                        }
                    }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Here only one action is supplied, with the same BackgroundMonitor registration and
            // MainActivity start as above; the final argument is null.
            activity.requestLocationPermission(getResources().getString(R.string.loaction_permission_to_connect),
                    getResources().getString(R.string.may_no_location_permission_or_service),
                    getResources().getString(R.string.loaction_service_to_connect),
                    new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            BackgroundMonitor.getInstance(getContext()).register();
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("deviceId", device.getDeviceId());
                            getContext().startActivity(intent);
                        }
                    }, null);
        }
    }

    /**
     * Removes the stored device. A record marked as local data is deleted from DeviceDatabase at
     * once. Any other record is first deleted through DeleteDeviceService and is removed locally
     * only when that succeeds. An empty id or a missing record does nothing.
     */
    private void connectDevice(final CustomActivity activity, final String deviceId){
        if(TextUtils.isEmpty(deviceId)){
            return;
        }
        final DBDevice device = DeviceDatabase.getInstance(getContext()).getDevice(deviceId);
        if(device == null){
            return;
        }
        // getLocalData returns a Boolean, so it is checked for null before unboxing; null counts
        // as not local.
        if(device.getLocalData() != null && device.getLocalData()){
            DeviceDatabase.getInstance(getContext()).deleteDevice(device.getDeviceId());
            // The refresh broadcast follows each database deletion in this method, both here and
            // in onSuccess.
            DashCamUtils.sendRefreshWaterfallBroadcast(getContext());
        }else{
            // Loading is shown only for a BaseProjectActivity, and both callbacks hide it under
            // the same check, so it is not left on screen after either outcome.
            if(activity instanceof BaseProjectActivity){
                ((BaseProjectActivity) activity).showLoading();
            }
            new DeleteDeviceService(BaseApplication.fromContext(getContext()), new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if(activity instanceof BaseProjectActivity){
                        ((BaseProjectActivity) activity).hideLoadingDialog();
                    }
                    DeviceDatabase.getInstance(getContext()).deleteDevice(device.getDeviceId());
                    DashCamUtils.sendRefreshWaterfallBroadcast(getContext());
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if(activity instanceof BaseProjectActivity){
                        ((BaseProjectActivity) activity).hideLoadingDialog();
                    }
                }
            }).deleteDevice(device);
        }
    }
    
    /**
     * Reads the DBDevice for the stored device, puts its nickname, if any, over the name update
     * chose, then fills the car line.
     */
    private void refreshDeviceInfo() {
        DBDevice dbDevice = DeviceDatabase.getInstance(getContext()).getDevice(device.getDeviceId());
        if (dbDevice != null && !TextUtils.isEmpty(dbDevice.getNickName())) {
            nameView.setText(dbDevice.getNickName());
        }

        CarserviceAccountcar carserviceAccountcar = null;
        if (dbDevice != null && dbDevice.getAccountCarId() != null) {
            // getAccountCarJson is expected to return JSON for the car. An empty result leaves
            // carserviceAccountcar null and shows the "bind car" text.
            String accountCarString = BaseApplication.fromContext(getContext()).getAccountCarJson(dbDevice.getAccountCarId().longValue());

            if(!TextUtils.isEmpty(accountCarString)){
                carserviceAccountcar = JSON.parseObject(accountCarString, CarserviceAccountcar.class);
            }
        }
        // Car text priority: name "Sedan" with plate "A123" gives both in the
        // dc_snapshot_car_bind_info format. Only one of them gives that one alone, and neither
        // gives the account car id as a number string. No record or no car JSON shows dc_bind_car.
        if (carserviceAccountcar != null) {
            if (!TextUtils.isEmpty(carserviceAccountcar.getCarName()) && !TextUtils.isEmpty(carserviceAccountcar.getCarLicenseCode())) {
                carInfoView.setText(getResources().getString(R.string.dc_snapshot_car_bind_info, carserviceAccountcar.getCarName(), carserviceAccountcar.getCarLicenseCode()));
            }else if(!TextUtils.isEmpty(carserviceAccountcar.getCarName())) {
                carInfoView.setText(carserviceAccountcar.getCarName());
            } else if (!TextUtils.isEmpty(carserviceAccountcar.getCarLicenseCode())) {
                carInfoView.setText(carserviceAccountcar.getCarLicenseCode());
            }else{
                // dbDevice is non-null here, because carserviceAccountcar is only set when
                // dbDevice and its account car id exist.
                carInfoView.setText(String.valueOf(dbDevice.getAccountCarId()));
            }
        } else {
            carInfoView.setText(R.string.dc_bind_car);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // A null argument changes nothing, not even the stored device.
        if (arg == null) {
            return;
        }
        if (arg instanceof PlatformDevice) {
            device = (PlatformDevice) arg;
            // The status reads connected when the current Wi-Fi BSSID matches the device id, as
            // CommonUtils checks it.
            boolean isWifiConnected = CommonUtils.isWifiConnectedToBssid(getContext(), device.getDeviceId());
            connectStatusView.setText(isWifiConnected ? R.string.dc_snapshot_device_connected : R.string.dc_snapshot_device_disconnect);
            String devicePluginName;
            String plugin;
            // With no plugin key on the device, the plugin matched to the device id supplies both
            // the display name and the key. Otherwise the name is looked up from the key.
            if(TextUtils.isEmpty(device.getPlugin())){
                IPlatformPlugin devicePlugin = DashCamUtils.findPluginForDevice(getContext(), device.getDeviceId());
                devicePluginName = devicePlugin.getPluginName();
                plugin = devicePlugin.getPlugin();
            }else{
                devicePluginName = DashCamUtils.getPluginName(getContext(), device.getPlugin());
                plugin = device.getPlugin();
            }
            DBDevice dbDevice = DeviceDatabase.getInstance(getContext()).getDevice(device.getDeviceId());
            if (dbDevice != null && !TextUtils.isEmpty(dbDevice.getNickName())) {
                nameView.setText(dbDevice.getNickName());
            } else {
                // Fallback name: plugin name plus the last two byte pairs of the device id, without the separator
                StringBuilder sb = new StringBuilder(devicePluginName);
                // Example: id "AA:BB:CC:DD:EE:FF" (17 chars) takes substring(12, 14) = "EE" and
                // substring(15) = "FF", giving the plugin name followed by "-EEFF". Ids under 5
                // chars get the plugin name alone.
                if (device.getDeviceId() != null && device.getDeviceId().length() >= 5) {
                    sb.append("-").append(device.getDeviceId().substring(device.getDeviceId().length() - 5, device.getDeviceId().length() - 3)).append(device.getDeviceId().substring(device.getDeviceId().length() - 2));
                }
                nameView.setText(sb.toString());
            }
            // Maps the plugin key to an icon. Several keys share an icon, and an unknown key
            // leaves the icon as it was.
            if ("MJDashCam".equals(plugin)) {
                deviceIconView.setImageResource(R.mipmap.dc_ic_mj_snapshot_device);
            } else if ("MAIDashCam".equals(plugin)) {
                deviceIconView.setImageResource(R.mipmap.dc_ic_mai_snapshot_device);
            } else if("MJMirrorDashCam".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_mj_mirror_snapshot_device);
            } else if("MJDashCam1s".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_midrv2_snapshot_device);
            }else if("MAIHisiDashCam".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_hisi_snapshot_device);
            } else if("MAIHisiMirrorDashCam".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_hisi_mirror_snapshot_device);
            }else if("MAIHisiDashCam2".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_hisi2_snapshot_device);
            }else if("MAIDashCam1s".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_mai_snapshot_device);
            }else if("MAIStreamMediaDashCam".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_hisi_stream_media_snapshot);
            }else if ("MaiDashCamLowCostDown".equals(plugin)){
                deviceIconView.setImageResource(R.mipmap.dc_ic_hisi_snapshot_device);
            }
            // Fills the car line and reapplies any stored nickname, which keeps the two update
            // paths consistent.
            refreshDeviceInfo();
        } else if (arg instanceof DeviceWholeDetail) {
            refreshDeviceInfo();
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        return gestureHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return gestureHelper.hasTargetAt(x, y);
    }
}
