/*
 * Renders one smart-mirror device as a card, built from cached trip, SIM-traffic, data-package and
 * bound-car data, and launches the matching pages when its regions are tapped. Data arrives
 * through update(). A PlatformDevice notification picks the plugin, loads the cached detail and
 * sets the title, and the other accepted payloads re-run updateViews. updateViews fills each row
 * from DeviceCacheManager. It also stores tripId, mobileDataUrl, imsi and simType, which onClick
 * later reads to build intents, so clicks only carry useful data after an update has run. Touches
 * reach onClick through the TouchClickDispatcher via dispatchTouch and hasTargetAt.
 */
package com.mibetro.smartmirror.ui.View;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.CarserviceAccountcar;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.DeviceWholeDetail;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.ui.activity.WeiXinJieRenActivity;
import com.mibetro.smartmirror.ui.activity.gallery.SmartMirrorGalleryActivity;
import com.mibetro.smartmirror.ui.activity.map.CarLocationActivity;
import com.mibetro.smartmirror.ui.activity.map.SetNavigationActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.text.NumberFormat;
import java.util.List;
import java.util.Observable;

/**
 * 智能后视镜设备快照 view
 */

public class SmartMirrorSnapshotview extends DeviceSnapshotView implements View.OnClickListener, TouchTarget {
    /**
     * Used both to resolve strings and to start every activity launched from this card.
     */
    private Context context;
    private LayoutInflater inflater;

    /**
     * Holds the click listeners registered by view id in initViews; dispatchTouch and hasTargetAt
     * only forward to it.
     */
    private TouchClickDispatcher touchHelper;

    private View contentView;

    private TextView deviceNameView;
    private ImageView deviceImageView;

    /**
     * Shortcut areas that open four feature activities through openActivity. They are enabled only
     * while deviceDetail is non-null.
     */
    private View case1View;
    private View case2View;
    private View case3View;
    private View case4View;

    private View tripContainer;
    private TextView tripHistoryView;
    private TextView tripScoreView;

    private View trafficContainer;
    private TextView trafficLeftView;
    private TextView trafficPercentView;

    private View unlimitPackageContainer;
    private TextView unlimitPackageLeftView;

    private View deviceCarView;
    private TextView deviceCarInfoView;

    /**
     * Cached detail for the current device. It is null until an update supplies one, or when the
     * cache has no entry, and several paths test for that.
     */
    private DBDeviceDetail deviceDetail;
    /**
     * Plugin string from the last PlatformDevice notification. It selects the icon and the SIM
     * layout, and it is forwarded in launch intents.
     */
    private String plugin;
    private String pluginName;
    /**
     * tripId, mobileDataUrl, imsi and simType are written by updateViews and read only by onClick.
     * Early returns in updateViews leave the earlier values in place.
     */
    private String tripId;
    private String mobileDataUrl;
    private String imsi;
    private int simType;

    /**
     * Set by an Integer notification carrying one of two codes, and cleared by each PlatformDevice
     * notification. While true, the trip page intent gets an extra flag.
     */
    private boolean showGpsClose;

    /**
     * Assigned after initViews in both constructors, so initViews must not read it.
     */
    private final PluginConfigs pluginConfigs;

    public SmartMirrorSnapshotview(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        initViews();
        pluginConfigs = PluginConfigLoader.getInstance(context).getConfigs();
    }

    /**
     * Same setup as the single-argument constructor, but uses an inflater supplied by the caller.
     */
    public SmartMirrorSnapshotview(Context context, LayoutInflater inflater) {
        super(context);
        this.context = context;
        this.inflater = inflater;
        initViews();
        pluginConfigs = PluginConfigLoader.getInstance(context).getConfigs();
    }

