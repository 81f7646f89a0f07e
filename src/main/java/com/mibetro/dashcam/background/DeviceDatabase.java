/*
 * Stores dash camera records in a greenDAO database named DashCam_db, with a device table plus OTA
 * info and device info tables. The constructor opens the database writable and takes the three
 * DAOs from one session; the public methods then query, insert or replace, and delete through
 * them. A type string selects a fixed pair of Type and Module column values, and an unknown string
 * throws IllegalArgumentException. deleteDevice removes the id from all three tables together, and
 * saveAndPruneDevices uses it to drop devices of one type bound between two reference devices
 * before saving the new one.
 */
package com.mibetro.dashcam.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.dashcam.dao.DBDeviceDao;
import com.mibetro.dashcam.dao.DBDeviceInfoDao;
import com.mibetro.dashcam.dao.DBDeviceOtaInfoDao;
import com.mibetro.dashcam.dao.DaoMaster;
import com.mibetro.dashcam.dao.DaoSession;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.util.Logger;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class DeviceDatabase {

    private static final String TAG = "b";

    private static DeviceDatabase instance;

    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBDeviceDao dbDeviceDao;
    private DBDeviceOtaInfoDao dbDeviceOtaInfoDao;
    private DBDeviceInfoDao dbDeviceInfoDao;

    /**
     * Creates the single instance on first call; later calls return it and ignore their context
     * argument.
     */
    public static DeviceDatabase getInstance(Context context) {
        if (instance == null)
            instance = new DeviceDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * The database is opened, and any upgrade run, synchronously on the thread that first calls
     * getInstance.
     */
    private DeviceDatabase(Context context) {
        //open db
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "DashCam_db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Logger.log("DbService version " + oldVersion + "-->" + newVersion);
                // An old version of 4 or less drops and recreates every table, so stored rows are
                // lost. An old version of exactly 5 keeps its rows and gains three TEXT columns in
                // deviceInfo. An upgrade from 6 or later runs neither branch.
                if (oldVersion <= 4) {
                    DaoMaster.dropAllTables(db, true);
                    DaoMaster.createAllTables(db, true);
                } else if (oldVersion <= 5) {
                    db.execSQL("ALTER TABLE \"deviceInfo\" ADD \"APK_LANGUAGE_LIST\" TEXT;");
                    db.execSQL("ALTER TABLE \"deviceInfo\" ADD \"APK_GET_SPEECH_SENS\" TEXT;");
                    db.execSQL("ALTER TABLE \"deviceInfo\" ADD \"APK_PARK_MONITOR\" TEXT;");
                }
            }
        };
        // getWritableDatabase is where SQLiteOpenHelper creates or upgrades the schema, so
        // onUpgrade above runs here if needed.
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();

        dbDeviceDao = daoSession.getDBDeviceDao();
        dbDeviceOtaInfoDao = daoSession.getDBDeviceOtaInfoDao();
        dbDeviceInfoDao = daoSession.getDBDeviceInfoDao();
    }

    /**
     * Deletes the stored devices of the given type whose bind time lies strictly between
     * currentDevice and newDevice, then saves newDevice and returns the stored copy. It returns
     * null when both are null or when newDevice is null.
     */
    public DBDevice saveAndPruneDevices(DBDevice newDevice, PlatformDevice currentDevice, String type) {
        if (currentDevice == null && newDevice == null)
            return null;

        QueryBuilder<DBDevice> qb = dbDeviceDao.queryBuilder();

        List<DBDevice> existDevices;
        // Every branch builds the same bind time range and differs only in the Type and Module
        // pair; MJDashCam and MJDashCam1s share Type 6 and differ by Module.
        if ("MJDashCam".equals(type)) {
            // BETWEEN includes both ends, so the +1 and -1 keep the two reference devices out.
            // With current bound at 1000 and new at 5000, bind times 1001 to 4999 are deleted. A
            // null current starts the range at 0, and a null new extends it to Long.MAX_VALUE,
            // deleting every later device.
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIDashCam".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(8), DBDeviceDao.Properties.Module.eq(8001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MJMirrorDashCam".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(13), DBDeviceDao.Properties.Module.eq(13001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MJDashCam1s".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6002),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIHisiDashCam".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(16), DBDeviceDao.Properties.Module.eq(16001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIHisiMirrorDashCam".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(18), DBDeviceDao.Properties.Module.eq(18001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIHisiDashCam2".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(26), DBDeviceDao.Properties.Module.eq(26001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIDashCam1s".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(27), DBDeviceDao.Properties.Module.eq(27001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MAIStreamMediaDashCam".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(30), DBDeviceDao.Properties.Module.eq(30001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice != null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else if ("MaiDashCamLowCostDown".equals(type)) {
            existDevices = qb.where(DBDeviceDao.Properties.Type.eq(29), DBDeviceDao.Properties.Module.eq(29001),
                    DBDeviceDao.Properties.BindTime.between((currentDevice!= null ? currentDevice.getBindTime() + 1 : 0),
                            (newDevice != null ? newDevice.getBindTime() - 1 : Long.MAX_VALUE)))
                    .list();
        } else {
            // An unknown type throws before anything is deleted or saved.
            throw new IllegalArgumentException(type + " is not an available device!");
        }

        if (existDevices != null && existDevices.size() > 0) {
            for (DBDevice device : existDevices) {
                // Each deletion also removes that id's OTA and device info rows.
                deleteDevice(device.getDeviceId());
            }
        }

        // Saving comes after the pruning, and the range above never covers newDevice itself.
        return newDevice == null ? null : saveDevice(newDevice);
    }

    /**
     * insertOrReplace overwrites any row with the same key; the device is then read back by its
     * id.
     */
    public DBDevice saveDevice(DBDevice device) {

        dbDeviceDao.insertOrReplace(device);

        return getDevice(device.getDeviceId());
    }

    /**
     * Returns null when no row has this id.
     */
    public DBDevice getDevice(String deviceId) {
        DBDevice device = dbDeviceDao.load(deviceId);
        return device;
    }

    /**
     * Same type to Type and Module mapping as saveAndPruneDevices, with no other filter; unknown
     * types throw.
     */
    public List<DBDevice> getDevicesByType(String type) {
        QueryBuilder<DBDevice> qb = dbDeviceDao.queryBuilder();
        List<DBDevice> devices;
        if ("MJDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6001)).list();
        } else if ("MAIDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(8), DBDeviceDao.Properties.Module.eq(8001)).list();
        } else if ("MJMirrorDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(13), DBDeviceDao.Properties.Module.eq(13001)).list();
        } else if ("MJDashCam1s".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6002)).list();
        } else if ("MAIHisiDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(16), DBDeviceDao.Properties.Module.eq(16001)).list();
        } else if ("MAIHisiMirrorDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(18), DBDeviceDao.Properties.Module.eq(18001))
                    .list();
        } else if ("MAIHisiDashCam2".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(26), DBDeviceDao.Properties.Module.eq(26001))
                    .list();
        } else if ("MAIDashCam1s".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(27), DBDeviceDao.Properties.Module.eq(27001))
                    .list();
        } else if ("MAIStreamMediaDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(30), DBDeviceDao.Properties.Module.eq(30001))
                    .list();
        } else if ("MaiDashCamLowCostDown".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(29), DBDeviceDao.Properties.Module.eq(29001))
                    .list();
        } else {
            throw new IllegalArgumentException(type + " is not an available device!");
        }

        return devices;
    }

    /**
     * Like getDevicesByType but keeps only rows whose LocalData is true.
     */
    public List<DBDevice> getLocalDevices(String type) {
        QueryBuilder<DBDevice> qb = dbDeviceDao.queryBuilder();
        List<DBDevice> devices;
        if ("MJDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(8), DBDeviceDao.Properties.Module.eq(8001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MJMirrorDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(13), DBDeviceDao.Properties.Module.eq(13001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MJDashCam1s".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(6), DBDeviceDao.Properties.Module.eq(6002),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIHisiDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(16), DBDeviceDao.Properties.Module.eq(16001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIHisiMirrorDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(18), DBDeviceDao.Properties.Module.eq(18001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIHisiDashCam2".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(26), DBDeviceDao.Properties.Module.eq(26001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIDashCam1s".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(27), DBDeviceDao.Properties.Module.eq(27001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MAIStreamMediaDashCam".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(30), DBDeviceDao.Properties.Module.eq(30001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else if ("MaiDashCamLowCostDown".equals(type)) {
            devices = qb.where(DBDeviceDao.Properties.Type.eq(29), DBDeviceDao.Properties.Module.eq(29001),
                    DBDeviceDao.Properties.LocalData.eq(true)).list();
        } else {
            throw new IllegalArgumentException(type + " is not an available device!");
        }

        return devices;
    }

    /**
     * The same id is used as the key in all three tables, so a device and its OTA and info records
     * go together.
     */
    public void deleteDevice(String deviceId) {
        dbDeviceDao.deleteByKey(deviceId);
        dbDeviceOtaInfoDao.deleteByKey(deviceId);
        dbDeviceInfoDao.deleteByKey(deviceId);
    }

    /**
     * Throws for an unknown type through getDevicesByType before deleting anything.
     */
    public void deleteDevicesByType(String type) {
        List<DBDevice> devices = getDevicesByType(type);
        if (devices != null && devices.size() > 0)
            for (DBDevice device : devices) {
                deleteDevice(device.getDeviceId());
            }
    }

    public DBDeviceOtaInfo getDeviceOtaInfo(String id) {
        return dbDeviceOtaInfoDao.load(id);
    }

    public DBDeviceOtaInfo saveDeviceOtaInfo(DBDeviceOtaInfo info) {
        // Every save records the current time in milliseconds as the query time, overwriting
        // whatever the caller set.
        info.setQueryTime(System.currentTimeMillis());
        dbDeviceOtaInfoDao.insertOrReplace(info);
        // The row is read back by device id after the write.
        return dbDeviceOtaInfoDao.load(info.getDeviceId());
    }

    public DBDeviceInfo getDeviceInfo(String deviceId) {
        return dbDeviceInfoDao.load(deviceId);
    }

    public DBDeviceInfo saveDeviceInfo(DBDeviceInfo info) {

        dbDeviceInfoDao.insertOrReplace(info);

        // The row is read back by its BSSID value rather than a device id.
        return dbDeviceInfoDao.load(info.getBssid());
    }


}
