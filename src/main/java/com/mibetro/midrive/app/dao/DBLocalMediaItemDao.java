/*
 * Stores DBLocalMediaItem entities through greenDAO's AbstractDao in a table named LocalGallery,
 * whose name differs from the entity's, keyed by the String in NAME. bindValues writes eleven
 * fields into a statement at indexes 1 to 11, and readKey and readEntity read them from a cursor
 * at offset + 0 to offset + 10. The Properties ordinals and the CREATE TABLE order must match
 * these positions. The name is never assigned by SQLite, so it must be set before insert, and
 * updateKeyAfterInsert just reports it.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBLocalMediaItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LocalGallery".
 */
public class DBLocalMediaItemDao extends AbstractDao<DBLocalMediaItem, String> {

    /**
     * The table name differs from the entity class name, so queries must use LocalGallery.
     */
    public static final String TABLENAME = "LocalGallery";

    /**
     * Properties of entity DBLocalMediaItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Name is the primary key and a String, so keys compare as text. Hevc is a Boolean held in
         * an INTEGER column, and From's column name is an SQL keyword.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property Type = new Property(2, Short.class, "type", false, "TYPE");
        public final static Property Size = new Property(3, Long.class, "size", false, "SIZE");
        public final static Property CreateTimeStamp = new Property(4, Long.class, "createTimeStamp", false, "CREATE_TIME_STAMP");
        public final static Property Channel = new Property(5, Long.class, "channel", false, "CHANNEL");
        public final static Property DeviceModule = new Property(6, Integer.class, "deviceModule", false, "DEVICE_MODULE");
        public final static Property DeviceType = new Property(7, Integer.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property Hevc = new Property(8, Boolean.class, "hevc", false, "HEVC");
        public final static Property DeviceId = new Property(9, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property From = new Property(10, Integer.class, "from", false, "FROM");
    };


    public DBLocalMediaItemDao(DaoConfig config) {
        super(config);
    }
    
    public DBLocalMediaItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME is TEXT PRIMARY KEY NOT NULL, so an entity with a null name fails on insert instead
        // of getting a generated key. Every identifier is double-quoted, which is what lets the
        // keyword FROM serve as a column name.
        db.execSQL("CREATE TABLE " + constraint + "\"LocalGallery\" (" + //
                "\"NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: name
                "\"PATH\" TEXT ," + // 1: path
                "\"TYPE\" INTEGER ," + // 2: type
                "\"SIZE\" INTEGER ," + // 3: size
                "\"CREATE_TIME_STAMP\" INTEGER ," + // 4: createTimeStamp
                "\"CHANNEL\" INTEGER ," + // 5: channel
                "\"DEVICE_MODULE\" INTEGER ," + // 6: deviceModule
                "\"DEVICE_TYPE\" INTEGER ," + // 7: deviceType
                "\"HEVC\" INTEGER ," + // 8: hevc
                "\"DEVICE_ID\" TEXT ," + // 9: deviceId
                "\"FROM\" INTEGER );"); // 10: from
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing LocalGallery table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LocalGallery\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBLocalMediaItem entity) {
        // Null fields are left unbound below, so clearing is what makes them NULL rather than
        // values from the entity bound before.
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            // If name is null, NAME stays NULL and the NOT NULL constraint rejects the row.
            stmt.bindString(1, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        Short type = entity.getType();
        if (type != null) {
            // The Short type is widened to long for binding.
            stmt.bindLong(3, type);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        Long createTimeStamp = entity.getCreateTimeStamp();
        if (createTimeStamp != null) {
            stmt.bindLong(5, createTimeStamp);
        }
 
        Long channel = entity.getChannel();
        if (channel != null) {
            stmt.bindLong(6, channel);
        }
 
        Integer deviceModule = entity.getDeviceModule();
        if (deviceModule != null) {
            stmt.bindLong(7, deviceModule);
        }
 
        Integer deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindLong(8, deviceType);
        }
 
        Boolean hevc = entity.getHevc();
        if (hevc != null) {
            // SQLite has no boolean type, so true is stored as 1 and false as 0; a null hevc is
            // left NULL.
            stmt.bindLong(9, hevc ? 1L: 0L);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(10, deviceId);
        }
 
        Integer from = entity.getFrom();
        if (from != null) {
            // from is ordinal 10, the last column, and so parameter 11.
            stmt.bindLong(11, from);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is text, so it is read with getString at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBLocalMediaItem readEntity(Cursor cursor, int offset) {
        // Each column offset + n feeds the nth constructor argument behind an isNull guard. HEVC
        // turns back into a Boolean by testing the stored short against 0: 1 reads as true, 0 as
        // false, and any other non-zero value also as true.
        DBLocalMediaItem entity = new DBLocalMediaItem( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // createTimeStamp
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // channel
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deviceModule
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deviceType
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // hevc
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceId
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // from
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBLocalMediaItem entity, int offset) {
        // Sets all eleven fields, null for NULL columns, so no value from an earlier row survives
        // in a reused entity.
        entity.setName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCreateTimeStamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setChannel(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setDeviceModule(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeviceType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // Same conversion as in the constructor path: NULL stays null, otherwise any non-zero
        // value is true.
        entity.setHevc(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setDeviceId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFrom(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBLocalMediaItem entity, long rowId) {
        // rowId is ignored because the key is the name the entity already carries, not the rowid;
        // the returned value is that name.
        return entity.getName();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBLocalMediaItem entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true permits update calls for LocalGallery rows.
        return true;
    }
    
}