    private void initViews() {
        // Created before any listener is registered, because the setClickListener calls below go
        // through it.
        touchHelper = new TouchClickDispatcher(context, this);

        // Inflating with this view as the root attaches the layout to it and returns the root, so
        // contentView and this resolve the same ids.
        contentView = inflater.inflate(R.layout.item_pugin_view, this);

        deviceNameView = contentView.findViewById(R.id.device_name);
        deviceImageView = contentView.findViewById(R.id.device_img);

        deviceCarView = contentView.findViewById(R.id.device_car);
        deviceCarInfoView = contentView.findViewById(R.id.device_car_info);

        case1View = contentView.findViewById(R.id.case1);
        case2View = contentView.findViewById(R.id.case2);
        case3View = contentView.findViewById(R.id.case3);
        case4View = contentView.findViewById(R.id.case4);

        tripContainer = contentView.findViewById(R.id.trip_container);
        tripHistoryView = findViewById(R.id.trip_history_content);
        tripScoreView = findViewById(R.id.trip_score);

        trafficContainer = contentView.findViewById(R.id.traffic_container);
        trafficLeftView = findViewById(R.id.traffic_left_content);
        trafficPercentView = findViewById(R.id.traffic_left_precent);

        unlimitPackageContainer = contentView.findViewById(R.id.unlimit_package_container);
        unlimitPackageLeftView = findViewById(R.id.unlimit_package_left_content);

        touchHelper.setClickListener(R.id.case1, this);
        touchHelper.setClickListener(R.id.case2, this);
        touchHelper.setClickListener(R.id.case3, this);
        touchHelper.setClickListener(R.id.case4, this);

        touchHelper.setClickListener(R.id.trip_container, this);
        touchHelper.setClickListener(R.id.traffic_container, this);
        touchHelper.setClickListener(R.id.unlimit_package_container, this);
        touchHelper.setClickListener(R.id.device_car, this);

        // INVISIBLE hides the car row but keeps its space in the layout whenever the application
        // does not handle "car" events.
        if (!BaseApplication.fromContext(getContext()).shouldHandleEvent("car")) {
            deviceCarView.setVisibility(INVISIBLE);
        }
    }

