/*
 * Stores DBDeviceInfo objects in the SQLite table "deviceInfo" through greenDAO, with the text
 * column BSSID as the primary key. Of the fourteen columns, Timestamp and FWversionDate are Longs
 * and the others are Strings, and every field may be null except the key when a row is written.
 * bindValues turns an entity into statement parameters, while readKey and the two readEntity forms
 * turn a cursor row back into a key or an entity. All of them rely on the same column order: the
 * Properties ordinals and the createTable list.
 */
package com.mibetro.dashcam.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.dashcam.model.DBDeviceInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "deviceInfo".
*/
public class DBDeviceInfoDao extends AbstractDao<DBDeviceInfo, String> {

    /**
     * This name is written out again as a literal in createTable and dropTable, so all three must
     * change together.
     */
    public static final String TABLENAME = "deviceInfo";

    /**
     * Properties of entity DBDeviceInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Bssid, at ordinal 0, is the only property flagged as the primary key. The Java field
         * name and the column name can differ in form: for example, field LCDPower is column
         * LCDPOWER and field ApkTFStatus is column APK_TFSTATUS. QueryBuilder conditions must use
         * these Property objects, not the field names.
         */
        public final static Property Bssid = new Property(0, String.class, "bssid", true, "BSSID");
        public final static Property Timestamp = new Property(1, Long.class, "Timestamp", false, "TIMESTAMP");
        public final static Property LCDPower = new Property(2, String.class, "LCDPower", false, "LCDPOWER");
        public final static Property GSensor = new Property(3, String.class, "GSensor", false, "GSENSOR");
        public final static Property FWversion = new Property(4, String.class, "FWversion", false, "FWVERSION");
        public final static Property FWversionDate = new Property(5, Long.class, "FWversionDate", false, "FWVERSION_DATE");
        public final static Property ApkPwrOnWifi = new Property(6, String.class, "ApkPwrOnWifi", false, "APK_PWR_ON_WIFI");
        public final static Property ApkLanguage = new Property(7, String.class, "ApkLanguage", false, "APK_LANGUAGE");
        public final static Property ApkTFStatus = new Property(8, String.class, "ApkTFStatus", false, "APK_TFSTATUS");
        public final static Property ApkEventStorageAvailable = new Property(9, String.class, "ApkEventStorageAvailable", false, "APK_EVENT_STORAGE_AVAILABLE");
        public final static Property ApkNormalStorageAvailable = new Property(10, String.class, "ApkNormalStorageAvailable", false, "APK_NORMAL_STORAGE_AVAILABLE");
        public final static Property ApkLanguageList = new Property(11, String.class, "ApkLanguageList", false, "APK_LANGUAGE_LIST");
        public final static Property ApkGetSpeechSens = new Property(12, String.class, "ApkGetSpeechSens", false, "APK_GET_SPEECH_SENS");
        public final static Property ApkParkMonitor = new Property(13, String.class, "ApkParkMonitor", false, "APK_PARK_MONITOR");
    };


    public DBDeviceInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DBDeviceInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, the table is created only if it is missing; when it is false,
        // calling this on a database that already has the table throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BSSID comes first and is TEXT PRIMARY KEY NOT NULL, so each stored row needs a non-null
        // bssid and no two rows can share one. The remaining columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"deviceInfo\" (" + //
                "\"BSSID\" TEXT PRIMARY KEY NOT NULL ," + // 0: bssid
                "\"TIMESTAMP\" INTEGER ," + // 1: Timestamp
                "\"LCDPOWER\" TEXT ," + // 2: LCDPower
                "\"GSENSOR\" TEXT ," + // 3: GSensor
                "\"FWVERSION\" TEXT ," + // 4: FWversion
                "\"FWVERSION_DATE\" INTEGER ," + // 5: FWversionDate
                "\"APK_PWR_ON_WIFI\" TEXT ," + // 6: ApkPwrOnWifi
                "\"APK_LANGUAGE\" TEXT ," + // 7: ApkLanguage
                "\"APK_TFSTATUS\" TEXT ," + // 8: ApkTFStatus
                "\"APK_EVENT_STORAGE_AVAILABLE\" TEXT ," + // 9: ApkEventStorageAvailable
                "\"APK_NORMAL_STORAGE_AVAILABLE\" TEXT ," + // 10: ApkNormalStorageAvailable
                "\"APK_LANGUAGE_LIST\" TEXT ," + // 11: ApkLanguageList
                "\"APK_GET_SPEECH_SENS\" TEXT ," + // 12: ApkGetSpeechSens
                "\"APK_PARK_MONITOR\" TEXT);"); // 13: ApkParkMonitor
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // When ifExists is false, the DROP raises an error if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"deviceInfo\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBDeviceInfo entity) {
        // Resets all fourteen parameters to NULL, so the null checks below can simply skip a field
        // and leave no value from an earlier entity in the reused statement.
        stmt.clearBindings();
 
        // The bind index is the Property ordinal plus one: bssid has ordinal 0 and goes to index
        // 1, and ApkParkMonitor has ordinal 13 and goes to index 14. A null bssid leaves parameter
        // 1 NULL, and the write then fails the primary key's NOT NULL rule.
        String bssid = entity.getBssid();
        if (bssid != null) {
            stmt.bindString(1, bssid);
        }
 
        // The Long Timestamp is unboxed for bindLong only after the null check, which avoids a
        // NullPointerException on an unset value.
        Long Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindLong(2, Timestamp);
        }
 
        String LCDPower = entity.getLCDPower();
        if (LCDPower != null) {
            stmt.bindString(3, LCDPower);
        }
 
        String GSensor = entity.getGSensor();
        if (GSensor != null) {
            stmt.bindString(4, GSensor);
        }
 
        String FWversion = entity.getFWversion();
        if (FWversion != null) {
            stmt.bindString(5, FWversion);
        }
 
        Long FWversionDate = entity.getFWversionDate();
        if (FWversionDate != null) {
            stmt.bindLong(6, FWversionDate);
        }
 
        String ApkPwrOnWifi = entity.getApkPwrOnWifi();
        if (ApkPwrOnWifi != null) {
            stmt.bindString(7, ApkPwrOnWifi);
        }
 
        String ApkLanguage = entity.getApkLanguage();
        if (ApkLanguage != null) {
            stmt.bindString(8, ApkLanguage);
        }
 
        String ApkTFStatus = entity.getApkTFStatus();
        if (ApkTFStatus != null) {
            stmt.bindString(9, ApkTFStatus);
        }
 
        String ApkEventStorageAvailable = entity.getApkEventStorageAvailable();
        if (ApkEventStorageAvailable != null) {
            stmt.bindString(10, ApkEventStorageAvailable);
        }
 
        String ApkNormalStorageAvailable = entity.getApkNormalStorageAvailable();
        if (ApkNormalStorageAvailable != null) {
            stmt.bindString(11, ApkNormalStorageAvailable);
        }
 
        String ApkLanguageList = entity.getApkLanguageList();
        if (ApkLanguageList != null) {
            stmt.bindString(12, ApkLanguageList);
        }
 
        String ApkGetSpeechSens = entity.getApkGetSpeechSens();
        if (ApkGetSpeechSens != null) {
            stmt.bindString(13, ApkGetSpeechSens);
        }
 
        String ApkParkMonitor = entity.getApkParkMonitor();
        if (ApkParkMonitor != null) {
            stmt.bindString(14, ApkParkMonitor);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset is where this table's columns begin in the cursor row, and the key is the first
        // of them. With offset 0 it reads cursor column 0, BSSID, returning null if that column is
        // NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBDeviceInfo readEntity(Cursor cursor, int offset) {
        // Reads fourteen consecutive columns, from offset to offset plus 13, in Properties order.
        // Each NULL becomes a null field, so a row with only BSSID set yields an entity whose
        // other thirteen fields are null.
        DBDeviceInfo entity = new DBDeviceInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bssid
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // Timestamp
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // LCDPower
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // GSensor
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // FWversion
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // FWversionDate
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ApkPwrOnWifi
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ApkLanguage
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ApkTFStatus
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ApkEventStorageAvailable
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ApkNormalStorageAvailable
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // ApkLanguageList
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // ApkGetSpeechSens
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // ApkParkMonitor
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBDeviceInfo entity, int offset) {
        // Refills an existing entity instead of creating one. Every setter is called, so a field
        // whose column is NULL is cleared to null rather than keeping its old value.
        entity.setBssid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTimestamp(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setLCDPower(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGSensor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFWversion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFWversionDate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setApkPwrOnWifi(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setApkLanguage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setApkTFStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setApkEventStorageAvailable(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setApkNormalStorageAvailable(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setApkLanguageList(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setApkGetSpeechSens(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setApkParkMonitor(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DBDeviceInfo entity, long rowId) {
        // The key is the bssid the entity already holds, so the SQLite rowId passed in is not
        // used.
        return entity.getBssid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DBDeviceInfo entity) {
        // Returns null for a null entity instead of dereferencing it.
        if(entity != null) {
            return entity.getBssid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports the entity as changeable after creation, which the setter-based readEntity above
        // depends on.
        return true;
    }
    
}
