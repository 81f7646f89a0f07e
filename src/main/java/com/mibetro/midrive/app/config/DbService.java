/*
 * Opens the app's greenDAO database and wraps its table DAOs with small save, load and delete
 * helpers used by the caches in this package. One instance exists per process. Its constructor
 * opens the writable database, upgrades old schemas and takes every DAO from a single session, so
 * all callers share one connection and session. Account user and user info are stored as one row
 * each under key 0, while account cars, stream tips and hero adverts hold many rows keyed by their
 * own ids. The local media DAO is only handed out, for LocalMediaCache to use.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.midrive.app.dao.DBAccountHomeStreamTipDao;
import com.mibetro.midrive.app.dao.DBAccountUserDao;
import com.mibetro.midrive.app.dao.DBAccountUserInfoDao;
import com.mibetro.midrive.app.dao.DBCarserviceAccountcarDao;
import com.mibetro.midrive.app.dao.DBLocalMediaItemDao;
import com.mibetro.midrive.app.dao.DBValidAdvertHomeHeroDao;
import com.mibetro.midrive.app.dao.DaoMaster;
import com.mibetro.midrive.app.dao.DaoSession;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;
import com.mibetro.midrive.base.util.Logger;

import java.util.List;

public class DbService {
    private static final String TAG = "b";
    private static DbService instance;

    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBAccountUserDao dbAccountUserDao;
    private DBAccountUserInfoDao dbAccountUserInfoDao;
    private DBCarserviceAccountcarDao dbCarserviceAccountcarDao;
    private DBLocalMediaItemDao dbLocalMediaItemDao;
    private DBAccountHomeStreamTipDao dbAccountHomeStreamTipDao;
    private DBValidAdvertHomeHeroDao dbValidAdvertHomeHeroDao;

    /**
     * Synchronized so that concurrent first calls build only one instance and open the database
     * once.
     */
    public static synchronized DbService getInstance(Context context) {
        if (instance == null) {
            instance = new DbService(context.getApplicationContext());
        }
        return instance;
    }

    private DbService(Context context) {
        // Opens the database file named mibetro_db. greenDAO's OpenHelper creates all tables on a
        // fresh install, and onUpgrade below migrates older files.
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "mibetro_db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Logger.log("DbService version " + oldVersion + "-->" + newVersion);
                // A version 1 file is rebuilt empty and the steps below are skipped, so its rows
                // are lost.
                if (oldVersion == 1) {
                    DaoMaster.dropAllTables(db, true);
                    DaoMaster.createAllTables(db, true);
                    return;
                }
                // The remaining blocks are cumulative: each runs for every version at or below its
                // bound. A file at version 3 gets the DEVICE_ID and FROM columns, the new
                // ValidAdvertHomeHero table and the two stream tip columns, but not the version 2
                // columns it already has.
                if (oldVersion <= 2) {
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"CHANNEL\" INTEGER;");
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"DEVICE_MODULE\" INTEGER;");
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"DEVICE_TYPE\" INTEGER;");
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"HEVC\" INTEGER DEFAULT 0;");
                }

                if (oldVersion <= 4) {
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"DEVICE_ID\" TEXT;");
                    db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"FROM\" INTEGER;");
                }

                // Files at version 3 or below have no advert table, so it is created whole. Only
                // versions 4 and 5, which already have the table, get the ADVERTISEMENT_ID column
                // added.
                if (oldVersion <= 3) {
                    DBValidAdvertHomeHeroDao.createTable(db, true);
                } else if (oldVersion <= 5) {
                    db.execSQL("ALTER TABLE \"ValidAdvertHomeHero\" ADD \"ADVERTISEMENT_ID\" TEXT;");
                }

                if (oldVersion <= 6) {
                    db.execSQL("ALTER TABLE \"DBAccountHomeStreamTip\" ADD \"ADVERTISEMENT_ID\" TEXT;");
                    db.execSQL("ALTER TABLE \"DBAccountHomeStreamTip\" ADD \"SHORTCUT_ID\" INTEGER;");
                }
            }
        };
        // Opening the writable database here runs onCreate or onUpgrade before any DAO is used.
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();

        dbAccountUserDao = daoSession.getDBAccountUserDao();
        dbAccountUserInfoDao = daoSession.getDBAccountUserInfoDao();
        dbCarserviceAccountcarDao = daoSession.getDBCarserviceAccountcarDao();
        dbLocalMediaItemDao = daoSession.getDBLocalMediaItemDao();
        dbAccountHomeStreamTipDao = daoSession.getDBAccountHomeStreamTipDao();
        dbValidAdvertHomeHeroDao = daoSession.getDBValidAdvertHomeHeroDao();
    }

    public DBLocalMediaItemDao getLocalMediaItemDao() {
        return dbLocalMediaItemDao;
    }

    public DBAccountUser saveAccountUser(DBAccountUser dbAccountUser) {
        // Forcing key 0 makes each save replace the one stored user row instead of adding rows;
        // getAccountUser reads the same key.
        dbAccountUser.setPk(0L);
        // insertOrReplace returns the row key, here 0, and the row is loaded back so callers get
        // what was actually stored.
        long pk = dbAccountUserDao.insertOrReplace(dbAccountUser);
        return dbAccountUserDao.load(pk);
    }

    public DBAccountUser getAccountUser() {
        return dbAccountUserDao.load(0L);
    }

    public void clearAccountUser() {
        dbAccountUserDao.deleteAll();
    }

    /**
     * Uses the same single-row scheme as the account user, also under key 0.
     */
    public DBAccountUserInfo saveAccountUserInfo(DBAccountUserInfo dbAccountUserInfo) {
        dbAccountUserInfo.setPk(0L);
        long pk = dbAccountUserInfoDao.insertOrReplace(dbAccountUserInfo);
        return dbAccountUserInfoDao.load(pk);
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return dbAccountUserInfoDao.load(0L);
    }

    public void clearAccountUserInfo() {
        dbAccountUserInfoDao.deleteAll();
    }

    public DBCarserviceAccountcar saveAccountcar(DBCarserviceAccountcar dbCarserviceAccountcar) {
        dbCarserviceAccountcarDao.insertOrReplace(dbCarserviceAccountcar);
        // Reloads by the car's id as it stands after the insert.
        return dbCarserviceAccountcarDao.load(dbCarserviceAccountcar.getId());
    }

    public DBCarserviceAccountcar getAccountcar(Long id) {
        return dbCarserviceAccountcarDao.load(id);
    }

    public List<DBCarserviceAccountcar> getAllAccountcars() {
        // Returns all cars in ascending id order.
        return dbCarserviceAccountcarDao.queryBuilder().orderAsc(DBCarserviceAccountcarDao.Properties.Id).list();
    }


    public void deleteAccountcarsBetween(Long idFrom, Long idTo) {
        // greenDAO's between is inclusive at both ends, so ids 3 to 5 match 3, 4 and 5. Each match
        // is then deleted one at a time.
        List<DBCarserviceAccountcar> list = dbCarserviceAccountcarDao.queryBuilder().where(DBCarserviceAccountcarDao.Properties.Id.between(idFrom, idTo)).list();
        if (list != null && list.size() > 0) {
            for (DBCarserviceAccountcar dbCarserviceAccountcar : list) {
                deleteAccountcar(dbCarserviceAccountcar);
            }
        }
    }

    public void deleteAccountcar(DBCarserviceAccountcar dbCarserviceAccountcar) {
        dbCarserviceAccountcarDao.delete(dbCarserviceAccountcar);
    }

    public void deleteAccountcarByKey(Long id) {
        dbCarserviceAccountcarDao.deleteByKey(id);
    }

    public void clearAccountcars() {
        dbCarserviceAccountcarDao.deleteAll();
    }

    public DBAccountHomeStreamTip saveStreamTip(DBAccountHomeStreamTip dbAccountHomeStreamTip) {
        dbAccountHomeStreamTipDao.insertOrReplace(dbAccountHomeStreamTip);
        // Uses the tip id as the key to read the stored row back.
        return dbAccountHomeStreamTipDao.load(dbAccountHomeStreamTip.getTipId());
    }

    public void clearStreamTips() {
        dbAccountHomeStreamTipDao.deleteAll();
    }

    public List<DBAccountHomeStreamTip> getStreamTips() {
        return dbAccountHomeStreamTipDao.loadAll();
    }

    public void deleteStreamTip(long id) {
        dbAccountHomeStreamTipDao.deleteByKey(id);
    }

    /**
     * Adds or replaces each hero by key without clearing; a null or empty list writes nothing.
     * AccountCache clears first to get a full replace.
     */
    public void saveAdvertHomeHeroes(List<DBValidAdvertHomeHero> list) {
        if (list != null && list.size() > 0) {
            for (DBValidAdvertHomeHero dbValidAdvertHomeHero : list) {
                dbValidAdvertHomeHeroDao.insertOrReplace(dbValidAdvertHomeHero);
            }
        }
    }

    public List<DBValidAdvertHomeHero> getAdvertHomeHeroes() {
        return dbValidAdvertHomeHeroDao.loadAll();
    }

    public void clearAdvertHomeHeroes() {
        dbValidAdvertHomeHeroDao.deleteAll();
    }
}
