/*
 * Maps DBSearchPoi entities to a SQLite table keyed by a Long "_id" that SQLite assigns on insert
 * when the entity has none. Each row stores a name, an address, latitude and longitude as REAL
 * numbers, and a time as INTEGER. bindValues writes these fields into a reused statement by
 * position, and readKey and readEntity read them back from a cursor at a column offset. After an
 * insert, updateKeyAfterInsert copies the new row id into the entity.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBSearchPoi;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBSearchPoi".
 */
public class DBSearchPoiDao extends AbstractDao<DBSearchPoi, Long> {

    public static final String TABLENAME = "DBSearchPoi";

    /**
     * Properties of entity DBSearchPoi.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * "_id" INTEGER PRIMARY KEY aliases SQLite's rowid, so a null id on insert is replaced by
         * a value SQLite picks.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Address = new Property(2, String.class, "address", false, "ADDRESS");
        /**
         * Unlike the TEXT coordinates in DBGeneralposition, latitude and longitude here are REAL,
         * bound with bindDouble and read with getDouble.
         */
        public final static Property Latitude = new Property(3, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(4, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Time = new Property(5, Long.class, "time", false, "TIME");
    };


    public DBSearchPoiDao(DaoConfig config) {
        super(config);
    }
    
    public DBSearchPoiDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Builds either CREATE TABLE IF NOT EXISTS, which is a no-op on an existing table, or a
        // plain CREATE TABLE, which throws on one.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBSearchPoi\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"ADDRESS\" TEXT ," + // 2: address
                "\"LATITUDE\" REAL ," + // 3: latitude
                "\"LONGITUDE\" REAL ," + // 4: longitude
                "\"TIME\" INTEGER);"); // 5: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSearchPoi\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBSearchPoi entity) {
        // Bindings survive between uses of the compiled statement. Clearing them makes each null
        // field below be stored as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, parameter 1 stays NULL and SQLite assigns the next rowid; after a
            // row with _id 3, for example, it normally assigns 4.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(4, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(5, longitude);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            // Bind index 6 corresponds to TIME, which is ordinal 5 in Properties plus one, because
            // statement parameters are 1-based.
            stmt.bindLong(6, time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's range in the cursor. A NULL is
        // returned as null, never as 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBSearchPoi readEntity(Cursor cursor, int offset) {
        // With offset 0, the columns are read as _id 0, NAME 1, ADDRESS 2, LATITUDE 3, LONGITUDE 4
        // and TIME 5, the same order createTable declares.
        DBSearchPoi entity = new DBSearchPoi( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // latitude
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // longitude
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBSearchPoi entity, int offset) {
        // Refills an existing instance in place, and every field is overwritten, including with
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLatitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLongitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBSearchPoi entity, long rowId) {
        // rowId is the rowid of the inserted row, which for this table is the _id itself. Writing
        // it into the entity makes getKey return the stored key from now on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBSearchPoi entity) {
        // Returns null for a null entity, and also for one not yet inserted whose id is still
        // null.
        if(entity != null) {
            return entity.getId();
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
