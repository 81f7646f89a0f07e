/*
 * Shows one account car's details and the devices bound to it, and lets the user edit the car or
 * bind and unbind devices. onCreate reads the car from the local database, builds five fixed rows,
 * then requests the car's devices. Each returned device JSON becomes a PlatformDevice through the
 * plugin registered for its DeviceType, or becomes an "unkown" placeholder. Edits go to the server
 * through AccountCarUpdateService; on success the local record is saved and the matching row is
 * redrawn. The items list and accountCar are shared state that the adapter, the row holders and
 * every callback read or change.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.app.car.AccountCarUpdateService;
import com.mibetro.midrive.app.car.AccountDeviceService;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.DateDialog;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.ui.view.LicenseInputDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SwipeLayout;
import com.mibetro.midrive.base.ui.view.SwipeTouchHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows in items keep a fixed order: index 0 is the head, 1 to 4 are the series, plate, mileage and
 * purchase-time edit rows, 5 is a spacer, 6 is the device label, and 7 onward are device rows or
 * one empty-device placeholder. The update callbacks redraw rows 0 to 4 by these hard-coded
 * indices, so that order must not change.
 */
public class VehicleDetailActivity extends BaseActivity {

    /**
     * Used as the key both for the intent extra that opens this screen and for the saved instance
     * state.
     */
    public static final String EXTRA_CAR_ID = "carId";

    /**
     * Each row's itemType is one of these values; getItemViewType returns it and createHolder uses
     * it to pick a layout.
     */
    public static final int VIEW_TYPE_HEAD = 0;
    public static final int VIEW_TYPE_EDIT = 1;
    public static final int VIEW_TYPE_EMPTY = 2;
    public static final int VIEW_TYPE_LABEL = 3;
    public static final int VIEW_TYPE_DEVICE = 4;
    public static final int VIEW_TYPE_DEVICE_EMPTY = 5;

    /**
     * Edit rows store one of these values as their value; bindData and onClick switch on it to
     * decide what to show and which editor to open.
     */
    public static final int EDIT_TYPE_NONE = 0;
    public static final int EDIT_TYPE_SERIES = 1;
    public static final int EDIT_TYPE_PLATE = 2;
    public static final int EDIT_TYPE_MILE = 3;
    public static final int EDIT_TYPE_BUY_TIME = 4;
    public static final int EDIT_TYPE_DEVICE = 5;

    /**
     * The startActivityForResult and onActivityResult calls use the literals 0, 1 and 2, so these
     * constants must keep those values to stay in step.
     */
    private static final int REQUEST_CODE_CAR_SELECT = 0;
    private static final int REQUEST_CODE_BIND_DEVICE = 1;
    private static final int REQUEST_CODE_DEVICE_ABLITY = 2;

    private long carId;
    private SwipeTouchHandler touchHandler;
    private RecyclerView recyclerView;
    private VehicleAdapter adapter;
    /**
     * Holds every row the adapter shows. The adapter and holders index it directly, so each change
     * must be followed by the matching adapter notification.
     */
    private List<VehicleItem> items = new ArrayList<>();
    private DbService dbService;
    private DBCarserviceAccountcar accountCar;
    private ImageDisplayer imageDisplayer;
    /**
     * Keyed by the plugin name that PlatformDevice.getPlugin returns; debindDevice and
     * getDeviceIcon look plugins up here.
     */
    private Map<String, IPlatformPlugin> pluginsByName;
    private Map<DeviceType, IPlatformPlugin> pluginsByType = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        setTitle(R.string.usercenter_car_detail);
        pluginsByName = BaseApplication.fromContext(this).getPlatformPlugins();
        // Builds the reverse index from device type to plugin. If two plugins list the same
        // DeviceType, the plugin visited later replaces the earlier one.
        for (IPlatformPlugin plugin : pluginsByName.values()) {
            List<DeviceType> deviceTypeList = plugin.supportList();
            for (DeviceType type: deviceTypeList) {
                pluginsByType.put(type, plugin);
            }
        }
        dbService = DbService.getInstance(this);
        imageDisplayer = ServiceProvider.getImageDisplayer(this);
        // A restored state takes precedence over the launching intent; if neither holds a car id,
        // 0 is used.
        if (savedInstanceState != null) {
            carId = savedInstanceState.getLong(EXTRA_CAR_ID, 0);
        } else {
            carId = getIntent().getLongExtra(EXTRA_CAR_ID, 0);
        }
        touchHandler = new SwipeTouchHandler();
        // The swipe handler is handed to runWhenResumed, so it starts working only once the screen
        // is resumed.
        runWhenResumed(touchHandler);

