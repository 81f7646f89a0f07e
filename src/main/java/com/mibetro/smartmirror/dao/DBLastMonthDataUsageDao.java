/*
 * Maps DBLastMonthDataUsage entities, whose only field is a device id, to a single-column SQLite
 * table keyed by that id. Because there is no other column, a row holds nothing beyond the device
 * id itself. bindValues, readKey and readEntity all work on that one column, so an entity's key
 * and its sole field are the same value.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBLastMonthDataUsage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBLastMonthDataUsage".
 */
public class DBLastMonthDataUsageDao extends AbstractDao<DBLastMonthDataUsage, String> {

    public static final String TABLENAME = "DBLastMonthDataUsage";

    /**
     * Properties of entity DBLastMonthDataUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only property is also the primary key, so the table can hold at most one row per
         * device id.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", true, "DEVICE_ID");
    };


    public DBLastMonthDataUsageDao(DaoConfig config) {
        super(config);
    }
    
    public DBLastMonthDataUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TEXT PRIMARY KEY NOT NULL means an entity with a null deviceId leaves parameter 1 NULL,
        // and its insert fails the constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"DBLastMonthDataUsage\" (" + //
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL);"); // 0: deviceId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBLastMonthDataUsage\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBLastMonthDataUsage entity) {
        // Clears bindings left by the previous use of this reused statement, so a null deviceId is
        // bound as NULL and not as a stale value.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the same column that readEntity reads, so for any row the key equals the entity's
        // deviceId.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBLastMonthDataUsage readEntity(Cursor cursor, int offset) {
        DBLastMonthDataUsage entity = new DBLastMonthDataUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0) // deviceId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBLastMonthDataUsage entity, int offset) {
        // Refills an existing instance; a NULL column sets deviceId to null.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBLastMonthDataUsage entity, long rowId) {
        // The key is the caller-set device id, not SQLite's rowid, so rowId is ignored.
        return entity.getDeviceId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBLastMonthDataUsage entity) {
        if(entity != null) {
            return entity.getDeviceId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
