/*
 * Maps DBDeviceDetail objects to a thirty-column SQLite table for greenDAO. Properties assigns
 * each column an ordinal from 0 to 29, and bindValues writes the entity into statement slots at
 * the ordinal plus one. readKey and both forms of readEntity read a row at the cursor offset plus
 * the ordinal. The key is the text column DEVICE_ID at ordinal 8, not the first column, so the
 * entity's own deviceID identifies its row and insert leaves that field as the caller set it.
 */
package com.mibetro.smartmirror.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.smartmirror.model.DBDeviceDetail;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBDeviceDetail".
 */
public class DBDeviceDetailDao extends AbstractDao<DBDeviceDetail, String> {

    /**
     * Matches the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "DBDeviceDetail";

    /**
     * Properties of entity DBDeviceDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal here equals the column position in createTable, the cursor offset and the
         * bind slot minus one, so inserting a property shifts every later one. Id, despite its
         * name, has the key flag false and is a plain nullable INTEGER column.
         */
        public final static Property Id = new Property(0, Long.class, "id", false, "ID");
        public final static Property Channel = new Property(1, Long.class, "channel", false, "CHANNEL");
        public final static Property Module = new Property(2, Integer.class, "module", false, "MODULE");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property UserID = new Property(4, Long.class, "userID", false, "USER_ID");
        public final static Property UserName = new Property(5, String.class, "userName", false, "USER_NAME");
        public final static Property SecurityCode = new Property(6, String.class, "securityCode", false, "SECURITY_CODE");
        public final static Property WirelessCardId = new Property(7, String.class, "wirelessCardId", false, "WIRELESS_CARD_ID");
        /**
         * DeviceID is the only property with the key flag true, and its ordinal 8 is why readKey
         * reads offset + 8 and bindValues uses slot 9.
         */
        public final static Property DeviceID = new Property(8, String.class, "deviceID", true, "DEVICE_ID");
        public final static Property DeviceNickName = new Property(9, String.class, "deviceNickName", false, "DEVICE_NICK_NAME");
        /**
         * Short properties are stored in INTEGER columns, bound with bindLong and read back with
         * getShort.
         */
        public final static Property DeviceSex = new Property(10, Short.class, "deviceSex", false, "DEVICE_SEX");
        public final static Property RomTotal = new Property(11, Long.class, "romTotal", false, "ROM_TOTAL");
        public final static Property RomUsed = new Property(12, Long.class, "romUsed", false, "ROM_USED");
        public final static Property CardTotal = new Property(13, Long.class, "cardTotal", false, "CARD_TOTAL");
        public final static Property CardUsed = new Property(14, Long.class, "cardUsed", false, "CARD_USED");
        public final static Property DeviceSOC = new Property(15, Long.class, "deviceSOC", false, "DEVICE_SOC");
        /**
         * IsBetaDevice is a Short as well, not a Boolean, so the column holds whatever number the
         * entity carries.
         */
        public final static Property IsBetaDevice = new Property(16, Short.class, "isBetaDevice", false, "IS_BETA_DEVICE");
        public final static Property SoftwareVersionNumber = new Property(17, String.class, "softwareVersionNumber", false, "SOFTWARE_VERSION_NUMBER");
        public final static Property SoftwareSubVersion = new Property(18, String.class, "softwareSubVersion", false, "SOFTWARE_SUB_VERSION");
        public final static Property DeviceAgreement = new Property(19, Long.class, "deviceAgreement", false, "DEVICE_AGREEMENT");
        public final static Property GaodeAgreement = new Property(20, Long.class, "gaodeAgreement", false, "GAODE_AGREEMENT");
        public final static Property Mile = new Property(21, Long.class, "mile", false, "MILE");
        public final static Property SimStatus = new Property(22, Integer.class, "simStatus", false, "SIM_STATUS");
        public final static Property BindAblity = new Property(23, Integer.class, "bindAblity", false, "BIND_ABLITY");
        public final static Property BindAblityName = new Property(24, String.class, "bindAblityName", false, "BIND_ABLITY_NAME");
        public final static Property BindType = new Property(25, Integer.class, "bindType", false, "BIND_TYPE");
        public final static Property AccountCarId = new Property(26, Long.class, "accountCarId", false, "ACCOUNT_CAR_ID");
        public final static Property BindTime = new Property(27, Long.class, "bindTime", false, "BIND_TIME");
        public final static Property CreateTimeStamp = new Property(28, Long.class, "createTimeStamp", false, "CREATE_TIME_STAMP");
        public final static Property UpdateTimeStamp = new Property(29, Long.class, "updateTimeStamp", false, "UPDATE_TIME_STAMP");
    };


    public DBDeviceDetailDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form also passes the given session on to AbstractDao.
     */
    public DBDeviceDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of failing the
        // statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DEVICE_ID is declared TEXT PRIMARY KEY NOT NULL, so every row needs a device id and no
        // two rows can share one. Because the key is not an INTEGER, SQLite does not make it the
        // row id.
        db.execSQL("CREATE TABLE " + constraint + "\"DBDeviceDetail\" (" + //
                "\"ID\" INTEGER ," + // 0: id
                "\"CHANNEL\" INTEGER ," + // 1: channel
                "\"MODULE\" INTEGER ," + // 2: module
                "\"TYPE\" INTEGER ," + // 3: type
                "\"USER_ID\" INTEGER ," + // 4: userID
                "\"USER_NAME\" TEXT ," + // 5: userName
                "\"SECURITY_CODE\" TEXT ," + // 6: securityCode
                "\"WIRELESS_CARD_ID\" TEXT ," + // 7: wirelessCardId
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 8: deviceID
                "\"DEVICE_NICK_NAME\" TEXT ," + // 9: deviceNickName
                "\"DEVICE_SEX\" INTEGER ," + // 10: deviceSex
                "\"ROM_TOTAL\" INTEGER ," + // 11: romTotal
                "\"ROM_USED\" INTEGER ," + // 12: romUsed
                "\"CARD_TOTAL\" INTEGER ," + // 13: cardTotal
                "\"CARD_USED\" INTEGER ," + // 14: cardUsed
                "\"DEVICE_SOC\" INTEGER ," + // 15: deviceSOC
                "\"IS_BETA_DEVICE\" INTEGER ," + // 16: isBetaDevice
                "\"SOFTWARE_VERSION_NUMBER\" TEXT ," + // 17: softwareVersionNumber
                "\"SOFTWARE_SUB_VERSION\" TEXT ," + // 18: softwareSubVersion
                "\"DEVICE_AGREEMENT\" INTEGER ," + // 19: deviceAgreement
                "\"GAODE_AGREEMENT\" INTEGER ," + // 20: gaodeAgreement
                "\"MILE\" INTEGER ," + // 21: mile
                "\"SIM_STATUS\" INTEGER ," + // 22: simStatus
                "\"BIND_ABLITY\" INTEGER ," + // 23: bindAblity
                "\"BIND_ABLITY_NAME\" TEXT ," + // 24: bindAblityName
                "\"BIND_TYPE\" INTEGER ," + // 25: bindType
                "\"ACCOUNT_CAR_ID\" INTEGER ," + // 26: accountCarId
                "\"BIND_TIME\" INTEGER ," + // 27: bindTime
                "\"CREATE_TIME_STAMP\" INTEGER ," + // 28: createTimeStamp
                "\"UPDATE_TIME_STAMP\" INTEGER);"); // 29: updateTimeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, a missing table does not raise an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBDeviceDetail\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDeviceDetail entity) {
        // The compiled statement is reused for each entity, so the bindings from the previous one
        // are cleared. Any field left null below stays unbound and is stored as SQL NULL.
        stmt.clearBindings();
 
        // The id field passes through like any other column; it is not the key and is not filled
        // from the row id after insert.
        Long id = entity.getId();
        if (id != null) {
            // Slots count from 1, one above the ordinal: id at ordinal 0 goes to slot 1, and
            // updateTimeStamp at 29 goes to slot 30.
            stmt.bindLong(1, id);
        }
 
        Long channel = entity.getChannel();
        if (channel != null) {
            // Long values bind directly, so a 0 is stored as 0, distinct from the NULL that a
            // missing value gives.
            stmt.bindLong(2, channel);
        }
 
        Integer module = entity.getModule();
        if (module != null) {
            // Integer values are widened to long for bindLong, and SQLite keeps them in the
            // INTEGER column.
            stmt.bindLong(3, module);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(4, type);
        }
 
        Long userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(5, userID);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            // Text fields bind with bindString, so an empty string is stored as an empty TEXT
            // value, not as NULL.
            stmt.bindString(6, userName);
        }
 
        String securityCode = entity.getSecurityCode();
        if (securityCode != null) {
            stmt.bindString(7, securityCode);
        }
 
        String wirelessCardId = entity.getWirelessCardId();
        if (wirelessCardId != null) {
            stmt.bindString(8, wirelessCardId);
        }
 
        String deviceID = entity.getDeviceID();
        if (deviceID != null) {
            // A null deviceID is left unbound, and the NOT NULL key column then makes SQLite
            // reject the insert instead of storing a row without a key.
            stmt.bindString(9, deviceID);
        }
 
        String deviceNickName = entity.getDeviceNickName();
        if (deviceNickName != null) {
            stmt.bindString(10, deviceNickName);
        }
 
        Short deviceSex = entity.getDeviceSex();
        if (deviceSex != null) {
            // The Short value is widened to long for binding, and getShort reads it back on load.
            stmt.bindLong(11, deviceSex);
        }
 
        Long romTotal = entity.getRomTotal();
        if (romTotal != null) {
            stmt.bindLong(12, romTotal);
        }
 
        Long romUsed = entity.getRomUsed();
        if (romUsed != null) {
            stmt.bindLong(13, romUsed);
        }
 
        Long cardTotal = entity.getCardTotal();
        if (cardTotal != null) {
            stmt.bindLong(14, cardTotal);
        }
 
        Long cardUsed = entity.getCardUsed();
        if (cardUsed != null) {
            stmt.bindLong(15, cardUsed);
        }
 
        Long deviceSOC = entity.getDeviceSOC();
        if (deviceSOC != null) {
            stmt.bindLong(16, deviceSOC);
        }
 
        Short isBetaDevice = entity.getIsBetaDevice();
        if (isBetaDevice != null) {
            // This uses the same widening as deviceSex; slot 17 is ordinal 16 plus one.
            stmt.bindLong(17, isBetaDevice);
        }
 
        String softwareVersionNumber = entity.getSoftwareVersionNumber();
        if (softwareVersionNumber != null) {
            // Stored as TEXT, so the value is kept exactly as the entity holds it.
            stmt.bindString(18, softwareVersionNumber);
        }
 
        String softwareSubVersion = entity.getSoftwareSubVersion();
        if (softwareSubVersion != null) {
            stmt.bindString(19, softwareSubVersion);
        }
 
        Long deviceAgreement = entity.getDeviceAgreement();
        if (deviceAgreement != null) {
            stmt.bindLong(20, deviceAgreement);
        }
 
        Long gaodeAgreement = entity.getGaodeAgreement();
        if (gaodeAgreement != null) {
            stmt.bindLong(21, gaodeAgreement);
        }
 
        Long mile = entity.getMile();
        if (mile != null) {
            stmt.bindLong(22, mile);
        }
 
        Integer simStatus = entity.getSimStatus();
        if (simStatus != null) {
            stmt.bindLong(23, simStatus);
        }
 
        Integer bindAblity = entity.getBindAblity();
        if (bindAblity != null) {
            stmt.bindLong(24, bindAblity);
        }
 
        String bindAblityName = entity.getBindAblityName();
        if (bindAblityName != null) {
            stmt.bindString(25, bindAblityName);
        }
 
        Integer bindType = entity.getBindType();
        if (bindType != null) {
            stmt.bindLong(26, bindType);
        }
 
        Long accountCarId = entity.getAccountCarId();
        if (accountCarId != null) {
            stmt.bindLong(27, accountCarId);
        }
 
        Long bindTime = entity.getBindTime();
        if (bindTime != null) {
            // Time fields are stored as the plain long the entity holds, with no conversion to or
            // from dates here.
            stmt.bindLong(28, bindTime);
        }
 
        Long createTimeStamp = entity.getCreateTimeStamp();
        if (createTimeStamp != null) {
            stmt.bindLong(29, createTimeStamp);
        }
 
        Long updateTimeStamp = entity.getUpdateTimeStamp();
        if (updateTimeStamp != null) {
            // The last slot, 30, is ordinal 29 plus one: thirty columns give thirty slots.
            stmt.bindLong(30, updateTimeStamp);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key comes from offset + 8, not offset + 0, because DEVICE_ID is the ninth column; if
        // this table's columns start at cursor column 4, the key is read from column 12.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }    

    /** @inheritdoc */
    @Override
    public DBDeviceDetail readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order. Each NULL column becomes a null field, and each
        // column holding a value is read with the getter that matches the property's type:
        // getLong, getInt, getShort or getString.
        DBDeviceDetail entity = new DBDeviceDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // channel
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // module
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // userID
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // userName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // securityCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // wirelessCardId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // deviceID
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceNickName
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10), // deviceSex
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // romTotal
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // romUsed
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // cardTotal
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // cardUsed
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // deviceSOC
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16), // isBetaDevice
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // softwareVersionNumber
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // softwareSubVersion
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // deviceAgreement
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // gaodeAgreement
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // mile
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // simStatus
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // bindAblity
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // bindAblityName
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // bindType
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26), // accountCarId
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // bindTime
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // createTimeStamp
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29) // updateTimeStamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDeviceDetail entity, int offset) {
        // Fills an existing object in place rather than creating one, reading the same offsets as
        // the constructor form, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChannel(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setModule(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        // offset lets this entity be read from a cursor that holds other tables' columns before
        // its own; offset 0 is a plain query.
        entity.setUserID(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setUserName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSecurityCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWirelessCardId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // The key column is overwritten like any other field, so the object takes whatever device
        // id the row holds.
        entity.setDeviceID(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDeviceNickName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceSex(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10));
        entity.setRomTotal(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setRomUsed(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setCardTotal(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setCardUsed(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setDeviceSOC(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setIsBetaDevice(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16));
        entity.setSoftwareVersionNumber(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setSoftwareSubVersion(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDeviceAgreement(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setGaodeAgreement(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setMile(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setSimStatus(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setBindAblity(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setBindAblityName(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setBindType(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setAccountCarId(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
        entity.setBindTime(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setCreateTimeStamp(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setUpdateTimeStamp(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDeviceDetail entity, long rowId) {
        // The SQLite row id is ignored because the text key is not the row id; the entity already
        // carries its key, which is returned unchanged.
        return entity.getDeviceID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDeviceDetail entity) {
        if(entity != null) {
            // The key is the deviceID field itself, and a null entity yields null instead of an
            // exception.
            return entity.getDeviceID();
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
