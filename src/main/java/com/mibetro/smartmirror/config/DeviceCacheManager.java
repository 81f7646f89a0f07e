/*
 * Routes device-related cache reads and writes through one process-wide instance that delegates
 * each call to DatabaseManager. It ties the per-device tables together: removing a device deletes
 * its detail, last-month usage, last trip, OTA info and both SIM traffic usage sets, and reset
 * clears those same six tables. syncDeviceDetail prunes older records of the same kind before
 * saving a newly bound device. The SIM save methods stamp each row with its list position so the
 * first one can be fetched later. Most public methods are synchronized on the instance.
 */
package com.mibetro.smartmirror.config;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.DBLastMonthDataUsage;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.DeviceWholeDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备详情、设备流量、行程及 OTA 信息的缓存管理
 */
public class DeviceCacheManager {

    private static DeviceCacheManager instance;

    /**
     * Always holds the application context, never the caller's, so the singleton keeps no
     * short-lived component alive.
     */
    @SuppressWarnings("unused")
    private Context appContext;

    private DatabaseManager databaseManager;

    /**
     * The first call builds this instance and, through it, the DatabaseManager singleton. Later
     * calls ignore the context.
     */
    public static DeviceCacheManager getInstance(Context context) {
        if (null == instance) {
            instance = new DeviceCacheManager(context);
        }
        return instance;
    }

    private DeviceCacheManager(Context context) {
        appContext = context.getApplicationContext();
        databaseManager = DatabaseManager.getInstance(appContext);
        init();
    }

    /**
     * Clears only device-scoped tables; search POIs and general and collection positions survive.
     */
    private void clearAll() {
        databaseManager.clearDeviceDetails();
        databaseManager.clearLastMonthUsage();
        databaseManager.clearLastTrips();
        databaseManager.clearDeviceOtaInfos();
        databaseManager.clearSimTrafficUsages();
        databaseManager.clearPatchSimTrafficUsages();
    }

