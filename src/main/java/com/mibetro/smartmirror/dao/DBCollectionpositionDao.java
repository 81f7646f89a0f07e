/*
 * Maps DBCollectionposition objects to rows of a six-column SQLite table for greenDAO. Properties
 * gives each column an ordinal, and bindValues writes an entity into a statement slot at the
 * ordinal plus one. readKey and the readEntity methods read a row at a cursor offset plus the
 * ordinal. RECORD_ID is the long key and takes the row id SQLite reports after an insert.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBCollectionposition;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBCollectionposition".
 */
public class DBCollectionpositionDao extends AbstractDao<DBCollectionposition, Long> {

    public static final String TABLENAME = "DBCollectionposition";

    /**
     * Properties of entity DBCollectionposition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks this property as the primary key, and its ordinal 0 is the cursor
         * offset that readKey uses.
         */
        public final static Property RecordId = new Property(0, Long.class, "recordId", true, "RECORD_ID");
        public final static Property AddressName = new Property(1, String.class, "addressName", false, "ADDRESS_NAME");
        public final static Property CoordinatesLat = new Property(2, String.class, "coordinatesLat", false, "COORDINATES_LAT");
        public final static Property CoordinatesLng = new Property(3, String.class, "coordinatesLng", false, "COORDINATES_LNG");
        public final static Property CoordinatesPoi = new Property(4, String.class, "coordinatesPoi", false, "COORDINATES_POI");
        public final static Property Address = new Property(5, String.class, "address", false, "ADDRESS");
    };


    public DBCollectionpositionDao(DaoConfig config) {
        super(config);
    }
    
    public DBCollectionpositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBCollectionposition\" (" + //
                "\"RECORD_ID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: recordId
                "\"ADDRESS_NAME\" TEXT ," + // 1: addressName
                "\"COORDINATES_LAT\" TEXT ," + // 2: coordinatesLat
                "\"COORDINATES_LNG\" TEXT ," + // 3: coordinatesLng
                "\"COORDINATES_POI\" TEXT ," + // 4: coordinatesPoi
                "\"ADDRESS\" TEXT);"); // 5: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBCollectionposition\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBCollectionposition entity) {
        // The statement is reused between entities, so earlier values are cleared first; a null
        // field is then left unbound and is written as SQL NULL.
        stmt.clearBindings();
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            // RECORD_ID is declared INTEGER PRIMARY KEY, which SQLite uses as the row id, so the
            // value bound here is the row id itself.
            stmt.bindLong(1, recordId);
        }
 
        String addressName = entity.getAddressName();
        if (addressName != null) {
            stmt.bindString(2, addressName);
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
        // offset is where this table's columns start in the cursor: 0 for a plain query, and with
        // offset 3 the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBCollectionposition readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order, and each NULL column gives a null field.
        DBCollectionposition entity = new DBCollectionposition( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // recordId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // addressName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // coordinatesLat
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // coordinatesLng
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coordinatesPoi
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBCollectionposition entity, int offset) {
        // Fills an existing object from the row instead of creating one, using the same offsets as
        // the constructor form.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddressName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCoordinatesLat(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCoordinatesLng(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoordinatesPoi(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBCollectionposition entity, long rowId) {
        // The row id SQLite assigned is copied into the entity so that it carries its key after
        // insert; for example, rowId 7 sets recordId 7 and returns 7.
        entity.setRecordId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBCollectionposition entity) {
        if(entity != null) {
            // A null entity yields a null key instead of an exception.
            return entity.getRecordId();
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
