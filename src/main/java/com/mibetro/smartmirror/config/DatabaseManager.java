/*
 * Opens one writable SQLite database through greenDAO and offers save, load, list, delete and
 * clear operations for several tables: search POIs, device details, last-month usage, last trips,
 * general and collection positions, OTA info, and two SIM traffic usage tables. One process-wide
 * instance is built lazily from the application context. Its constructor creates the DaoMaster,
 * one DaoSession and every DAO exactly once, and all later methods share those DAOs. Save methods
 * call insertOrReplace and then reload the row by its key, so callers get back what the database
 * now holds. Schema upgrades run inside the open helper before any DAO is fetched.
 */
package com.mibetro.smartmirror.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.dao.DBCollectionpositionDao;
import com.mibetro.smartmirror.dao.DBDeviceDetailDao;
import com.mibetro.smartmirror.dao.DBDeviceOtaInfoDao;
import com.mibetro.smartmirror.dao.DBDevicePatchSimTrafficUsageDao;
import com.mibetro.smartmirror.dao.DBDeviceSimTrafficUsageDao;
import com.mibetro.smartmirror.dao.DBGeneralpositionDao;
import com.mibetro.smartmirror.dao.DBLastMonthDataUsageDao;
import com.mibetro.smartmirror.dao.DBLastTripDao;
import com.mibetro.smartmirror.dao.DBSearchPoiDao;
import com.mibetro.smartmirror.dao.DaoMaster;
import com.mibetro.smartmirror.dao.DaoSession;
import com.mibetro.smartmirror.model.DBCollectionposition;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.DBGeneralposition;
import com.mibetro.smartmirror.model.DBLastMonthDataUsage;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.DBSearchPoi;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private static final String TAG = "a";
    private static DatabaseManager instance;

    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBSearchPoiDao searchPoiDao;
    private DBDeviceDetailDao deviceDetailDao;
    private DBLastMonthDataUsageDao lastMonthDataUsageDao;
    private DBLastTripDao lastTripDao;
    private DBGeneralpositionDao generalPositionDao;
    private DBCollectionpositionDao collectionPositionDao;
    private DBDeviceOtaInfoDao deviceOtaInfoDao;
    private DBDeviceSimTrafficUsageDao deviceSimTrafficUsageDao;
    private DBDevicePatchSimTrafficUsageDao devicePatchSimTrafficUsageDao;


    /**
     * Creates the singleton on the first call, and later calls ignore the context argument. Only
     * the application context is passed on, so the instance never keeps a reference to the
     * Activity or Service that happened to call first.
     */
    public static DatabaseManager getInstance(Context context) {
        if (null == instance) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opening is eager: getWritableDatabase runs onCreate or onUpgrade before the DAOs are
     * fetched. Every DAO field below is therefore bound to a schema that has already been
     * migrated.
     */
    private DatabaseManager(Context context) {
        DaoMaster.OpenHelper openHelper = new DaoMaster.OpenHelper(context, "midrive_db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Logger.log("DbService version " + oldVersion + "-->" + newVersion);
                // A database at version 9 or older is wiped and rebuilt with every table, which
                // loses all cached rows. A version-10 database only gains the patch SIM traffic
                // table and keeps its data. For example, 8 to newVersion drops everything, and 10
                // to newVersion creates one table. An oldVersion of 11 or above falls through with
                // no change.
                if (oldVersion <= 9) {
                    // The true flag makes the drops use IF EXISTS, so a table missing from the old
                    // schema does not abort the rebuild.
                    DaoMaster.dropAllTables(db, true);
                    DaoMaster.createAllTables(db, true);
                } else if (oldVersion <= 10) {
                    // ifNotExists is true, so running this on a database that already has the
                    // table does not fail.
                    DBDevicePatchSimTrafficUsageDao.createTable(db, true);
                }
            }
        };
        daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        daoSession = daoMaster.newSession();
        searchPoiDao = daoSession.getDBSearchPoiDao();
        deviceDetailDao = daoSession.getDBDeviceDetailDao();
        lastMonthDataUsageDao = daoSession.getDBLastMonthDataUsageDao();
        lastTripDao = daoSession.getDBLastTripDao();
        generalPositionDao = daoSession.getDBGeneralpositionDao();
        collectionPositionDao = daoSession.getDBCollectionpositionDao();
        deviceOtaInfoDao = daoSession.getDBDeviceOtaInfoDao();
        deviceSimTrafficUsageDao = daoSession.getDBDeviceSimTrafficUsageDao();
        devicePatchSimTrafficUsageDao = daoSession.getDBDevicePatchSimTrafficUsageDao();
    }

    /**
     * Rows are sorted by Time descending, so index 0 is the most recently stored search.
     */
    public List<DBSearchPoi> loadSearchPois() {
        QueryBuilder<DBSearchPoi> queryBuilder = searchPoiDao.queryBuilder();
        queryBuilder.orderDesc(DBSearchPoiDao.Properties.Time);
        return queryBuilder.list();
    }

    /**
     * Trimming before the insert stops the table from growing past 20 rows, as long as it never
     * held more than 20. With 20 stored, the oldest is deleted and the new one inserted, leaving
     * 20. Trim removes only one row per call, so a table that already holds 25 would stay at 25.
     */
    public void addSearchPoi(DBSearchPoi poi) {
        trimSearchPois();
        searchPoiDao.insert(poi);
    }

    /**
     * Matches the Longitude column as an exact string. When several rows match, the first one the
     * query returns is used, and null is returned when none match.
     */
    public DBSearchPoi findSearchPoiByLongitude(String longitude) {
        QueryBuilder<DBSearchPoi> queryBuilder = searchPoiDao.queryBuilder();
        queryBuilder.where(DBSearchPoiDao.Properties.Longitude.eq(longitude));
        List<DBSearchPoi> searchPois = queryBuilder.list();
        return searchPois.isEmpty() ? null : searchPois.get(0);
    }

    public void removeSearchPoi(DBSearchPoi poi) {
        searchPoiDao.delete(poi);
    }

    public void clearSearchPois() {
        searchPoiDao.deleteAll();
    }

    /**
     * Below 20 rows nothing happens. At 20 or more, exactly one row is deleted: the one with the
     * smallest Time. For example, 20 rows with times 1 to 20 lose the row with time 1.
     */
    public void trimSearchPois() {
        List<DBSearchPoi> searchPois = searchPoiDao.loadAll();
        if (searchPois.isEmpty() || searchPois.size() < 20) return;
        QueryBuilder<DBSearchPoi> queryBuilder = searchPoiDao.queryBuilder();
        queryBuilder.orderAsc(DBSearchPoiDao.Properties.Time).limit(1);
        List<DBSearchPoi> removeSearchPois = queryBuilder.list();
        if (!removeSearchPois.isEmpty()) {
            searchPoiDao.delete(removeSearchPois.get(0));
        }
    }

    /**
     * insertOrReplace overwrites any row with the same device ID key. The row is then reloaded by
     * that key, so the result reflects what is stored.
     */
    public DBDeviceDetail saveDeviceDetail(DBDeviceDetail deviceDetail) {
        deviceDetailDao.insertOrReplace(deviceDetail);
        return deviceDetailDao.load(deviceDetail.getDeviceID());
    }

    public DBDeviceDetail getDeviceDetail(String deviceId) {
        return deviceDetailDao.load(deviceId);
    }

    /**
     * Matches on the Id property column, which is a different lookup from the device ID key used
     * by getDeviceDetail. unique() yields null when nothing matches and throws if several rows
     * match.
     */
    public DBDeviceDetail findDeviceDetailById(Long id) {
        return deviceDetailDao.queryBuilder().where(DBDeviceDetailDao.Properties.Id.eq(id)).unique();
    }

    /**
     * Each DeviceType must have a non-null type and module, because both are unboxed. A type or
     * module of 0 becomes "Type IS NULL OR Module IS NULL"; any other pair becomes "Type = t AND
     * Module = m". With no types at all, every row comes back from loadAll, not sorted by
     * BindTime.
     */
    public List<DBDeviceDetail> loadDeviceDetails(DeviceType... deviceTypes) {
        QueryBuilder<DBDeviceDetail> queryBuilder = deviceDetailDao.queryBuilder();
        WhereCondition firstCondition = null, secondCondition = null;
        List<WhereCondition> moreConditions = new ArrayList<>();

        if (null != deviceTypes && deviceTypes.length > 0) {
            for (int i = 0; i < deviceTypes.length; i++) {
                WhereCondition cond;
                DeviceType deviceType = deviceTypes[i];
                if (deviceType.getType().intValue() == 0 || deviceType.getModule().intValue() == 0) {
                    cond = queryBuilder.or(DBDeviceDetailDao.Properties.Type.isNull(), DBDeviceDetailDao.Properties.Module.isNull());
                } else {
                    cond = queryBuilder.and(DBDeviceDetailDao.Properties.Type.eq(deviceType.getType()),
                            DBDeviceDetailDao.Properties.Module.eq(deviceType.getModule()));
                }
                // Conditions are split into first, second and the rest because QueryBuilder's
                // whereOr and or take two fixed conditions followed by a varargs array. For
                // example, three types give a first, a second and a one-element rest.
                if (i == 0) {
                    firstCondition = cond;
                } else if (i == 1) {
                    secondCondition = cond;
                } else {
                    moreConditions.add(cond);
                }
            }
        }
        // Each branch ORs together every condition that was built and sorts by BindTime ascending.
        // A single type uses a plain where.
        if (null != firstCondition && null != secondCondition && moreConditions.size() > 0) {
            return queryBuilder.whereOr(firstCondition, secondCondition,
                    moreConditions.toArray(new WhereCondition[moreConditions.size()])).orderAsc(DBDeviceDetailDao.Properties.BindTime).list();
        } else if (null != firstCondition && null != secondCondition) {
            return queryBuilder.whereOr(firstCondition, secondCondition).orderAsc(DBDeviceDetailDao.Properties.BindTime).list();
        } else if (null != firstCondition) {
            return queryBuilder.where(firstCondition).orderAsc(DBDeviceDetailDao.Properties.BindTime).list();
        } else {
            return deviceDetailDao.loadAll();
        }
    }

    /**
     * Builds the same per-type conditions as loadDeviceDetails, folds them into one OR condition,
     * and ANDs that with BindTime BETWEEN startTime and endTime, where both bounds are inclusive.
     * Results are not ordered. With no types, only the time range filters.
     */
    public List<DBDeviceDetail> loadDeviceDetailsBetween(Long startTime, Long endTime, DeviceType... deviceTypes) {
        QueryBuilder<DBDeviceDetail> queryBuilder = deviceDetailDao.queryBuilder();
        WhereCondition firstCondition = null, secondCondition = null, thirdCondition = null;
        List<WhereCondition> moreConditions = new ArrayList<>();

        if (null != deviceTypes && deviceTypes.length > 0) {
            for (int i = 0; i < deviceTypes.length; i++) {
                WhereCondition cond;
                DeviceType deviceType = deviceTypes[i];
                if (deviceType.getType().intValue() == 0 || deviceType.getModule().intValue() == 0) {
                    cond = queryBuilder.or(DBDeviceDetailDao.Properties.Type.isNull(), DBDeviceDetailDao.Properties.Module.isNull());
                } else {
                    cond = queryBuilder.and(DBDeviceDetailDao.Properties.Type.eq(deviceType.getType()),
                            DBDeviceDetailDao.Properties.Module.eq(deviceType.getModule()));
                }
                if (i == 0) {
                    firstCondition = cond;
                } else if (i == 1) {
                    secondCondition = cond;
                } else {
                    moreConditions.add(cond);
                }
            }
        }
        // The OR is built with queryBuilder.or, not whereOr, so it stays a single condition that
        // can be passed alongside the time range below.
        if (null != firstCondition && null != secondCondition && moreConditions.size() > 0) {
            thirdCondition = queryBuilder.or(firstCondition, secondCondition,
                    moreConditions.toArray(new WhereCondition[moreConditions.size()]));
        } else if (null != firstCondition && null != secondCondition) {
            thirdCondition = queryBuilder.or(firstCondition, secondCondition);
        } else if (null != firstCondition) {
            thirdCondition = firstCondition;
        }

        if (thirdCondition != null) {
            return queryBuilder.where(DBDeviceDetailDao.Properties.BindTime.between(startTime, endTime), thirdCondition).list();
        } else {
            return queryBuilder.where(DBDeviceDetailDao.Properties.BindTime.between(startTime, endTime)).list();
        }
    }

    public void deleteDeviceDetail(String deviceId) {
        deviceDetailDao.deleteByKey(deviceId);
    }

    public void removeDeviceDetail(DBDeviceDetail deviceDetail) {
        deviceDetailDao.delete(deviceDetail);
    }

    public void clearDeviceDetails() {
        deviceDetailDao.deleteAll();
    }

    /**
     * Keyed by device ID, so each device has at most one monthly usage row, and each save replaces
     * it.
     */
    public DBLastMonthDataUsage saveLastMonthUsage(DBLastMonthDataUsage lastMonthDataUsage) {
        lastMonthDataUsageDao.insertOrReplace(lastMonthDataUsage);
        return lastMonthDataUsageDao.load(lastMonthDataUsage.getDeviceId());
    }

    public DBLastMonthDataUsage getLastMonthUsage(String deviceId) {
        return lastMonthDataUsageDao.load(deviceId);
    }

    public void deleteLastMonthUsage(String deviceId) {
        lastMonthDataUsageDao.deleteByKey(deviceId);
    }

    public void removeLastMonthUsage(DBLastMonthDataUsage dataUsage) {
        lastMonthDataUsageDao.delete(dataUsage);
    }

    public void clearLastMonthUsage() {
        lastMonthDataUsageDao.deleteAll();
    }

    /**
     * Keyed by device ID like the monthly usage table, so each save replaces that device's
     * previous last trip.
     */
    public DBLastTrip saveLastTrip(DBLastTrip lastTrip) {
        lastTripDao.insertOrReplace(lastTrip);
        return lastTripDao.load(lastTrip.getDeviceId());
    }

    public DBLastTrip getLastTrip(String deviceId) {
        return lastTripDao.load(deviceId);
    }

    public void deleteLastTrip(String deviceId) {
        lastTripDao.deleteByKey(deviceId);
    }

    public void removeLastTrip(DBLastTrip lastTrip) {
        lastTripDao.delete(lastTrip);
    }

    public void clearLastTrips() {
        lastTripDao.deleteAll();
    }

    /**
     * Keeps at most one row per PositionType. Any existing row of that type is deleted first, then
     * the new one is inserted and reloaded by its Id. unique() throws if the table already holds
     * several rows of the type.
     */
    public DBGeneralposition saveGeneralPosition(DBGeneralposition generalPosition) {
        DBGeneralposition oldGeneralPosition = generalPositionDao.queryBuilder()
                .where(DBGeneralpositionDao.Properties.PositionType.eq(generalPosition.getPositionType()))
                .build().unique();
        if (oldGeneralPosition != null) {
            generalPositionDao.delete(oldGeneralPosition);
        }
        generalPositionDao.insertOrReplace(generalPosition);
        return generalPositionDao.load(generalPosition.getId());
    }

    public List<DBGeneralposition> listGeneralPositions() {
        return generalPositionDao.loadAll();
    }

    public void clearGeneralPositions() {
        generalPositionDao.deleteAll();
    }

    /**
     * Keyed by RecordId, the same key that deleteCollectionPosition passes to deleteByKey.
     */
    public DBCollectionposition saveCollectionPosition(DBCollectionposition collectionPosition) {
        collectionPositionDao.insertOrReplace(collectionPosition);
        return collectionPositionDao.load(collectionPosition.getRecordId());
    }

    public List<DBCollectionposition> listCollectionPositions() {
        return collectionPositionDao.loadAll();
    }

    public void clearCollectionPositions() {
        collectionPositionDao.deleteAll();
    }

    public void deleteCollectionPosition(Long id) {
        collectionPositionDao.deleteByKey(id);
    }

    public DBDeviceOtaInfo getDeviceOtaInfo(String deviceId) {
        return deviceOtaInfoDao.load(deviceId);
    }

    /**
     * Stamps QueryTime with the current wall-clock milliseconds before saving, so the stored row
     * records when it was written. RomCheckRequest compares that stamp with the clock to decide
     * whether to reuse the row.
     */
    public DBDeviceOtaInfo saveDeviceOtaInfo(DBDeviceOtaInfo deviceOtaInfo) {
        deviceOtaInfo.setQueryTime(System.currentTimeMillis());
        deviceOtaInfoDao.insertOrReplace(deviceOtaInfo);
        return deviceOtaInfoDao.load(deviceOtaInfo.getDeviceId());
    }

    public void deleteDeviceOtaInfo(String deviceId) {
        deviceOtaInfoDao.deleteByKey(deviceId);
    }

    public void removeDeviceOtaInfo(DBDeviceOtaInfo deviceOtaInfo) {
        deviceOtaInfoDao.delete(deviceOtaInfo);
    }

    public void clearDeviceOtaInfos() {
        deviceOtaInfoDao.deleteAll();
    }

    /**
     * Keyed by IMSI, so each of a device's SIM rows replaces only the stored row with the same
     * IMSI.
     */
    public DBDeviceSimTrafficUsage saveSimTrafficUsage(DBDeviceSimTrafficUsage dataUsage) {
        deviceSimTrafficUsageDao.insertOrReplace(dataUsage);
        return deviceSimTrafficUsageDao.load(dataUsage.getImsi());
    }
    public DBDevicePatchSimTrafficUsage savePatchSimTrafficUsage(DBDevicePatchSimTrafficUsage dataUsage) {
        devicePatchSimTrafficUsageDao.insertOrReplace(dataUsage);
        return devicePatchSimTrafficUsageDao.load(dataUsage.getImsi());
    }

    public List<DBDeviceSimTrafficUsage> listSimTrafficUsages() {
        return deviceSimTrafficUsageDao.loadAll();
    }

    /**
     * SIM rows are keyed by imsi, several per device, so they go by their device id column.
     */
    public void deleteSimTrafficUsage(String deviceId) {
        // deleteInTx removes the whole list in one transaction; an empty list deletes nothing.
        deviceSimTrafficUsageDao.deleteInTx(listSimTrafficUsagesByDevice(deviceId));
    }

    public void deletePatchSimTrafficUsage(String deviceId) {
        devicePatchSimTrafficUsageDao.deleteInTx(listPatchSimTrafficUsagesByDevice(deviceId));
    }

    public void clearSimTrafficUsages() {
        deviceSimTrafficUsageDao.deleteAll();
    }

    public void clearPatchSimTrafficUsages() {
        devicePatchSimTrafficUsageDao.deleteAll();
    }

    /**
     * Returns the device's row with the lowest Order, which saveSimTrafficUsages sets to 0 for the
     * first entry it was given. limit(1) keeps unique() from seeing several rows. The result is
     * null when the device has no rows.
     */
    public DBDeviceSimTrafficUsage getSimTrafficUsage(String deviceId) {
        DBDeviceSimTrafficUsage dataUsage = deviceSimTrafficUsageDao.queryBuilder()
                .where(DBDeviceSimTrafficUsageDao.Properties.DeviceId.eq(deviceId))
                .orderAsc(DBDeviceSimTrafficUsageDao.Properties.Order).limit(1)
                .build().unique();
        return dataUsage != null ? dataUsage : null;
    }

    /**
     * Makes the same lowest-Order pick as getSimTrafficUsage, over the patch table.
     */
    public DBDevicePatchSimTrafficUsage getPatchSimTrafficUsage(String deviceId) {
        DBDevicePatchSimTrafficUsage dataUsage = devicePatchSimTrafficUsageDao.queryBuilder()
                .where(DBDevicePatchSimTrafficUsageDao.Properties.DeviceId.eq(deviceId))
                .orderAsc(DBDevicePatchSimTrafficUsageDao.Properties.Order).limit(1)
                .build().unique();
        return dataUsage != null ? dataUsage : null;
    }

    /**
     * Returns every row whose DeviceId column equals deviceId, in no set order. greenDAO's list()
     * gives an empty list, not null, when none match.
     */
    public List<DBDeviceSimTrafficUsage> listSimTrafficUsagesByDevice(String deviceId) {
        List<DBDeviceSimTrafficUsage> dataUsages = deviceSimTrafficUsageDao.queryBuilder()
                .where(DBDeviceSimTrafficUsageDao.Properties.DeviceId.eq(deviceId)).list();
        return dataUsages != null ? dataUsages : null;
    }
    public List<DBDevicePatchSimTrafficUsage> listPatchSimTrafficUsagesByDevice(String deviceId) {
        List<DBDevicePatchSimTrafficUsage> dataUsages = devicePatchSimTrafficUsageDao.queryBuilder()
                .where(DBDevicePatchSimTrafficUsageDao.Properties.DeviceId.eq(deviceId)).list();
        return dataUsages != null ? dataUsages : null;
    }
}
