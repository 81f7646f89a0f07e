/*
 * Maps DBDevice objects to rows of the SQLite table "device" for greenDAO, keyed by the text
 * column DEVICE_ID. The column order is fixed in three places that must agree: the ordinals in
 * Properties, the column list in createTable, and the bind indices and cursor offsets used to
 * write and read rows. When saving, the library calls bindValues to fill a prepared statement and
 * getKey or updateKeyAfterInsert to learn the key. When loading, it calls readKey and one of the
 * readEntity forms on a cursor row. Null fields become SQL NULL and back again, and the Boolean
 * localData is stored as 0 or 1.
 */
package com.mibetro.dashcam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dashcam.model.DBDevice;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "device".
*/
public class DBDeviceDao extends AbstractDao<DBDevice, String> {

    /**
     * The CREATE and DROP statements below repeat this name as a literal, so renaming the table
     * means changing all three.
     */
    public static final String TABLENAME = "device";

    /**
     * Properties of entity DBDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. The ordinal is the column's position in createTable and in the cursor row,
         * and its bind index in bindValues is the ordinal plus one. Only DeviceId, at ordinal 2,
         * has the primary-key flag set.
         */
        public final static Property UserId = new Property(0, Long.class, "userId", false, "USER_ID");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", true, "DEVICE_ID");
        public final static Property NickName = new Property(3, String.class, "nickName", false, "NICK_NAME");
        public final static Property Ssid = new Property(4, String.class, "ssid", false, "SSID");
        public final static Property ConnectKey = new Property(5, String.class, "connectKey", false, "CONNECT_KEY");
        public final static Property Channel = new Property(6, Long.class, "channel", false, "CHANNEL");
        public final static Property Module = new Property(7, Integer.class, "module", false, "MODULE");
        public final static Property BindAblity = new Property(8, Integer.class, "bindAblity", false, "BIND_ABLITY");
        public final static Property BindAblityName = new Property(9, String.class, "bindAblityName", false, "BIND_ABLITY_NAME");
        public final static Property BindType = new Property(10, Integer.class, "bindType", false, "BIND_TYPE");
        public final static Property AccountCarId = new Property(11, Long.class, "accountCarId", false, "ACCOUNT_CAR_ID");
        public final static Property BindTime = new Property(12, Long.class, "bindTime", false, "BIND_TIME");
        public final static Property LocalData = new Property(13, Boolean.class, "localData", false, "LOCAL_DATA");
        public final static Property CreateTimeStamp = new Property(14, Long.class, "createTimeStamp", false, "CREATE_TIME_STAMP");
        public final static Property UpdateTimeStamp = new Property(15, Long.class, "updateTimeStamp", false, "UPDATE_TIME_STAMP");
    };


    public DBDeviceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session on to the library base class along with the config, unlike the
     * constructor above.
     */
    public DBDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the statement starts CREATE TABLE IF NOT EXISTS "device", so
        // running it against a database that already has the table does nothing. When it is false,
        // the statement fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Properties ordinal order. DEVICE_ID is TEXT PRIMARY KEY NOT NULL,
        // so a row can't be stored without a deviceId, and the Boolean localData is kept in an
        // INTEGER column.
        db.execSQL("CREATE TABLE " + constraint + "\"device\" (" + //
                "\"USER_ID\" INTEGER ," + // 0: userId
                "\"TYPE\" INTEGER ," + // 1: type
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 2: deviceId
                "\"NICK_NAME\" TEXT ," + // 3: nickName
                "\"SSID\" TEXT ," + // 4: ssid
                "\"CONNECT_KEY\" TEXT ," + // 5: connectKey
                "\"CHANNEL\" INTEGER ," + // 6: channel
                "\"MODULE\" INTEGER ," + // 7: module
                "\"BIND_ABLITY\" INTEGER ," + // 8: bindAblity
                "\"BIND_ABLITY_NAME\" TEXT ," + // 9: bindAblityName
                "\"BIND_TYPE\" INTEGER ," + // 10: bindType
                "\"ACCOUNT_CAR_ID\" INTEGER ," + // 11: accountCarId
                "\"BIND_TIME\" INTEGER ," + // 12: bindTime
                "\"LOCAL_DATA\" INTEGER ," + // 13: localData
                "\"CREATE_TIME_STAMP\" INTEGER ," + // 14: createTimeStamp
                "\"UPDATE_TIME_STAMP\" INTEGER);"); // 15: updateTimeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, dropping a table that does not exist raises an error; when it is
        // true, the statement is a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"device\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDevice entity) {
        // The statement may be reused for many entities. Clearing it first means any parameter
        // skipped by the null checks below reads as SQL NULL, rather than keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // The bind index is the Property ordinal plus one, because SQLite parameters count from 1.
        // For example, userId has ordinal 0 and binds to index 1, and updateTimeStamp has ordinal
        // 15 and binds to index 16.
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
 
        // If deviceId is null, parameter 3 stays NULL, and writing the row then fails the primary
        // key's NOT NULL constraint.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(4, nickName);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(5, ssid);
        }
 
        String connectKey = entity.getConnectKey();
        if (connectKey != null) {
            stmt.bindString(6, connectKey);
        }
 
        Long channel = entity.getChannel();
        if (channel != null) {
            stmt.bindLong(7, channel);
        }
 
        Integer module = entity.getModule();
        if (module != null) {
            stmt.bindLong(8, module);
        }
 
        Integer bindAblity = entity.getBindAblity();
        if (bindAblity != null) {
            stmt.bindLong(9, bindAblity);
        }
 
        String bindAblityName = entity.getBindAblityName();
        if (bindAblityName != null) {
            stmt.bindString(10, bindAblityName);
        }
 
        Integer bindType = entity.getBindType();
        if (bindType != null) {
            stmt.bindLong(11, bindType);
        }
 
        Long accountCarId = entity.getAccountCarId();
        if (accountCarId != null) {
            stmt.bindLong(12, accountCarId);
        }
 
        Long bindTime = entity.getBindTime();
        if (bindTime != null) {
            stmt.bindLong(13, bindTime);
        }
 
        Boolean localData = entity.getLocalData();
        if (localData != null) {
            // Writes true as 1 and false as 0. On reading, readEntity turns any nonzero value back
            // into true.
            stmt.bindLong(14, localData ? 1l: 0l);
        }
 
        Long createTimeStamp = entity.getCreateTimeStamp();
        if (createTimeStamp != null) {
            stmt.bindLong(15, createTimeStamp);
        }
 
        Long updateTimeStamp = entity.getUpdateTimeStamp();
        if (updateTimeStamp != null) {
            stmt.bindLong(16, updateTimeStamp);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset is the index of this table's first column in the cursor row, and the key sits two
        // columns later. With offset 0 this reads cursor column 2, which is DEVICE_ID. A NULL
        // there gives a null key.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }    

    /** @inheritdoc */
    @Override
    public DBDevice readEntity(Cursor cursor, int offset) {
        // Builds a new entity from sixteen consecutive cursor columns, starting at offset, in
        // Properties order. A NULL column gives a null field. Otherwise the getter matches the
        // Java type, so a localData value of 0 gives false, and 1 or any other nonzero value gives
        // true.
        DBDevice entity = new DBDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ssid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // connectKey
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // channel
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // module
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // bindAblity
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // bindAblityName
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // bindType
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // accountCarId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // bindTime
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // localData
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // createTimeStamp
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15) // updateTimeStamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDevice entity, int offset) {
        // Uses the same column mapping as the constructor form but overwrites every field of an
        // existing entity in place, setting a field back to null wherever its column is NULL.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSsid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setConnectKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChannel(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setModule(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setBindAblity(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setBindAblityName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBindType(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setAccountCarId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setBindTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setLocalData(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setCreateTimeStamp(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setUpdateTimeStamp(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDevice entity, long rowId) {
        // The key is the entity's own deviceId, so the rowId that SQLite assigned to the inserted
        // row is ignored.
        return entity.getDeviceId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDevice entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getDeviceId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the library that DBDevice objects can be changed after creation, as the in-place
        // readEntity above does through setters.
        return true;
    }
    
}
