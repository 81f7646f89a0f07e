/*
 * Maps DBLastTrip entities to a SQLite table keyed by a device id string, so the table holds at
 * most one row per device id. The row also stores a trip id, start and end timestamps as INTEGER,
 * and distance and score as REAL. bindValues writes these fields in column order, and readEntity
 * reads them back from a cursor offset, with null mapped to NULL in both directions. The key is
 * always set by the caller, so updateKeyAfterInsert returns it without using SQLite's row id.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBLastTrip;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBLastTrip".
 */
public class DBLastTripDao extends AbstractDao<DBLastTrip, String> {

    public static final String TABLENAME = "DBLastTrip";

    /**
     * Properties of entity DBLastTrip.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key, stored as TEXT NOT NULL. An entity with a null deviceId cannot be inserted,
         * because the NOT NULL constraint rejects the unbound parameter.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", true, "DEVICE_ID");
        public final static Property TripId = new Property(1, String.class, "tripId", false, "TRIP_ID");
        /**
         * Long values are stored in an INTEGER column without conversion, so they keep whatever
         * unit the caller uses.
         */
        public final static Property StartTimestamp = new Property(2, Long.class, "startTimestamp", false, "START_TIMESTAMP");
        public final static Property EndTimestamp = new Property(3, Long.class, "endTimestamp", false, "END_TIMESTAMP");
        /**
         * Double properties map to REAL columns, which bindValues writes with bindDouble and
         * readEntity reads with getDouble.
         */
        public final static Property TripDistance = new Property(4, Double.class, "tripDistance", false, "TRIP_DISTANCE");
        public final static Property TripScore = new Property(5, Double.class, "tripScore", false, "TRIP_SCORE");
    };


    public DBLastTripDao(DaoConfig config) {
        super(config);
    }
    
    public DBLastTripDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true gives CREATE TABLE IF NOT EXISTS, which leaves an existing table alone; false gives
        // a plain CREATE TABLE, which throws if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBLastTrip\" (" + //
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: deviceId
                "\"TRIP_ID\" TEXT ," + // 1: tripId
                "\"START_TIMESTAMP\" INTEGER ," + // 2: startTimestamp
                "\"END_TIMESTAMP\" INTEGER ," + // 3: endTimestamp
                "\"TRIP_DISTANCE\" REAL ," + // 4: tripDistance
                "\"TRIP_SCORE\" REAL);"); // 5: tripScore
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBLastTrip\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBLastTrip entity) {
        // The compiled statement is reused, and its bindings persist until cleared. Clearing here
        // makes each null field below be written as NULL instead of the previous trip's value.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        String tripId = entity.getTripId();
        if (tripId != null) {
            stmt.bindString(2, tripId);
        }
 
        Long startTimestamp = entity.getStartTimestamp();
        if (startTimestamp != null) {
            // Unboxes the Long. The null check above is what prevents an unboxing
            // NullPointerException when the timestamp is missing.
            stmt.bindLong(3, startTimestamp);
        }
 
        Long endTimestamp = entity.getEndTimestamp();
        if (endTimestamp != null) {
            stmt.bindLong(4, endTimestamp);
        }
 
        Double tripDistance = entity.getTripDistance();
        if (tripDistance != null) {
            // Bind index 5 matches the TRIP_DISTANCE column, which is ordinal 4 in Properties plus
            // one, because statement parameters start at 1.
            stmt.bindDouble(5, tripDistance);
        }
 
        Double tripScore = entity.getTripScore();
        if (tripScore != null) {
            stmt.bindDouble(6, tripScore);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column. With offset 0 the key is
        // column 0, and TRIP_SCORE is column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBLastTrip readEntity(Cursor cursor, int offset) {
        // isNull is checked before each getter, so a NULL column becomes null in the entity rather
        // than a number such as 0 or 0.0.
        DBLastTrip entity = new DBLastTrip( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tripId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // startTimestamp
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // endTimestamp
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // tripDistance
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5) // tripScore
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBLastTrip entity, int offset) {
        // Refills an existing instance; each of the six setters runs, so NULL columns clear the
        // matching fields.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTripId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStartTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setEndTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTripDistance(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setTripScore(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBLastTrip entity, long rowId) {
        // The key is the device id the caller supplied, not the rowid, so rowId is ignored and the
        // entity is not changed.
        return entity.getDeviceId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBLastTrip entity) {
        // Returns null for a null entity, as well as for an entity whose deviceId is still null.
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
