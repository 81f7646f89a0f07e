/*
 * Maps DBDevicePatchSimTrafficUsage objects to a 23-column SQLite table keyed by the text imsi, on
 * top of greenDAO's AbstractDao. The base class drives it: bindValues fills its write statements,
 * and readKey and the two readEntity methods rebuild a key or an entity from a cursor row.
 * deviceId is an ordinary column with no UNIQUE constraint, so many rows may hold the same
 * deviceId. Integer fields are written with bindLong and read with getInt, Long fields are read
 * with getLong, and the one Boolean is stored as 1 or 0. A null field of any type is stored as SQL
 * NULL.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBDevicePatchSimTrafficUsage".
 */
public class DBDevicePatchSimTrafficUsageDao extends AbstractDao<DBDevicePatchSimTrafficUsage, String> {

    /**
     * The CREATE and DROP statements repeat this name as literals, so renaming the table means
     * changing those strings as well.
     */
    public static final String TABLENAME = "DBDevicePatchSimTrafficUsage";

    /**
     * Properties of entity DBDevicePatchSimTrafficUsage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Imsi carries the primary-key flag. Its ordinal 0 means it is bound at index 1 and
         * read at offset + 0.
         */
        public final static Property Imsi = new Property(0, String.class, "imsi", true, "IMSI");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property Msisdn = new Property(2, String.class, "msisdn", false, "MSISDN");
        public final static Property Iccid = new Property(3, String.class, "iccid", false, "ICCID");
        /**
         * Integer-typed properties map to INTEGER columns. For example, simType 3 is bound through
         * bindLong as 3L at index 5 and read back with getInt at offset + 4.
         */
        public final static Property SimType = new Property(4, Integer.class, "simType", false, "SIM_TYPE");
        public final static Property Status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property AuthStatus = new Property(6, Integer.class, "authStatus", false, "AUTH_STATUS");
        public final static Property AuthRemark = new Property(7, String.class, "authRemark", false, "AUTH_REMARK");
        public final static Property IdentityCode = new Property(8, String.class, "identityCode", false, "IDENTITY_CODE");
        public final static Property CustName = new Property(9, String.class, "custName", false, "CUST_NAME");
        /**
         * Declared Boolean, so this column holds 1 or 0 rather than a time value.
         */
        public final static Property DateActivated = new Property(10, Boolean.class, "dateActivated", false, "DATE_ACTIVATED");
        public final static Property BasePackageStatus = new Property(11, Integer.class, "basePackageStatus", false, "BASE_PACKAGE_STATUS");
        public final static Property BasePackageStart = new Property(12, Long.class, "basePackageStart", false, "BASE_PACKAGE_START");
        public final static Property BasePackageEnd = new Property(13, Long.class, "basePackageEnd", false, "BASE_PACKAGE_END");
        public final static Property WifiPackageStatus = new Property(14, Integer.class, "wifiPackageStatus", false, "WIFI_PACKAGE_STATUS");
        public final static Property WifiPackageStart = new Property(15, Long.class, "wifiPackageStart", false, "WIFI_PACKAGE_START");
        public final static Property WifiPackageEnd = new Property(16, Long.class, "wifiPackageEnd", false, "WIFI_PACKAGE_END");
        public final static Property WifiPackageTotal = new Property(17, Long.class, "wifiPackageTotal", false, "WIFI_PACKAGE_TOTAL");
        public final static Property WifiPackageUsed = new Property(18, Long.class, "wifiPackageUsed", false, "WIFI_PACKAGE_USED");
        public final static Property WifiPackageUpdateTime = new Property(19, Long.class, "wifiPackageUpdateTime", false, "WIFI_PACKAGE_UPDATE_TIME");
        public final static Property CreateTimeStamp = new Property(20, Long.class, "createTimeStamp", false, "CREATE_TIME_STAMP");
        public final static Property UpdateTimeStamp = new Property(21, Long.class, "updateTimeStamp", false, "UPDATE_TIME_STAMP");
        /**
         * Order is the last ordinal. A new property would take ordinal 23, a new column at the end
         * of CREATE TABLE, bind index 24, offset + 23 in both readEntity methods, and the matching
         * position among the entity constructor's arguments.
         */
        public final static Property Order = new Property(22, Integer.class, "order", false, "ORDER");
    };


    /**
     * Builds the DAO without a session, for use outside a DaoSession.
     */
    public DBDevicePatchSimTrafficUsageDao(DaoConfig config) {
        super(config);
    }
    
    public DBDevicePatchSimTrafficUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone; with false, creating it twice
        // fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every identifier is double-quoted, which lets the SQL keyword ORDER serve as a column
        // name.
        db.execSQL("CREATE TABLE " + constraint + "\"DBDevicePatchSimTrafficUsage\" (" + //
                "\"IMSI\" TEXT PRIMARY KEY NOT NULL ," + // 0: imsi
                "\"DEVICE_ID\" TEXT ," + // 1: deviceId
                "\"MSISDN\" TEXT ," + // 2: msisdn
                "\"ICCID\" TEXT ," + // 3: iccid
                "\"SIM_TYPE\" INTEGER ," + // 4: simType
                "\"STATUS\" INTEGER ," + // 5: status
                "\"AUTH_STATUS\" INTEGER ," + // 6: authStatus
                "\"AUTH_REMARK\" TEXT ," + // 7: authRemark
                "\"IDENTITY_CODE\" TEXT ," + // 8: identityCode
                "\"CUST_NAME\" TEXT ," + // 9: custName
                "\"DATE_ACTIVATED\" INTEGER ," + // 10: dateActivated
                "\"BASE_PACKAGE_STATUS\" INTEGER ," + // 11: basePackageStatus
                "\"BASE_PACKAGE_START\" INTEGER ," + // 12: basePackageStart
                "\"BASE_PACKAGE_END\" INTEGER ," + // 13: basePackageEnd
                "\"WIFI_PACKAGE_STATUS\" INTEGER ," + // 14: wifiPackageStatus
                "\"WIFI_PACKAGE_START\" INTEGER ," + // 15: wifiPackageStart
                "\"WIFI_PACKAGE_END\" INTEGER ," + // 16: wifiPackageEnd
                "\"WIFI_PACKAGE_TOTAL\" INTEGER ," + // 17: wifiPackageTotal
                "\"WIFI_PACKAGE_USED\" INTEGER ," + // 18: wifiPackageUsed
                "\"WIFI_PACKAGE_UPDATE_TIME\" INTEGER ," + // 19: wifiPackageUpdateTime
                "\"CREATE_TIME_STAMP\" INTEGER ," + // 20: createTimeStamp
                "\"UPDATE_TIME_STAMP\" INTEGER ," + // 21: updateTimeStamp
                "\"ORDER\" INTEGER);"); // 22: order
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDevicePatchSimTrafficUsage\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDevicePatchSimTrafficUsage entity) {
        // The base class reuses this compiled statement across entities. Clearing first makes
        // every field skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // If imsi is null, index 1 stays NULL and the insert fails on the NOT NULL primary key; a
        // repeated imsi violates the primary key.
        String imsi = entity.getImsi();
        if (imsi != null) {
            stmt.bindString(1, imsi);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }
 
        String msisdn = entity.getMsisdn();
        if (msisdn != null) {
            stmt.bindString(3, msisdn);
        }
 
        String iccid = entity.getIccid();
        if (iccid != null) {
            stmt.bindString(4, iccid);
        }
 
        Integer simType = entity.getSimType();
        if (simType != null) {
            // The Integer is widened to long for bindLong, so any int value fits the INTEGER
            // column unchanged.
            stmt.bindLong(5, simType);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }
 
        Integer authStatus = entity.getAuthStatus();
        if (authStatus != null) {
            stmt.bindLong(7, authStatus);
        }
 
        String authRemark = entity.getAuthRemark();
        if (authRemark != null) {
            stmt.bindString(8, authRemark);
        }
 
        String identityCode = entity.getIdentityCode();
        if (identityCode != null) {
            stmt.bindString(9, identityCode);
        }
 
        String custName = entity.getCustName();
        if (custName != null) {
            stmt.bindString(10, custName);
        }
 
        Boolean dateActivated = entity.getDateActivated();
        if (dateActivated != null) {
            // true becomes 1 and false becomes 0; readEntity maps any nonzero value back to true.
            stmt.bindLong(11, dateActivated ? 1L: 0L);
        }
 
        Integer basePackageStatus = entity.getBasePackageStatus();
        if (basePackageStatus != null) {
            stmt.bindLong(12, basePackageStatus);
        }
 
        Long basePackageStart = entity.getBasePackageStart();
        if (basePackageStart != null) {
            stmt.bindLong(13, basePackageStart);
        }
 
        Long basePackageEnd = entity.getBasePackageEnd();
        if (basePackageEnd != null) {
            stmt.bindLong(14, basePackageEnd);
        }
 
        Integer wifiPackageStatus = entity.getWifiPackageStatus();
        if (wifiPackageStatus != null) {
            stmt.bindLong(15, wifiPackageStatus);
        }
 
        Long wifiPackageStart = entity.getWifiPackageStart();
        if (wifiPackageStart != null) {
            stmt.bindLong(16, wifiPackageStart);
        }
 
        Long wifiPackageEnd = entity.getWifiPackageEnd();
        if (wifiPackageEnd != null) {
            stmt.bindLong(17, wifiPackageEnd);
        }
 
        Long wifiPackageTotal = entity.getWifiPackageTotal();
        if (wifiPackageTotal != null) {
            stmt.bindLong(18, wifiPackageTotal);
        }
 
        Long wifiPackageUsed = entity.getWifiPackageUsed();
        if (wifiPackageUsed != null) {
            stmt.bindLong(19, wifiPackageUsed);
        }
 
        Long wifiPackageUpdateTime = entity.getWifiPackageUpdateTime();
        if (wifiPackageUpdateTime != null) {
            stmt.bindLong(20, wifiPackageUpdateTime);
        }
 
        Long createTimeStamp = entity.getCreateTimeStamp();
        if (createTimeStamp != null) {
            stmt.bindLong(21, createTimeStamp);
        }
 
        Long updateTimeStamp = entity.getUpdateTimeStamp();
        if (updateTimeStamp != null) {
            stmt.bindLong(22, updateTimeStamp);
        }
 
        Integer order = entity.getOrder();
        if (order != null) {
            // The last bind index is 23, one more than the ordinal 22 of Order, because statement
            // parameters count from 1 and property ordinals from 0.
            stmt.bindLong(23, order);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, which start at offset in the cursor row;
        // a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBDevicePatchSimTrafficUsage readEntity(Cursor cursor, int offset) {
        // The arguments are positional. Their order must match the entity constructor's parameter
        // order, so reordering columns means changing both together.
        DBDevicePatchSimTrafficUsage entity = new DBDevicePatchSimTrafficUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // imsi
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msisdn
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // iccid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // simType
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // authStatus
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // authRemark
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // identityCode
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // custName
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // dateActivated
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // basePackageStatus
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // basePackageStart
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // basePackageEnd
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // wifiPackageStatus
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // wifiPackageStart
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // wifiPackageEnd
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // wifiPackageTotal
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // wifiPackageUsed
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // wifiPackageUpdateTime
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // createTimeStamp
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // updateTimeStamp
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22) // order
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDevicePatchSimTrafficUsage entity, int offset) {
        // Refills an existing instance column by column, overwriting every field, including with
        // null where the column is NULL, so no field keeps its old value.
        entity.setImsi(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsisdn(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIccid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSimType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setAuthStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setAuthRemark(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIdentityCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCustName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDateActivated(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setBasePackageStatus(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setBasePackageStart(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setBasePackageEnd(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setWifiPackageStatus(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setWifiPackageStart(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setWifiPackageEnd(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setWifiPackageTotal(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setWifiPackageUsed(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setWifiPackageUpdateTime(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setCreateTimeStamp(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setUpdateTimeStamp(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        // Reads the last column at offset + 22, the same position the constructor path uses for
        // order.
        entity.setOrder(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDevicePatchSimTrafficUsage entity, long rowId) {
        // The key is imsi, so the rowId SQLite returns from the insert is ignored and the key
        // stays what the entity already held.
        return entity.getImsi();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDevicePatchSimTrafficUsage entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getImsi();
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
