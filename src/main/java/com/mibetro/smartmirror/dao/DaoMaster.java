/*
 * Registers each table DAO with greenDAO under schema version 11, and offers static helpers that
 * create or drop all of their tables on a SQLiteDatabase. OpenHelper creates the tables when
 * Android first creates the database. DevOpenHelper handles a version change by dropping every
 * table and recreating it, so stored rows are lost. A DaoMaster built on an open database hands
 * out DaoSession objects that share its per-DAO configuration.
 */
package com.mibetro.smartmirror.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 11): knows all DAOs of the smart-mirror database (midrive_db).
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. Raising this value makes opening a database created under a
     * lower version call onUpgrade.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Calls each DAO's createTable in turn. With ifNotExists false, the first table that
        // already exists throws, and later tables in the list are not created by this call.
        DBSearchPoiDao.createTable(db, ifNotExists);
        DBDeviceDetailDao.createTable(db, ifNotExists);
        DBLastMonthDataUsageDao.createTable(db, ifNotExists);
        DBLastTripDao.createTable(db, ifNotExists);
        DBGeneralpositionDao.createTable(db, ifNotExists);
        DBCollectionpositionDao.createTable(db, ifNotExists);
        DBDeviceOtaInfoDao.createTable(db, ifNotExists);
        DBDeviceSimTrafficUsageDao.createTable(db, ifNotExists);
        DBDevicePatchSimTrafficUsageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DBSearchPoiDao.dropTable(db, ifExists);
        DBDeviceDetailDao.dropTable(db, ifExists);
        DBLastMonthDataUsageDao.dropTable(db, ifExists);
        DBLastTripDao.dropTable(db, ifExists);
        DBGeneralpositionDao.dropTable(db, ifExists);
        DBCollectionpositionDao.dropTable(db, ifExists);
        DBDeviceOtaInfoDao.dropTable(db, ifExists);
        DBDeviceSimTrafficUsageDao.dropTable(db, ifExists);
        DBDevicePatchSimTrafficUsageDao.dropTable(db, ifExists);
    }
    
    /**
     * Implements only onCreate. onUpgrade stays abstract here, so a concrete subclass must decide
     * how to migrate between versions.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because onCreate runs only for a newly created database, where no
            // table exists yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a table missing from the old schema does not make the drop
            // fail. onCreate then rebuilds every table empty at SCHEMA_VERSION.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass call adds that DAO's configuration to daoConfigMap. newSession
        // passes this map on, so a DAO left unregistered here would not be available in sessions.
        super(db, SCHEMA_VERSION);
        registerDaoClass(DBSearchPoiDao.class);
        registerDaoClass(DBDeviceDetailDao.class);
        registerDaoClass(DBLastMonthDataUsageDao.class);
        registerDaoClass(DBLastTripDao.class);
        registerDaoClass(DBGeneralpositionDao.class);
        registerDaoClass(DBCollectionpositionDao.class);
        registerDaoClass(DBDeviceOtaInfoDao.class);
        registerDaoClass(DBDeviceSimTrafficUsageDao.class);
        registerDaoClass(DBDevicePatchSimTrafficUsageDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope makes repeated loads of the same key within one session return the same
        // entity instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // The caller can pick another identity scope, such as none, to turn off per-session entity
        // caching.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
