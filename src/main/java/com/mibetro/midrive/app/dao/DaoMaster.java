/*
 * Defines a version-7 database schema of six entity tables. Static helpers create or drop every
 * table. The abstract helper builds all tables when the database file is first created, and its
 * development subclass drops and rebuilds them on any version change. A DaoMaster instance
 * registers each DAO class, and newSession passes the resulting config map to a DaoSession, which
 * builds the per-session DAOs.
 */
package com.mibetro.midrive.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 7): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This is passed to SQLiteOpenHelper as the database version, so raising it makes Android call
     * onUpgrade on existing databases; with DevOpenHelper that deletes every stored row.
     */
    public static final int SCHEMA_VERSION = 7;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DBAccountUserDao.createTable(db, ifNotExists);
        DBAccountUserInfoDao.createTable(db, ifNotExists);
        DBAccountHomeStreamTipDao.createTable(db, ifNotExists);
        DBCarserviceAccountcarDao.createTable(db, ifNotExists);
        DBLocalMediaItemDao.createTable(db, ifNotExists);
        DBValidAdvertHomeHeroDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DBAccountUserDao.dropTable(db, ifExists);
        DBAccountUserInfoDao.dropTable(db, ifExists);
        DBAccountHomeStreamTipDao.dropTable(db, ifExists);
        DBCarserviceAccountcarDao.dropTable(db, ifExists);
        DBLocalMediaItemDao.dropTable(db, ifExists);
        DBValidAdvertHomeHeroDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because onUpgrade must come from a subclass; onCreate builds every table from
     * nothing.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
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
            // ifExists true lets the drop succeed for tables that were never created; onCreate
            // then rebuilds all of them empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registered class adds an entry to daoConfigMap. DaoSession looks up every one of the
     * six classes and clones it, so a class left out here makes that lookup return null and the
     * session constructor throw.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DBAccountUserDao.class);
        registerDaoClass(DBAccountUserInfoDao.class);
        registerDaoClass(DBAccountHomeStreamTipDao.class);
        registerDaoClass(DBCarserviceAccountcarDao.class);
        registerDaoClass(DBLocalMediaItemDao.class);
        registerDaoClass(DBValidAdvertHomeHeroDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses Session scope, the default identity cache type for sessions made without an
        // argument.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