        // Loaded before the adapter exists, because binding the head and edit rows reads this
        // record.
        accountCar = dbService.getAccountcar(carId);

        // Adds the five fixed rows at indices 0 to 4; the value of each edit row is its EDIT_TYPE
        // constant.
        items.add(new VehicleItem(VIEW_TYPE_HEAD, null, null));
        items.add(new VehicleItem(VIEW_TYPE_EDIT, getString(R.string.vehicle_series), EDIT_TYPE_SERIES));
        items.add(new VehicleItem(VIEW_TYPE_EDIT, getString(R.string.vehicle_plate), EDIT_TYPE_PLATE));
        items.add(new VehicleItem(VIEW_TYPE_EDIT, getString(R.string.vehicle_mile), EDIT_TYPE_MILE));
        items.add(new VehicleItem(VIEW_TYPE_EDIT, getString(R.string.vehicle_buy_time), EDIT_TYPE_BUY_TIME));

        initList();

        // Called after initList because the success callback notifies the adapter.
        loadDevices();
    }

    @Override
    protected void onResume() {
        // Closes any device row left swiped open, such as before another screen was opened, before
        // the base class resumes.
        touchHandler.closeOpenLayout();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_CAR_ID, carId);
    }

    private void initList() {
        recyclerView = ((RecyclerView) findViewById(R.id.list));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new VehicleAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Requests the devices bound to carId and rebuilds every row after the fifth. Both lists from
     * the result become device rows, sorted by bind time; if none remain, a single empty-device
     * row is added instead.
     */
    private void loadDevices() {
        AccountDeviceService deivceService = new AccountDeviceService(this, new ResultCallback<AccountDeviceDataPage>() {
            @Override
            public void onSuccess(AccountDeviceDataPage result) {
                hideLoadingDialog();
                // items becomes a view over the first five rows, so any device rows from an
                // earlier load are left out. Adding through this view appends to its backing list
                // right after those rows.
                items = items.subList(0, 5);
                items.add(new VehicleItem(VIEW_TYPE_EMPTY, null, null));
                items.add(new VehicleItem(VIEW_TYPE_LABEL, getString(R.string.vehicle_ablity_category), null));
                List<VehicleItem> deviceItems = new ArrayList<>();
                // When the result is null, no device rows are built and the empty-device
                // placeholder is shown.
                if (result != null) {
                    List<JSONObject> carDeviceList = result.getCardeviceserviceCardeviceList();
                    List<JSONObject> sharedDeviceList = result.getOfflinedeviceserviceDeviceList();
                    if (null != carDeviceList) {
                        for (JSONObject object: carDeviceList) {
                            PlatformDevice device = toPlatformDevice(object);
                            deviceItems.add(new VehicleItem(VIEW_TYPE_DEVICE, null, device));
                        }
                    }
                    if (null != sharedDeviceList) {
                        for (JSONObject object: sharedDeviceList) {
                            PlatformDevice device = toPlatformDevice(object);
                            deviceItems.add(new VehicleItem(VIEW_TYPE_DEVICE, null, device));
                        }
                    }
                    // Sorts by bind time in ascending order, with devices that have no bind time
                    // first. For example, a device with no time comes before one bound at 1000,
                    // and one bound at 1000 comes before one bound at 2000.
                    Collections.sort(deviceItems, new Comparator<VehicleItem>() {
                        @Override
                        public int compare(VehicleItem lhs, VehicleItem rhs) {
                            PlatformDevice d1 = (PlatformDevice) lhs.value;
                            PlatformDevice d2 = (PlatformDevice) rhs.value;

                            Long time1 = d1.getBindTime();
                            Long time2 = d2.getBindTime();

                            if (null == time1) {
                                return null == time2 ? 0 : -1;
                            } else if (null == time2) {
                                return 1;
                            }
                            // The long difference is clamped to the int range rather than cast, so
                            // only its sign matters. For example, 5000000000 minus 0 returns
                            // Integer.MAX_VALUE, where a plain cast would overflow and could flip
                            // the sign.
                            long l = time1 - time2;
                            if (l > Integer.MAX_VALUE) {
                                return Integer.MAX_VALUE;
                            } else if (l < Integer.MIN_VALUE) {
                                return Integer.MIN_VALUE;
                            } else {
                                return (int) l;
                            }
                        }
                    });
                }
                if (deviceItems.size() > 0) {
                    items.addAll(deviceItems);
                } else {
                    VehicleItem emptyItem = new VehicleItem(VIEW_TYPE_DEVICE_EMPTY, null, null);
                    items.add(emptyItem);
                }
                // The rows from index 5 onward were replaced and their count may differ, so the
                // whole list is refreshed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the earlier rows stay as they were and the server message is shown.
                hideLoadingDialog();
                showToastDialog(message);
            }
        });
        deivceService.requestDevices(carId);
    }

    /**
     * Sends the chosen brand, series, displacement and year to the server. Only after success does
     * it update the local logo, name and type, save the record and redraw the head row (0) and
     * series row (1). The brand and series must be non-null, because the success path dereferences
     * both.
     */
    public void updateCarInfo(final VehicleBrand brand, final VehicleSeries series, final String paiLiangId, final String displacement, final String yearId, final String year) {
        showLoading();
        new AccountCarUpdateService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                accountCar.setLogoUrl(brand.getLogoUrl());
                accountCar.setCarName(buildCarName(series));
                accountCar.setCarType(buildCarType(series, displacement, year));
                dbService.saveAccountcar(accountCar);
                // Row 0 shows the logo and car name, and row 1 shows the car type, so both are
                // redrawn.
                adapter.notifyItemChanged(0);
                adapter.notifyItemChanged(1);
                // 返回成功的状态
                setResult(RESULT_OK);
                // The result is set to RESULT_OK so that the screen which opened this one knows
                // data changed.
                AppUtils.sendWaterfallRefresh(VehicleDetailActivity.this);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToastDialog(message);
            }
        }).updateAccountCarWithSeries(accountCar.getId(), brand, series, paiLiangId, displacement, yearId, year);
    }

    /**
     * Joins the series car name, the displacement and the year, with two spaces between parts and
     * skipping empty ones. For example, name N, displacement D and year Y give "N  D  Y" followed
     * by the car_type string; with D empty the result is "N  Y" plus that string.
     */
    private String buildCarType(VehicleSeries series, String displacement, String year) {
        StringBuilder sb = new StringBuilder();
        sb.append(series.getCarName());
        if (!TextUtils.isEmpty(displacement)) {
            sb.append("  ").append(displacement);
        }
        if (!TextUtils.isEmpty(year)) {
            sb.append("  ").append(year).append(getString(R.string.car_type));
        }
        return sb.toString();
    }

    /**
     * Takes the brand text, trims it and keeps the piece between the first and second hyphen, then
     * appends the car name after a space. The brand text must contain a hyphen or the index 1
     * access throws. For example, "X-Brand" with car name "M" gives "Brand M".
     */
    private String buildCarName(VehicleSeries series) {
        String brandText = series.getBrand();
        brandText = brandText.trim();
        brandText = brandText.split("-")[1];

        String carNameText = series.getCarName();

        StringBuilder sb = new StringBuilder(brandText);
        if (!TextUtils.isEmpty(carNameText)) {
            sb.append(" ").append(carNameText);
        }
        return sb.toString();
    }

    /**
     * Sends the new plate number to the server; on success it stores the plate locally, saves the
     * record and redraws row 2.
     */
    public void updateLicenseCode(final String licenseCode){
        showLoading();
        new AccountCarUpdateService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                accountCar.setCarLicenseCode(licenseCode);
                dbService.saveAccountcar(accountCar);
                adapter.notifyItemChanged(2);
                // 返回成功的状态
                setResult(RESULT_OK);
                AppUtils.sendWaterfallRefresh(VehicleDetailActivity.this);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToastDialog(message);
            }
        }).updateLicenseCode(accountCar.getId(), licenseCode);
    }

    /**
     * Sends the mileage to the server; on success it saves it locally and redraws row 3. The value
     * arrives already multiplied by 1000 from the mileage dialog, and bindData divides by 1000
     * again for display.
     */
    public void updateMile(final long mile){
        showLoading();
        new AccountCarUpdateService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                accountCar.setMile(mile);
                dbService.saveAccountcar(accountCar);
                adapter.notifyItemChanged(3);
                showToastDialog(getString(R.string.vehicle_mile_success));
                setResult(RESULT_OK);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToastDialog(message);
            }
        }).updateMileage(accountCar.getId(), mile);
    }

    /**
     * Sends the purchase time in epoch milliseconds to the server; on success it saves it locally
     * and redraws row 4.
     */
    public void updateShoppingTime(final long shoppingTime){
        showLoading();
        new AccountCarUpdateService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                accountCar.setShoppingTime(shoppingTime);
                dbService.saveAccountcar(accountCar);
                adapter.notifyItemChanged(4);
                setResult(RESULT_OK);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideLoadingDialog();
                showToastDialog(message);
            }
        }).updateShoppingTime(accountCar.getId(), shoppingTime);
    }

    /**
     * Collects the bindType of every device row whose bindType is positive. The list goes to the
     * bind screen so it knows which abilities are already taken; repeated values are kept.
     */
    private ArrayList<Integer> getUsedAblities() {
        ArrayList<Integer> usedAblityList = new ArrayList<>();
        for (VehicleItem item: items) {
            if (item.itemType == VIEW_TYPE_DEVICE) {
                PlatformDevice device = (PlatformDevice) item.value;
                if (null != device.getBindType() && device.getBindType() > 0) {
                    usedAblityList.add(device.getBindType());
                }
            }
        }
        return usedAblityList;
    }

    /**
     * Returns true when any device row has a bindType equal to the given ability. A null ability
     * matches nothing, because a device with a null bindType is skipped and equals(null) is false.
     */
    private boolean isAblityUsed(Integer ablity) {
        for (VehicleItem item: items) {
            if (item.itemType == VIEW_TYPE_DEVICE) {
                PlatformDevice device = (PlatformDevice) item.value;
                if (null != device.getBindType() && device.getBindType().equals(ablity)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the bind screen with request code 1; onActivityResult adds the returned device as a
     * new row.
     */
    public void openBindDevice() {
        Intent intent = new Intent(this, VehicleBindDeviceActivity.class);
        intent.putExtra(EXTRA_CAR_ID, carId);
        intent.putIntegerArrayListExtra("usedAblity", getUsedAblities());
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the ability screen with request code 2. ablityUsed is true only when this device has
     * no positive bindType and another device row already has its bindAblity as bindType.
     */
    public void openDeviceAblity(PlatformDevice device) {
        Intent intent = new Intent(this, VehicleDeviceAblityActivity.class);
        intent.putExtra("device", device);
        intent.putExtra("ablityUsed", (null == device.getBindType() || device.getBindType() <= 0)
                && isAblityUsed(device.getBindAblity()));
        startActivityForResult(intent, 2);
    }

    /**
     * Asks the device's plugin to unbind it from this car. index is the adapter position at the
     * moment the user confirmed, and the removal uses that same index once the plugin answers.
     * Unknown-plugin devices and null values are skipped with no request sent.
     */
    private void debindDevice(final int index) {
        final PlatformDevice device = (PlatformDevice) items.get(index).value;
        if (null != device && !device.getPlugin().equals("unkown")) {
            showLoading();
            IPlatformPlugin plugin = pluginsByName.get(device.getPlugin());
            plugin.debindDeviceAccountCar(carId, device, new ThrowingBiConsumer<Boolean, String>() {
                @Override
                public void accept(Boolean result, String errorMsg) throws Exception {
                    hideLoadingDialog();
                    if (result) {
                        // After removal, if the last row is the label, no devices are left, so the
                        // placeholder row is appended.
                        items.remove(index);
                        if (items.get(items.size() - 1).itemType == VIEW_TYPE_LABEL) {
                            items.add(new VehicleItem(VIEW_TYPE_DEVICE_EMPTY, null, null));
                            adapter.notifyItemChanged(items.size() - 1);
                        } else {
                            adapter.notifyItemRemoved(index);
                        }
                        // The removed row may have been the one swiped open, so the handler drops
                        // its reference to it.
                        touchHandler.clearOpenLayout();
                        showToastDialog(getString(R.string.debind_success));
                        AppUtils.sendWaterfallRefresh(VehicleDetailActivity.this);
                    } else {
                        showToastDialog(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Handles the three child screens: 0 is the car selection, 1 is a new binding and 2 is an
     * ability change. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            VehicleBrand brand = data.getParcelableExtra("vehicleBrand");
            // The series extra key is "veHicleSeries", with this exact casing, and it must match
            // what the selection screen puts.
            VehicleSeries series = data.getParcelableExtra("veHicleSeries");
            String paiLiangId = data.getStringExtra("paiLiangId");
            String dlValue = data.getStringExtra("displacement");
            String yearId = data.getStringExtra("yearId");
            String yearType = data.getStringExtra("year");

            updateCarInfo(brand, series, paiLiangId, dlValue, yearId, yearType);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // When the last row is the empty-device placeholder, this is the first device, so the
            // placeholder is swapped for it.
            VehicleItem emptyItem = items.get(items.size() - 1);
            if (emptyItem.itemType == VIEW_TYPE_DEVICE_EMPTY) {
                items.remove(emptyItem);
                PlatformDevice device = data.getParcelableExtra("device");
                items.add(new VehicleItem(VIEW_TYPE_DEVICE, null, device));
                adapter.notifyItemChanged(items.size() - 1);
            } else {
                PlatformDevice device = data.getParcelableExtra("device");
                // If the new device already uses its own ability (bindAblity is non-zero and
                // equals bindType), any other device holding that ability gives it up, with its
                // bindType set to 0.
                if (null != device.getBindAblity() && device.getBindAblity() != 0 && device.getBindAblity().equals(device.getBindType())) {
                    // Walks backward from the end and stops at the first row that is not a device,
                    // so only the device rows after the label are visited.
                    for (int i = items.size() - 1; i >= 0 && i < items.size(); i--) {
                        VehicleItem item = items.get(i);
                        if (item.itemType != VIEW_TYPE_DEVICE) {
                            break;
                        } else {
                            PlatformDevice d = (PlatformDevice) item.value;
                            if (null != d.getBindAblity() && d.getBindAblity().equals(device.getBindAblity())) {
                                d.setBindType(0);
                            }
                        }
                    }
                }
                items.add(new VehicleItem(VIEW_TYPE_DEVICE, null, device));
                adapter.notifyItemInserted(items.size() - 1);
            }
            AppUtils.sendWaterfallRefresh(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Applies the ability choice returned for one device: the matching device takes the
            // new bindType and any other device with the same bindAblity is reset to 0. Rows are
            // changed in place with no adapter notification here, so the new state shows once
            // those rows are bound again.
            PlatformDevice device = data.getParcelableExtra("device");
            VehicleItem item;
            PlatformDevice d;
            for (int i = items.size() - 1; i >= 0 && i < items.size(); i--) {
                item = items.get(i);
                if (item.itemType != VIEW_TYPE_DEVICE) {
                    break;
                } else {
                    d = (PlatformDevice) item.value;
                    if (d.getDeviceId().equals(device.getDeviceId())) {
                        d.setBindType(device.getBindType());
                    } else {
                        if (null != d.getBindAblity() && d.getBindAblity().equals(device.getBindAblity())) {
                            d.setBindType(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the small icon of the plugin named by the device; devices whose plugin is not
     * registered, including "unkown" ones, get the generic unknown icon.
     */
    public int getDeviceIcon(PlatformDevice device) {
        IPlatformPlugin plugin = pluginsByName.get(device.getPlugin());
        if (null != plugin) {
            return plugin.getPluginSmallIcon();
        }
        return R.mipmap.ic_unkown_device;
    }

    /**
     * Returns null for a null entry. Otherwise the plugin registered for the entry's type and
     * module builds the device from the JSON text; with no such plugin, an unknown placeholder is
     * built.
     */
    private PlatformDevice toPlatformDevice(JSONObject object) {
        if (null == object)  {
            return null;
        }
        DeviceType type = toDeviceType(object);
        IPlatformPlugin plugin = pluginsByType.get(type);
        return plugin != null ? plugin.updateDevice(object.toJSONString()) : createUnknownDevice(object);
    }

    /**
     * Builds the lookup key from the "type" and "module" fields; getIntValue gives 0 for a missing
     * field, so such an entry gets type 0 or module 0.
     */
    public DeviceType toDeviceType(JSONObject deviceObject) {
        DeviceType type = new DeviceType();
        type.setType(deviceObject.getIntValue("type"));
        type.setModule(deviceObject.getIntValue("module"));
        return type;
    }

    /**
     * Builds a device that plugins do not handle, keeping only its bind time so it still sorts.
     * Its plugin name "unkown" makes debindDevice and onClick skip it.
     */
    public PlatformDevice createUnknownDevice(JSONObject object) {
        PlatformDevice device = new PlatformDevice();
        device.setPlugin("unkown");
        device.setName(getString(R.string.unknow_device));
        Object bindTimeObj = object.get("bindTime");
        Long bindTime = 0l;
        // If bindTime is missing the cast yields null. If it was parsed as another type, such as
        // Integer, the cast throws and the time stays 0.
        try {
            bindTime = (Long) bindTimeObj;
        } catch (Exception e) {
            // ignore
        }
        device.setBindTime(bindTime);
        return device;
    }

    /**
     * One list row. value holds the edit type for edit rows and a PlatformDevice for device rows,
     * and is null for the rest; title is set only for edit and label rows.
     */
    public static class VehicleItem {

        public int itemType;

        public String title;

        public Object value;

        public VehicleItem(int itemType, String title, Object value) {
            this.itemType = itemType;
            this.title = title;
            this.value = value;
        }
    }

    /**
     * Reads items directly, so every change to that list must be followed by a notify call on this
     * adapter.
     */
    public class VehicleAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((VehicleItemHolder) holder, position);
        }

        /**
         * Inflates the layout for the row's view type; a view type outside the six constants
         * returns null.
         */
        public VehicleItemHolder createHolder(ViewGroup parent, int viewType) {
            VehicleItemHolder holder = null;
            View view;
            switch (viewType) {
                case VIEW_TYPE_LABEL:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_label, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
                case VIEW_TYPE_DEVICE_EMPTY:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_device_empty, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
                case VIEW_TYPE_DEVICE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
                case VIEW_TYPE_HEAD:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_head, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
                case VIEW_TYPE_EDIT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_edit, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
                case VIEW_TYPE_EMPTY:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
                    holder = new VehicleItemHolder(view);
                    break;
            }
            return holder;
        }

        public void bindHolder(VehicleItemHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The stored itemType is used as the view type, so holders are recycled only between rows
         * of the same kind.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).itemType;
        }
    }

    /**
     * One holder class serves every row kind. Views missing from a layout are null, so bindData
     * touches only the views that the current kind's layout has.
     */
    class VehicleItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private ImageView icon;

        private TextView name;

        private TextView valueText;

        private View content;
        private View divider;
        private View addButton;
        private ImageView notifyMark;
        private ImageView arrowMsg;
        private TextView action;

        public VehicleItemHolder(View itemView) {
            super(itemView);
            swipeLayout = ((SwipeLayout) itemView.findViewById(R.id.swipe));
            icon = ((ImageView) itemView.findViewById(R.id.icon));
            name = ((TextView) itemView.findViewById(R.id.name));
            valueText = ((TextView) itemView.findViewById(R.id.value));
            content = itemView.findViewById(R.id.content);
            divider = itemView.findViewById(R.id.divider);
            addButton = itemView.findViewById(R.id.add);
            notifyMark = ((ImageView) itemView.findViewById(R.id.notify_mark));
            arrowMsg = ((ImageView) itemView.findViewById(R.id.arrow_msg));
            action = ((TextView) itemView.findViewById(R.id.action));
        }

        /**
         * Fills the row from items and accountCar based on the holder's view type. The spacer and
         * placeholder rows need no data.
         */
        private void bindData(int index) {
            switch (getItemViewType()) {
                case VIEW_TYPE_HEAD:
                    if (!TextUtils.isEmpty(accountCar.getLogoUrl())) {
                        imageDisplayer.displayThumbnail(accountCar.getLogoUrl(), icon);
                    }
                    name.setText(accountCar.getCarName());
                    break;
                case VIEW_TYPE_EDIT:
                    itemView.setOnClickListener(this);
                    name.setText(items.get(index).title);
                    // The value of an edit row is always its Integer edit type, set in onCreate.
                    int type = (Integer) items.get(index).value;
                    switch (type) {
                        case EDIT_TYPE_SERIES:
                            valueText.setText(accountCar.getCarType());
                            // The series row sits at the top of the edit group, so it draws no
                            // divider.
                            divider.setVisibility(View.GONE);
                            break;
                        case EDIT_TYPE_PLATE:
                            valueText.setText(accountCar.getCarLicenseCode());
                            divider.setVisibility(View.VISIBLE);
                            break;
                        case EDIT_TYPE_MILE:
                            // The stored mileage is 1000 times the kilometre figure; for example
                            // 125000 is shown as "125 km". A null mileage shows empty text.
                            if (accountCar.getMile() != null)
                                valueText.setText(accountCar.getMile()/1000 + " km");
                            else
                                valueText.setText("");
                            divider.setVisibility(View.VISIBLE);
                            break;
                        case EDIT_TYPE_BUY_TIME:
                            if (accountCar.getShoppingTime() != null) {
                                // The date pattern comes from a string resource, so the displayed
                                // format follows the app's locale resources.
                                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.urgent_video_year_format));
                                valueText.setText(sdf.format(new Date(accountCar.getShoppingTime())));
                            } else {
                                valueText.setText("");
                            }
                            divider.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                case VIEW_TYPE_LABEL:
                    name.setText(items.get(index).title);
                    addButton.setOnClickListener(this);
                    divider.setVisibility(View.VISIBLE);
                    break;
                case VIEW_TYPE_DEVICE:
                    // Registers this row's swipe layout with the shared handler so only one device
                    // row stays open.
                    touchHandler.attachSwipeLayout(swipeLayout);
                    notifyMark.setVisibility(View.GONE);
                    PlatformDevice device = (PlatformDevice) items.get(index).value;
                    icon.setImageResource(getDeviceIcon(device));
                    name.setText(device.getName());
                    // Only devices with a positive bindAblity can open the ability screen; for the
                    // rest the arrow is hidden and the click listener removed.
                    if (null != device.getBindAblity() && device.getBindAblity() > 0) {
                        arrowMsg.setVisibility(View.VISIBLE);
                        content.setOnClickListener(this);
                    } else {
                        arrowMsg.setVisibility(View.GONE);
                        content.setOnClickListener(null);
                    }
                    action.setText(R.string.vehicle_device_debind);
                    action.setOnClickListener(this);
                    // The first device row follows the label directly and draws no divider. Index
                    // 0 is never a device row, so index - 1 is always valid here.
                    if (items.get(index - 1).itemType == VIEW_TYPE_LABEL) {
                        divider.setVisibility(View.GONE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        /**
         * Dispatches clicks by row kind. Edit rows open the matching editor, the label's add
         * button opens the bind screen, and device rows either confirm an unbind (action view) or
         * open the ability screen.
         */
        @Override
        public void onClick(View v) {
            switch (getItemViewType()) {
                case VIEW_TYPE_EDIT:
                    int type = (Integer) items.get(getAdapterPosition()).value;
                    switch (type) {
                        case EDIT_TYPE_SERIES:
                            Intent intent = new Intent(VehicleDetailActivity.this, CarSelectActivity.class);
                            // Request code 0 brings the chosen brand and series back through
                            // onActivityResult to updateCarInfo.
                            startActivityForResult(intent, 0);
                            break;
                        case EDIT_TYPE_PLATE:
                            LicenseInputDialog licenseDialog = new LicenseInputDialog(VehicleDetailActivity.this);
                            licenseDialog.setLicenseInputListener(new LicenseInputDialog.LicenseInputListener() {
                                @Override
                                public void onLicenseInput(String licence) {
                                    updateLicenseCode(licence);
                                }
                            });
                            licenseDialog.show();
                            break;
                        case EDIT_TYPE_MILE:
                            InputDialog inputDialog = new InputDialog(VehicleDetailActivity.this);
                            inputDialog.setTitle(getString(R.string.vehicle_mile));
                            inputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // At most six digits, so the largest input, 999999, fits in an int
                            // before it is widened to long.
                            inputDialog.setMaxLength(6);
                            inputDialog.setMinLength(1);
                            inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                                @Override
                                public void onInputConfirmed(String text) {
                                    // Text that does not parse leaves mile at -1, so the negative
                                    // check below skips the update.
                                    int mile = -1;
                                    try {
                                        mile = Integer.parseInt(text);
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                    if (mile >= 0)
                                        updateMile(mile * 1000L);
                                }
                            });
                            inputDialog.show();
                            break;
                        case EDIT_TYPE_BUY_TIME:
                            DateDialog dateDialog = new DateDialog(VehicleDetailActivity.this);
                            dateDialog.setDate(System.currentTimeMillis());
                            dateDialog.setListener(new DateDialog.OnDateSelectedListener() {
                                @Override
                                public void onDateSelected(int year, int month, int day) {
                                    Calendar calendar = Calendar.getInstance();
                                    // Starts from epoch time so the time-of-day fields are the
                                    // same for every pick. Calendar months are zero-based, so the
                                    // dialog's month is reduced by one; for example month 3
                                    // becomes Calendar index 2.
                                    calendar.setTimeInMillis(0);
                                    calendar.set(year, month - 1, day);
                                    updateShoppingTime(calendar.getTimeInMillis());
                                }
                            });
                            dateDialog.show();
                            break;
                    }
                    break;
                case VIEW_TYPE_LABEL:
                    openBindDevice();
                    break;
                case VIEW_TYPE_DEVICE:
                    PlatformDevice device = (PlatformDevice) items.get(getAdapterPosition()).value;
                    // Unknown devices cannot be unbound or configured, so both actions are ignored
                    // for them.
                    if (null == device || "unkown".equals(device.getPlugin())) {
                        return;
                    }
                    if (v.getId() == R.id.action) {
                        MessageDialog dialog = new MessageDialog(VehicleDetailActivity.this);
                        dialog.setMessage(getString(R.string.vehicle_debind_device_confirm));
                        dialog.setLeftButton(getString(R.string.cancel), null);
                        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read again when the user confirms, so it
                                // reflects any row moves made while the dialog was open.
                                debindDevice(getAdapterPosition());
                            }
                        });
                        dialog.show();
                    } else {
                        openDeviceAblity(device);
                    }
                    break;
            }
        }
    }
}