    /**
     * A null or empty ID is ignored, so no delete runs on a blank key. SIM rows are found through
     * their DeviceId column; the other tables are deleted by primary key.
     */
    private void deleteDeviceData(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            databaseManager.deleteDeviceDetail(deviceId);
            databaseManager.deleteLastMonthUsage(deviceId);
            databaseManager.deleteLastTrip(deviceId);
            databaseManager.deleteDeviceOtaInfo(deviceId);
            databaseManager.deleteSimTrafficUsage(deviceId);
            databaseManager.deletePatchSimTrafficUsage(deviceId);
        }
    }

    /**
     * Removes the data in all six device tables for the record's device ID, not just the detail
     * row.
     */
    public synchronized void removeDevice(DBDeviceDetail deviceDetail) {
        if (null == deviceDetail) return;
        deleteDeviceData(deviceDetail.getDeviceID());
    }

    /**
     * Writes rather than reads: the detail is inserted or replaced, then returned as reloaded.
     */
    public synchronized DBDeviceDetail loadDeviceDetail(DBDeviceDetail deviceDetail) {
        return databaseManager.saveDeviceDetail(deviceDetail);
    }

    /**
     * Saves the device after deleting older records of the same kind bound strictly between the
     * platform's bind time and this one's. Returns null when deviceDetail is null. With no
     * bind time on deviceDetail, it is simply saved.
     */
    public synchronized DBDeviceDetail syncDeviceDetail(DBDeviceDetail deviceDetail, PlatformDevice platformDevice) {
        if (deviceDetail == null) return null;

        DBDeviceDetail deviceDetailResult;

        if (deviceDetail.getBindTime() != null) {
            List<DeviceType> deviceTypes = new ArrayList<>();
            // A device with no type or module, or with type 1 and module 1001, is matched against
            // both kinds. The (0,0) entry becomes a Type/Module IS NULL condition, and the other
            // becomes an exact 1/1001 match. Any other device matches only its own type and
            // module.
            if (deviceDetail.getType() == null || deviceDetail.getModule() == null ||
                    (deviceDetail.getType().intValue() == 1 &&
                            deviceDetail.getModule().intValue() == 1001)) {
                DeviceType deviceType = new DeviceType();
                deviceType.setType(0);
                deviceType.setModule(0);
                deviceTypes.add(deviceType);
                DeviceType deviceType1 = new DeviceType();
                deviceType1.setType(1);
                deviceType1.setModule(1001);
                deviceTypes.add(deviceType1);
            } else {
                DeviceType deviceType = new DeviceType();
                deviceType.setType(deviceDetail.getType());
                deviceType.setModule(deviceDetail.getModule());
                deviceTypes.add(deviceType);
            }
            // 删除两次绑定时间之间绑定的同类设备
            List<DBDeviceDetail> deviceDetails = databaseManager.loadDeviceDetailsBetween(
                    platformDevice == null || platformDevice.getBindTime() == null ? 0L :
                            platformDevice.getBindTime() + 1L,
                    deviceDetail.getBindTime() - 1L,
                    deviceTypes.toArray(new DeviceType[deviceTypes.size()]));
            // The range excludes both bind times. With a platform bind time of 1000 and a new bind
            // time of 5000, the search covers 1001 to 4999, so a stored row bound at 5000 is kept.
            // With no platform bind time, the range starts at 0. removeDevice re-enters this
            // instance's lock, which Java allows.
            if (null != deviceDetails && deviceDetails.size() > 0) {
                for (DBDeviceDetail device : deviceDetails) {
                    removeDevice(device);
                }
            }
        }
        // The save runs whether or not pruning happened, and replaces any row with the same device
        // ID.
        deviceDetailResult = databaseManager.saveDeviceDetail(deviceDetail);
        return deviceDetailResult;
    }

    /**
     * The detail inside the wrapper is swapped for the reloaded copy so callers see the stored
     * state. The same wrapper object is returned.
     */
    public synchronized DeviceWholeDetail saveWholeDetail(DeviceWholeDetail deviceWholeDetail) {
        if (null == deviceWholeDetail) return null;
        DBDeviceDetail deviceDetail = deviceWholeDetail.getDbDeviceDetail();
        deviceDetail = databaseManager.saveDeviceDetail(deviceDetail);
        deviceWholeDetail.setDbDeviceDetail(deviceDetail);
        return deviceWholeDetail;
    }

    /**
     * dataUsages must be non-null. Each row gets an Order equal to its list position (0, 1, 2 and
     * so on) and is saved under its IMSI. Stored rows with other IMSIs are not removed. The result
     * is read back by deviceId, so it holds every row whose DeviceId matches, which may differ
     * from the rows passed in.
     */
    public synchronized List<DBDeviceSimTrafficUsage> saveSimTrafficUsages(List<DBDeviceSimTrafficUsage> dataUsages, String deviceId) {
        List<DBDeviceSimTrafficUsage> savedDataUsage;

        int order = 0;
        for (DBDeviceSimTrafficUsage dataUsage : dataUsages) {
            dataUsage.setOrder(order);
            databaseManager.saveSimTrafficUsage(dataUsage);
            order++;
        }
        savedDataUsage = databaseManager.listSimTrafficUsagesByDevice(deviceId);

        return savedDataUsage;
    }

    public synchronized DBDeviceSimTrafficUsage getSimTrafficUsage(String deviceId) {
        return databaseManager.getSimTrafficUsage(deviceId);
    }

    public synchronized DBDevicePatchSimTrafficUsage getPatchSimTrafficUsage(String deviceId) {
        return databaseManager.getPatchSimTrafficUsage(deviceId);
    }

    public synchronized void deleteSimTrafficUsage(String deviceId) {
        databaseManager.deleteSimTrafficUsage(deviceId);
    }

    public void deletePatchSimTrafficUsage(String deviceId) {
        databaseManager.deletePatchSimTrafficUsage(deviceId);
    }

    /**
     * Orders rows the same way as saveSimTrafficUsages, and also gives every row the simType
     * passed in.
     */
    public List<DBDevicePatchSimTrafficUsage> savePatchSimTrafficUsages(List<DBDevicePatchSimTrafficUsage> dataUsages, String deviceId, int simType) {
        List<DBDevicePatchSimTrafficUsage> savedDataUsage;

        int order = 0;
        for (DBDevicePatchSimTrafficUsage dataUsage : dataUsages) {
            dataUsage.setOrder(order);
            dataUsage.setSimType(simType);
            databaseManager.savePatchSimTrafficUsage(dataUsage);
            order++;
        }
        savedDataUsage = databaseManager.listPatchSimTrafficUsagesByDevice(deviceId);

        return savedDataUsage;
    }

    public synchronized DBDeviceDetail getDeviceDetail(String deviceId) {
        return databaseManager.getDeviceDetail(deviceId);
    }

    public synchronized DBDeviceDetail findDeviceDetailById(Long id) {
        return databaseManager.findDeviceDetailById(id);
    }

    public synchronized List<DBDeviceDetail> loadDeviceDetails(DeviceType... deviceTypes) {
        return databaseManager.loadDeviceDetails(deviceTypes);
    }

    public synchronized DBLastMonthDataUsage getLastMonthUsage(String deviceId) {
        return databaseManager.getLastMonthUsage(deviceId);
    }

    public synchronized DBLastTrip saveLastTrip(DBLastTrip lastTrip) {
        if (null != lastTrip) {
            return databaseManager.saveLastTrip(lastTrip);
        }
        return null;
    }

    public synchronized void clearLastTrips() {
        databaseManager.clearLastTrips();
    }

    public synchronized DBLastTrip getLastTrip(String deviceId) {
        return databaseManager.getLastTrip(deviceId);
    }

    public synchronized DBDeviceOtaInfo getDeviceOtaInfo(String deviceId) {
        return databaseManager.getDeviceOtaInfo(deviceId);
    }

    public synchronized DBDeviceOtaInfo saveDeviceOtaInfo(DBDeviceOtaInfo deviceRomInfo) {
        return databaseManager.saveDeviceOtaInfo(deviceRomInfo);
    }

    /**
     * Clears the same six device tables as clearAll.
     */
    public synchronized void reset() {
        clearAll();
    }

    private void init() {
    }
}
