/*
 * Maps DBDeviceSimTrafficUsage entities to a SQLite table of the same name, keyed by the IMSI
 * string, for greenDAO's AbstractDao. createTable and dropTable manage the schema. bindValues
 * writes an entity's fields into a compiled statement in column order. readKey and the two
 * readEntity overloads read those fields back from a cursor, starting at a given column offset.
 * The ordinals in Properties, the CREATE TABLE column list, the bind indexes and the cursor
 * offsets are all positional, so they must stay in the same order.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBDeviceSimTrafficUsage".
 */
public class DBDeviceSimTrafficUsageDao extends AbstractDao<DBDeviceSimTrafficUsage, String> {

    public static final String TABLENAME = "DBDeviceSimTrafficUsage";

    /**
     * Properties of entity DBDeviceSimTrafficUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Imsi is the primary key (fourth argument true), and its column is TEXT NOT NULL. An
         * entity whose IMSI is null leaves parameter 1 unbound, and the insert then fails the NOT
         * NULL constraint.
         */
        public final static Property Imsi = new Property(0, String.class, "imsi", true, "IMSI");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property Total = new Property(2, Long.class, "total", false, "TOTAL");
        public final static Property Used = new Property(3, Long.class, "used", false, "USED");
        /**
         * ORDER is an SQL keyword, and the double quotes around every column name in the SQL below
         * let it be used as a column name.
         */
        public final static Property Order = new Property(4, Integer.class, "order", false, "ORDER");
    };


    public DBDeviceSimTrafficUsageDao(DaoConfig config) {
        super(config);
    }
    
    public DBDeviceSimTrafficUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing if the
        // table is already there; with false, it throws on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBDeviceSimTrafficUsage\" (" + //
                "\"IMSI\" TEXT PRIMARY KEY NOT NULL ," + // 0: imsi
                "\"DEVICE_ID\" TEXT ," + // 1: deviceId
                "\"TOTAL\" INTEGER ," + // 2: total
                "\"USED\" INTEGER ," + // 3: used
                "\"ORDER\" INTEGER);"); // 4: order
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDeviceSimTrafficUsage\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDeviceSimTrafficUsage entity) {
        // Bindings on a compiled statement persist until cleared, and the statement is reused for
        // later entities. Without this call, a null field would keep the previous entity's value
        // instead of being stored as NULL.
        stmt.clearBindings();
 
        String imsi = entity.getImsi();
        if (imsi != null) {
            stmt.bindString(1, imsi);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }
 
        Long total = entity.getTotal();
        if (total != null) {
            stmt.bindLong(3, total);
        }
 
        Long used = entity.getUsed();
        if (used != null) {
            stmt.bindLong(4, used);
        }
 
        Integer order = entity.getOrder();
        if (order != null) {
            // The Integer is widened to long, because SQLiteStatement binds integers only as long.
            stmt.bindLong(5, order);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor. With offset 0, the key is
        // column 0 and TOTAL is column 2; with offset 6, they become columns 6 and 8.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBDeviceSimTrafficUsage readEntity(Cursor cursor, int offset) {
        DBDeviceSimTrafficUsage entity = new DBDeviceSimTrafficUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // imsi
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // total
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // used
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // order
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDeviceSimTrafficUsage entity, int offset) {
        // Refills an existing instance instead of allocating a new one. Every field is
        // overwritten, and a NULL column sets the field to null.
        entity.setImsi(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTotal(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUsed(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setOrder(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDeviceSimTrafficUsage entity, long rowId) {
        // The key is the IMSI the caller set, not SQLite's rowid, so rowId is ignored and the
        // entity is left unchanged.
        return entity.getImsi();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDeviceSimTrafficUsage entity) {
        if(entity != null) {
            return entity.getImsi();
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
