/*
 * Keeps one DBDeviceOtaInfo row per deviceId in the SQLite table "deviceOtaInfo" through greenDAO.
 * The nine columns are declared in the same order in Properties, in createTable, in bindValues (as
 * index = ordinal + 1) and in the cursor offsets of readKey and readEntity. The Boolean newVersion
 * is written as 1 or 0 and read back as nonzero or zero, and null fields round-trip as SQL NULL.
 */
package com.mibetro.dashcam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dashcam.model.DBDeviceOtaInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "deviceOtaInfo".
*/
public class DBDeviceOtaInfoDao extends AbstractDao<DBDeviceOtaInfo, String> {

    /**
     * createTable and dropTable spell this name out again, so all three must stay in step.
     */
    public static final String TABLENAME = "deviceOtaInfo";

    /**
     * Properties of entity DBDeviceOtaInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * DeviceId, at ordinal 0, is the only primary-key property. NewVersion is a Boolean backed
         * by an INTEGER column, and FileSize, ReleaseTime and QueryTime are Longs.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", true, "DEVICE_ID");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property NewVersion = new Property(2, Boolean.class, "newVersion", false, "NEW_VERSION");
        public final static Property FileUrl = new Property(3, String.class, "fileUrl", false, "FILE_URL");
        public final static Property FileMd5 = new Property(4, String.class, "fileMd5", false, "FILE_MD5");
        public final static Property FileSize = new Property(5, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property ReleaseTime = new Property(6, Long.class, "releaseTime", false, "RELEASE_TIME");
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
        // When ifNotExists is true, re-running this on an existing table does nothing; when it is
        // false, it throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DEVICE_ID is TEXT PRIMARY KEY NOT NULL, so each deviceId can have at most one row, and a
        // row cannot be written without one.
        db.execSQL("CREATE TABLE " + constraint + "\"deviceOtaInfo\" (" + //
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: deviceId
                "\"VERSION\" TEXT ," + // 1: version
                "\"NEW_VERSION\" INTEGER ," + // 2: newVersion
                "\"FILE_URL\" TEXT ," + // 3: fileUrl
                "\"FILE_MD5\" TEXT ," + // 4: fileMd5
                "\"FILE_SIZE\" INTEGER ," + // 5: fileSize
                "\"RELEASE_TIME\" INTEGER ," + // 6: releaseTime
                "\"DESC\" TEXT ," + // 7: desc
                "\"QUERY_TIME\" INTEGER);"); // 8: queryTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, a missing table makes this statement fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"deviceOtaInfo\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDeviceOtaInfo entity) {
        // Starts every parameter as NULL, so each field that the checks below skip is stored as
        // NULL instead of reusing a value bound for an earlier entity.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
 
        Boolean newVersion = entity.getNewVersion();
        if (newVersion != null) {
            // Stores true as 1 and false as 0 at index 3 (ordinal 2 plus one). Reading treats any
            // nonzero value as true.
            stmt.bindLong(3, newVersion ? 1l: 0l);
        }
 
        String fileUrl = entity.getFileUrl();
        if (fileUrl != null) {
            stmt.bindString(4, fileUrl);
        }
 
        String fileMd5 = entity.getFileMd5();
        if (fileMd5 != null) {
            stmt.bindString(5, fileMd5);
        }
 
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(6, fileSize);
        }
 
        Long releaseTime = entity.getReleaseTime();
        if (releaseTime != null) {
            stmt.bindLong(7, releaseTime);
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
        // Reads the key from the first column of this table's block in the cursor row. With offset
        // 0 that is cursor column 0, DEVICE_ID.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBDeviceOtaInfo readEntity(Cursor cursor, int offset) {
        // Reads nine columns, from offset to offset plus 8, into a new entity. A NULL column gives
        // a null field, and a newVersion value of 0 gives false while any other number gives true.
        DBDeviceOtaInfo entity = new DBDeviceOtaInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // newVersion
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fileUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileMd5
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // fileSize
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // releaseTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // desc
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // queryTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDeviceOtaInfo entity, int offset) {
        // Overwrites all nine fields of the given entity with the cursor's values, clearing any
        // field whose column is NULL.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNewVersion(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setFileUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileMd5(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileSize(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setReleaseTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setDesc(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setQueryTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDeviceOtaInfo entity, long rowId) {
        // Returns the deviceId already held by the entity, ignoring the rowId SQLite gave the new
        // row, because the key is text.
        return entity.getDeviceId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDeviceOtaInfo entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getDeviceId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Marks DBDeviceOtaInfo as changeable after creation, as the in-place readEntity above
        // requires.
        return true;
    }
    
}
