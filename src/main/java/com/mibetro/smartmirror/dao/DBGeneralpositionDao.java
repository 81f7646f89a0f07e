/*
 * Maps DBGeneralposition entities to a SQLite table keyed by a Long in the "_id" INTEGER PRIMARY
 * KEY column, so SQLite can assign the key itself. bindValues, readKey and the readEntity
 * overloads convert between entity fields and statement or cursor columns by position, in the
 * order Properties sets. After an insert, updateKeyAfterInsert copies the id SQLite reports back
 * into the entity, and getKey later returns it. Latitude, longitude and POI are held as TEXT
 * strings, not numbers.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBGeneralposition;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBGeneralposition".
 */
public class DBGeneralpositionDao extends AbstractDao<DBGeneralposition, Long> {

    public static final String TABLENAME = "DBGeneralposition";

    /**
     * Properties of entity DBGeneralposition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * An INTEGER PRIMARY KEY column is an alias for SQLite's rowid. Unlike the TEXT keys in
         * the other tables, it may be null on insert, and SQLite then chooses the value.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as INTEGER and read back with getInt, so it stays within int range.
         */
        public final static Property PositionType = new Property(1, Integer.class, "positionType", false, "POSITION_TYPE");
        public final static Property CoordinatesLat = new Property(2, String.class, "coordinatesLat", false, "COORDINATES_LAT");
        public final static Property CoordinatesLng = new Property(3, String.class, "coordinatesLng", false, "COORDINATES_LNG");
        public final static Property CoordinatesPoi = new Property(4, String.class, "coordinatesPoi", false, "COORDINATES_POI");
        public final static Property Address = new Property(5, String.class, "address", false, "ADDRESS");
    };


    public DBGeneralpositionDao(DaoConfig config) {
        super(config);
    }
    
    public DBGeneralpositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Chooses between CREATE TABLE IF NOT EXISTS, which is a no-op on an existing table, and a
        // plain CREATE TABLE, which fails on one.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBGeneralposition\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"POSITION_TYPE\" INTEGER ," + // 1: positionType
                "\"COORDINATES_LAT\" TEXT ," + // 2: coordinatesLat
                "\"COORDINATES_LNG\" TEXT ," + // 3: coordinatesLng
                "\"COORDINATES_POI\" TEXT ," + // 4: coordinatesPoi
                "\"ADDRESS\" TEXT);"); // 5: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBGeneralposition\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBGeneralposition entity) {
        // The statement is reused between inserts, and its bindings persist until cleared.
        // Clearing makes each field that is skipped below a NULL, not the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, parameter 1 stays NULL and SQLite assigns the next rowid. For
            // example, in a table whose largest _id is 5, the new row normally gets 6.
            stmt.bindLong(1, id);
        }
 
        Integer positionType = entity.getPositionType();
        if (positionType != null) {
            stmt.bindLong(2, positionType);
        }
 
        String coordinatesLat = entity.getCoordinatesLat();
        if (coordinatesLat != null) {
            stmt.bindString(3, coordinatesLat);
        }
 
        String coordinatesLng = entity.getCoordinatesLng();
        if (coordinatesLng != null) {
            stmt.bindString(4, coordinatesLng);
        }
 
        String coordinatesPoi = entity.getCoordinatesPoi();
        if (coordinatesPoi != null) {
            stmt.bindString(5, coordinatesPoi);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(6, address);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0. A NULL becomes null rather than 0, so a missing
        // id stays distinguishable from a real id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBGeneralposition readEntity(Cursor cursor, int offset) {
        DBGeneralposition entity = new DBGeneralposition( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // positionType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // coordinatesLat
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // coordinatesLng
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coordinatesPoi
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBGeneralposition entity, int offset) {
        // Overwrites all six fields of an existing instance from the cursor, including setting
        // nulls, so no value from its earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPositionType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCoordinatesLat(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCoordinatesLng(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoordinatesPoi(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBGeneralposition entity, long rowId) {
        // rowId is the rowid SQLite reports for the new row, which for this table is the _id
        // itself. Storing it keeps the entity's key in step with the database; inserting with a
        // null id into an empty table, for example, sets id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBGeneralposition entity) {
        if(entity != null) {
            // Returns null both for a null entity and for an entity that has not been inserted yet
            // and still has a null id.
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
