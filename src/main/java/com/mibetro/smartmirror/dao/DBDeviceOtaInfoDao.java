/*
 * Maps DBDeviceOtaInfo objects to rows of one SQLite table keyed by the text deviceId, on top of
 * greenDAO's AbstractDao. The static createTable and dropTable manage the schema. The base class
 * calls bindValues to fill its insert or update statement, and calls readKey and the two
 * readEntity methods to turn a cursor row back into a key or an entity. Property ordinal n, the
 * nth CREATE TABLE column, bind index n + 1 and cursor offset + n must all name the same field.
 * Every field is a nullable wrapper, and a null field is stored as SQL NULL.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBDeviceOtaInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBDeviceOtaInfo".
 */
public class DBDeviceOtaInfoDao extends AbstractDao<DBDeviceOtaInfo, String> {

    /**
     * The SQL strings below spell the table name out literally, so changing this constant alone
     * does not rename the table.
     */
    public static final String TABLENAME = "DBDeviceOtaInfo";

    /**
     * Properties of entity DBDeviceOtaInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key. For example, Version has ordinal 2, so it is the
         * third CREATE TABLE column, is bound at index 3 and is read at offset + 2.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", true, "DEVICE_ID");
        public final static Property NewVersion = new Property(1, Boolean.class, "newVersion", false, "NEW_VERSION");
        public final static Property Version = new Property(2, String.class, "version", false, "VERSION");
        public final static Property ReleaseTime = new Property(3, Long.class, "releaseTime", false, "RELEASE_TIME");
        public final static Property FileSize = new Property(4, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property FileUrl = new Property(5, String.class, "fileUrl", false, "FILE_URL");
        public final static Property FileMd5 = new Property(6, String.class, "fileMd5", false, "FILE_MD5");
        public final static Property Desc = new Property(7, String.class, "desc", false, "DESC");
        public final static Property QueryTime = new Property(8, Long.class, "queryTime", false, "QUERY_TIME");
    };


    public DBDeviceOtaInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DBDeviceOtaInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists; with
        // false, a second call fails because the table is there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBDeviceOtaInfo\" (" + //
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: deviceId
                "\"NEW_VERSION\" INTEGER ," + // 1: newVersion
                "\"VERSION\" TEXT ," + // 2: version
                "\"RELEASE_TIME\" INTEGER ," + // 3: releaseTime
                "\"FILE_SIZE\" INTEGER ," + // 4: fileSize
                "\"FILE_URL\" TEXT ," + // 5: fileUrl
                "\"FILE_MD5\" TEXT ," + // 6: fileMd5
                "\"DESC\" TEXT ," + // 7: desc
                "\"QUERY_TIME\" INTEGER);"); // 8: queryTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDeviceOtaInfo\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDeviceOtaInfo entity) {
        // The compiled statement is reused for many entities, so the old bindings are cleared
        // first. Without this, a field that is null now would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
 
        // The key has no fallback. If deviceId is null, index 1 stays NULL and the insert fails on
        // the NOT NULL primary key; a repeated deviceId also violates the primary key.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        Boolean newVersion = entity.getNewVersion();
        if (newVersion != null) {
            // Booleans are stored as 1 or 0 in an INTEGER column. readEntity treats any nonzero
            // value as true, so a stored 2 also reads back as true.
            stmt.bindLong(2, newVersion ? 1L: 0L);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(3, version);
        }
 
        Long releaseTime = entity.getReleaseTime();
        if (releaseTime != null) {
            stmt.bindLong(4, releaseTime);
        }
 
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(5, fileSize);
        }
 
        String fileUrl = entity.getFileUrl();
        if (fileUrl != null) {
            stmt.bindString(6, fileUrl);
        }
 
        String fileMd5 = entity.getFileMd5();
        if (fileMd5 != null) {
            stmt.bindString(7, fileMd5);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(8, desc);
        }
 
        Long queryTime = entity.getQueryTime();
        if (queryTime != null) {
            stmt.bindLong(9, queryTime);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // This entity's columns start at offset in the cursor row, so the key is the first of
        // them; a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBDeviceOtaInfo readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL before it is read, so an absent value becomes null
        // rather than a primitive default such as 0 or false.
        DBDeviceOtaInfo entity = new DBDeviceOtaInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // newVersion
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // version
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // releaseTime
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // fileSize
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileMd5
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // desc
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // queryTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDeviceOtaInfo entity, int offset) {
        // Uses the same column mapping as the constructor path above, and overwrites every field
        // of the given instance, with null where the column is NULL.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNewVersion(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReleaseTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFileSize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setFileUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileMd5(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDesc(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setQueryTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDeviceOtaInfo entity, long rowId) {
        // The key is the text deviceId, not the SQLite rowId. The rowId from the insert is
        // therefore ignored, and the key stays what the entity already held.
        return entity.getDeviceId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDeviceOtaInfo entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getDeviceId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true, in line with the setters that the three-argument readEntity uses to
        // overwrite an existing instance.
        return true;
    }
    
}