    /**
     * First picks the icon and which traffic row is visible. With no detail it disables the click
     * areas, shows "--" placeholders and returns before any cache reads. Otherwise it fills the
     * car, trip, traffic and package rows from the cache.
     */
    private void updateViews() {
        // Each known plugin string maps to one of four icons. A null or unknown plugin gets the
        // same icon as the first case.
        if ("MJSmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mj_device_card_icon);
        } else if ("70maiSmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai_device_card_icon);
        } else if ("70mai2SmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai2_device_card_icon);
        } else if ("70mai3SmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai_device_card_icon);
        } else if ("70mai4SmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai2_device_card_icon);
        } else if ("70mai5SmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai5_device_card_icon);
        } else if ("70mai6SmartMirror".equals(this.plugin)) {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mai2_device_card_icon);
        } else {
            deviceImageView.setImageResource(R.mipmap.sm_ic_mj_device_card_icon);
        }
        // SIM_NORMAL shows the metered row, SIM_PATCH shows the package row, and SIM_NO hides
        // both. Any other value leaves the visibility as it was.
        switch (MediaHelper.getSimSupport(plugin)) {
            // 正常SIM卡,正常流量
            case SIM_NORMAL:
                unlimitPackageContainer.setVisibility(GONE);
                trafficContainer.setVisibility(VISIBLE);
                break;
            // 默认无限流量卡
            case SIM_PATCH:
                unlimitPackageContainer.setVisibility(VISIBLE);
                trafficContainer.setVisibility(GONE);
                break;
            // 无SIM卡
            case SIM_NO:
                trafficContainer.setVisibility(GONE);
                unlimitPackageContainer.setVisibility(GONE);
                break;
            default:
                break;
        }
        // The package container is not disabled here; its click branch checks deviceDetail itself.
        if (deviceDetail == null) {
            // 设备相关车辆显示==未绑定车辆
            deviceCarInfoView.setText(R.string.sm_bind_car);
            this.deviceCarView.setEnabled(false);
            case1View.setEnabled(false);
            case2View.setEnabled(false);
            case3View.setEnabled(false);
            case4View.setEnabled(false);

            trafficContainer.setEnabled(false);
            tripContainer.setEnabled(false);

            tripHistoryView.setText(context.getString(R.string.sm_trip_history_conetent, "--", "--"));
            tripScoreView.setText(context.getString(R.string.sm_trip_score_precent, "--"));
            trafficLeftView.setText(context.getString(R.string.sm_traffic_left_conetent, "--"));
            trafficPercentView.setText("--");
            unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, "--", "--"));
            return;
        }
        // An empty nickname leaves the title that update already built from the plugin name and
        // device id.
        if (!TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
            deviceNameView.setText(deviceDetail.getDeviceNickName());
        }
        this.deviceCarView.setEnabled(true);

        case1View.setEnabled(true);
        case2View.setEnabled(true);
        case3View.setEnabled(true);
        case4View.setEnabled(true);

        trafficContainer.setEnabled(true);
        tripContainer.setEnabled(true);

        // All three lookups are keyed by the device id and may return null. Each null is handled
        // when its row is filled.
        DBLastTrip trip = getDataCache().getLastTrip(deviceDetail.getDeviceID());
        DBDeviceSimTrafficUsage usage = getDataCache().getSimTrafficUsage(deviceDetail.getDeviceID());
        //流量包
        DBDevicePatchSimTrafficUsage packageUsage = getDataCache().getPatchSimTrafficUsage(deviceDetail.getDeviceID());
        // The car record is JSON returned by getAccountCarJson for the account car id; it is parsed
        // only when the id and the string are both present.
        CarserviceAccountcar car = null;
        if (deviceDetail.getAccountCarId() != null) {
            String carJson = BaseApplication.fromContext(getContext()).getAccountCarJson(deviceDetail.getAccountCarId().longValue());
            if (!TextUtils.isEmpty(carJson)) {
                car = JSON.parseObject(carJson, CarserviceAccountcar.class);
            }
        }
        // Label priority: name and licence code through a format string, then whichever one is
        // present, then the numeric account car id.
        if (car != null) {
            if (!TextUtils.isEmpty(car.getCarName()) && !TextUtils.isEmpty(car.getCarLicenseCode())) {
                deviceCarInfoView.setText(getResources().getString(R.string.sm_bind_car_info, car.getCarName(), car.getCarLicenseCode()));
            } else if (!TextUtils.isEmpty(car.getCarName())) {
                deviceCarInfoView.setText(car.getCarName());
            } else if (!TextUtils.isEmpty(car.getCarLicenseCode())) {
                deviceCarInfoView.setText(car.getCarLicenseCode());
            } else {
                deviceCarInfoView.setText(String.valueOf(deviceDetail.getAccountCarId()));
            }
        } else {
            // 设备相关车辆显示==未绑定车辆
            deviceCarInfoView.setText(R.string.sm_bind_car);
        }

        // Clearing tripId here means the trip page opens with a null trip id instead of the
        // previous device's trip.
        if (trip == null || trip.getTripId() == null) {
            tripId = null;
            tripHistoryView.setText(context.getString(R.string.sm_trip_history_conetent_empty));
            tripScoreView.setText(context.getString(R.string.sm_trip_score_empty));
        } else {
            tripId = trip.getTripId();
            // If any field is missing, the empty texts are shown but tripId is still kept for the
            // click.
            if (trip.getEndTimestamp() == null || trip.getStartTimestamp() == null || trip.getTripDistance() == null || trip.getTripScore() == null) {
                tripHistoryView.setText(context.getString(R.string.sm_trip_history_conetent_empty));
                tripScoreView.setText(context.getString(R.string.sm_trip_score_empty));
            } else {
                // Dividing by 3,600,000 treats the timestamps as milliseconds. A difference of
                // 5,400,000 formats as "1.5" hours, with one fraction digit at most.
                long time = trip.getEndTimestamp() - trip.getStartTimestamp();
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(1);
                String timeString = numberFormat.format((float) time / (1000 * 60 * 60));
                // intValue truncates the score, so 87.9 shows as "87".
                String score = String.valueOf(trip.getTripScore().intValue());
                numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(2);
                // Distance divided by 1000 with up to two fraction digits. For example, 12340
                // gives "12.34" in the default locale.
                String distance = numberFormat.format(trip.getTripDistance().doubleValue() / 1000.0);
                tripHistoryView.setText(context.getString(R.string.sm_trip_history_conetent, distance, timeString));
                tripScoreView.setText(context.getString(R.string.sm_trip_score_precent, score));
            }
        }
        // Without usage data the status text comes from simStatus. A value of 2 selects the
        // non-official-SIM text and page, while null or any other value selects the no-SIM one.
        if (usage == null || usage.getImsi() == null) {
            if (deviceDetail.getSimStatus() == null) {
                trafficPercentView.setText(context.getString(R.string.sm_traffic_status_no_sim));
                mobileDataUrl = pluginConfigs.paramList.h5MobileDataNoSim;
            } else {
                switch (deviceDetail.getSimStatus().intValue()) {
                    case 2://非官方sim
                        trafficPercentView.setText(context.getString(R.string.sm_traffic_status_other_sim));
                        mobileDataUrl = pluginConfigs.paramList.h5MobileDataNonOfficial;
                        break;
                    default://无sim卡
                        trafficPercentView.setText(context.getString(R.string.sm_traffic_status_no_sim));
                        mobileDataUrl = pluginConfigs.paramList.h5MobileDataNoSim;
                        break;
                }
            }
            // The amount-left text is the empty variant in both status cases.
            trafficLeftView.setText(context.getString(R.string.sm_traffic_left_conetent_empty));
        } else {
            // A null total or used counts as 0. With total 1000 and used 250, left is 750 and the
            // percent is 75.
            long total = usage.getTotal() == null ? 0 : usage.getTotal().longValue();
            long used = usage.getUsed() == null ? 0 : usage.getUsed().longValue();
            long left = total - used;
            int percent = 0;
            String leftString = "";
            // A zero total or overuse shows 0 B and 0%. This also avoids dividing by a zero total.
            if (total <= 0 || left < 0) {
                leftString = CommonUtils.formatFileSize(0, "B", 2);
                percent = 0;
            } else {
                // The cast truncates, so 1 left of 3 total shows 33%.
                percent = (int) (((float) left) / total * 100);
                leftString = CommonUtils.formatFileSize(left, "B", 2);
            }
            trafficLeftView.setText(context.getString(R.string.sm_traffic_left_conetent, leftString));
            trafficPercentView.setText(context.getString(R.string.sm_traffic_left_precent, percent + "%"));
            // The detail page for metered data comes from the configs, not from the status branch
            // above.
            mobileDataUrl = pluginConfigs.getH5MobileData(context);
        }
        // imsi and simType are required here because the click intent forwards both. When they are
        // missing, the earlier values stay.
        if (packageUsage == null || packageUsage.getImsi() == null || packageUsage.getSimType() == null) {
            unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, "--", "--"));
        } else {
            int days = -1;
            if (packageUsage.getBasePackageEnd() != null) {
                // Days to the base package end, rounded up, measured from now minus timeOffset.
                // An end 1.5 days ahead gives 2. An end less than a day past gives 0, and days
                // stays -1 when no end is known.
                days = (int) Math.ceil((packageUsage.getBasePackageEnd() - (System.currentTimeMillis() - ApiConstants.timeOffset)) / (float) (1000 * 60 * 60 * 24));
            }
            // -1 marks the remaining amount as unknown until both the package total and used are
            // present.
            long left = -1;
            if (packageUsage.getWifiPackageTotal() != null && packageUsage.getWifiPackageUsed() != null) {
                left = packageUsage.getWifiPackageTotal() - packageUsage.getWifiPackageUsed();
            }
            String leftString = "";
            // Only the known parts are shown. Known days with an unknown amount shows the days and
            // 0 B. An unknown or negative day count with a known amount shows 0 days and the
            // amount. Both unknown shows 0 and 0 B.
            if (days < 0 || left < 0) {
                if (days >= 0 && left < 0) {
                    leftString = CommonUtils.formatFileSize(0, "B", 0);
                    unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, String.valueOf(days), leftString));
                } else if (days < 0 && left >= 0) {
                    leftString = CommonUtils.formatFileSize(left, "B", 0);
                    unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, "0", leftString));
                } else {
                    leftString = CommonUtils.formatFileSize(0, "B", 0);
                    unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, "0", leftString));
                }

            } else {
                leftString = CommonUtils.formatFileSize(left, "B", 0);
                unlimitPackageLeftView.setText(context.getString(R.string.sm_package_left_conetent, String.valueOf(days), leftString));
            }
            // Unboxing is safe here because the null case of getSimType returned to the
            // placeholder branch above.
            simType = packageUsage.getSimType();
            imsi = packageUsage.getImsi();
        }
    }

    /**
     * Looks up the DeviceCacheManager instance on every call instead of keeping a reference.
     */
    public DeviceCacheManager getDataCache() {
        return DeviceCacheManager.getInstance(context);
    }

    /**
     * Routes each tap by view id. Every branch builds its intent from the fields that updateViews
     * and update stored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.trip_container) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("deviceId", deviceDetail.getDeviceID());
            intent.putExtra("tripId", tripId);
            intent.putExtra("plugin", plugin);
            intent.putExtra("url", pluginConfigs.paramList.h5Trip);
            intent.putExtra("page_initial_title", context.getString(R.string.sm_h5_device_trip_title));
            // The flag is added only when true, so the page sees the extra as absent rather than
            // false.
            if (showGpsClose) {
                intent.putExtra("showGpsClose", true);
            }
            context.startActivity(intent);
        } else if (v.getId() == R.id.traffic_container) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("deviceId", deviceDetail.getDeviceID());
            // The URL was chosen by SIM status in updateViews, so it is null if no update has
            // filled the traffic row.
            intent.putExtra("url", mobileDataUrl);
            intent.putExtra("url_type", 1);
            intent.putExtra("page_initial_title", context.getString(R.string.sm_h5_qr_traffic_scan_title));
            context.startActivity(intent);
        } else if (v.getId() == R.id.unlimit_package_container) {
            // The package row stays clickable with no detail, so this branch stops without opening
            // anything.
            if (deviceDetail == null) {
                return;
            }
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("deviceId", deviceDetail.getDeviceID());
            intent.putExtra("imsi", imsi);
            intent.putExtra("imsi_type", simType);
            intent.putExtra("url", pluginConfigs.paramList.h5MobileData);
            intent.putExtra("page_initial_title", context.getString(R.string.sm_h5_qr_traffic_scan_title));
            context.startActivity(intent);
        } else if (v.getId() == R.id.case1) {
            // Each shortcut goes through openActivity, which does nothing without a device detail.
            openActivity(CarLocationActivity.class);
        } else if (v.getId() == R.id.case2) {
            openActivity(SetNavigationActivity.class);
        } else if (v.getId() == R.id.case3) {
            openActivity(WeiXinJieRenActivity.class);
        } else if (v.getId() == R.id.case4) {
            openActivity(SmartMirrorGalleryActivity.class);
        } else if (v.getId() == R.id.device_car) {
            // 设备绑车回调
            if (deviceDetail == null) {
                return;
            }
            // Copies the cached detail and the current plugin into a PlatformDevice, then reports
            // it to the application with false as the second argument.
            PlatformDevice device = new PlatformDevice();
            device.setDeviceId(deviceDetail.getDeviceID());
            device.setName(deviceDetail.getDeviceNickName());
            device.setAccountCarId(deviceDetail.getAccountCarId());
            device.setPlugin(plugin);
            device.setBindTime(deviceDetail.getBindTime());
            device.setBindAblity(deviceDetail.getBindAblity());
            device.setBindAblityName(deviceDetail.getBindAblityName());
            device.setBindType(deviceDetail.getBindType());
            BaseApplication.fromContext(getContext()).onDeviceStateChanged(device, false);
        }
    }

    /**
     * Passes the device id and plugin under base-prefixed keys, unlike the WebViewActivity intents
     * above.
     */
    private void openActivity(Class clazz) {
        if (null != deviceDetail) {
            Intent intent = new Intent(getContext(), clazz);
            intent.putExtra("baseDeviceId", deviceDetail.getDeviceID());
            intent.putExtra("basePlugin", plugin);
            context.startActivity(intent);
        }
    }

    /**
     * Receives Observable notifications and dispatches on the payload type. A null payload and any
     * unlisted type are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg == null) {
            return;
        }
        if (arg instanceof PlatformDevice) {
            // Resetting per device keeps a GPS code received for the previous device from reaching
            // this device's trip page.
            showGpsClose = false;
            PlatformDevice device = (PlatformDevice) arg;
            // Maps the plugin string to a display name. A null or unknown plugin falls through to
            // the last name resource.
            if ("MJSmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_mj_plugin_name);
            } else if ("70maiSmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai_plugin_name);
            } else if ("70mai2SmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai2_plugin_name);
            } else if ("70mai3SmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai3_plugin_name);
            } else if ("70mai4SmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai4_plugin_name);
            } else if ("70mai5SmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai5_plugin_name);
            } else if ("70mai6SmartMirror".equals(device.getPlugin())) {
                pluginName = context.getString(R.string.sm_70mai6_plugin_name);
            } else {
                pluginName = context.getString(R.string.sm_ford_plugin_name);
            }
            plugin = device.getPlugin();
            // May be null when the cache has no entry for this id, which sends updateViews into
            // its placeholder path.
            deviceDetail = getDataCache().getDeviceDetail(device.getDeviceId());
            if (deviceDetail == null || TextUtils.isEmpty(deviceDetail.getDeviceNickName())) {
                // The fallback title is the plugin name, a dash and the last four characters of
                // the id. For example, id "abcd123456" gives name + "-3456". The id must be at
                // least four characters long.
                String deviceNickName = pluginName + "-" + device.getDeviceId().substring(device.getDeviceId().length() - 4);
                deviceNameView.setText(deviceNickName);
            } else {
                deviceNameView.setText(deviceDetail.getDeviceNickName());
            }
            updateViews();
        } else if (arg instanceof DeviceWholeDetail) {
            // Replaces the detail directly and keeps the current plugin, then redraws from the
            // cache.
            deviceDetail = ((DeviceWholeDetail) arg).getDbDeviceDetail();
            updateViews();
        } else if (arg instanceof DBLastTrip) {
            // Trip and list payloads carry nothing used here; they only trigger a re-read of the
            // cache.
            updateViews();
        } else if (arg instanceof List) {
            updateViews();
        } else if (arg instanceof Boolean) {
            // Boolean 通知不处理
        } else if (arg instanceof Integer) {
            // Either of the two codes sets the flag, which is read at the next trip tap; other
            // codes are ignored.
            Integer code = (Integer) arg;
            if (code == 501205 || code == 501207) {
                showGpsClose = true;
            }
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        // Returns the dispatcher's result for these coordinates.
        return touchHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        // Tells the caller whether any registered click area lies under these coordinates.
        return touchHelper.hasTargetAt(x, y);
    }
}
