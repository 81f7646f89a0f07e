/*
 * Maps DBAccountHomeStreamTip entities to rows of the table of the same name through greenDAO's
 * AbstractDao, keyed by a Long tip id. The static createTable and dropTable manage the schema.
 * bindValues copies an entity into an insert or update statement, and readKey and the two
 * readEntity methods turn cursor rows back into keys and entities. Three things share the column
 * order: the Properties ordinals, the 1-based bind indexes (ordinal + 1) and the cursor indexes
 * (offset + ordinal). Adding or moving a column means changing all three together with the CREATE
 * TABLE text.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBAccountHomeStreamTip".
 */
public class DBAccountHomeStreamTipDao extends AbstractDao<DBAccountHomeStreamTip, Long> {

    public static final String TABLENAME = "DBAccountHomeStreamTip";

    /**
     * Properties of entity DBAccountHomeStreamTip.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name. Each
         * ordinal must equal the column's position in createTable, and TipId is the only key.
         */
        public final static Property TipId = new Property(0, Long.class, "tipId", true, "TIP_ID");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property DeviceType = new Property(2, Integer.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceModule = new Property(3, Integer.class, "deviceModule", false, "DEVICE_MODULE");
        public final static Property DeviceId = new Property(4, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property AdvertisementId = new Property(5, String.class, "advertisementId", false, "ADVERTISEMENT_ID");
        public final static Property ShortcutId = new Property(6, Integer.class, "shortcutId", false, "SHORTCUT_ID");
    };


    public DBAccountHomeStreamTipDao(DaoConfig config) {
        super(config);
    }
    
    public DBAccountHomeStreamTipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of execSQL throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TIP_ID is declared INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid, so an
        // insert with no id bound gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"DBAccountHomeStreamTip\" (" + //
                "\"TIP_ID\" INTEGER PRIMARY KEY ," + // 0: tipId
                "\"TYPE\" INTEGER ," + // 1: type
                "\"DEVICE_TYPE\" INTEGER ," + // 2: deviceType
                "\"DEVICE_MODULE\" INTEGER ," + // 3: deviceModule
                "\"DEVICE_ID\" TEXT ," + // 4: deviceId
                "\"ADVERTISEMENT_ID\" TEXT ," + // 5: advertisementId
                "\"SHORTCUT_ID\" INTEGER );"); // 6: shortcutId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBAccountHomeStreamTip\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBAccountHomeStreamTip entity) {
        // The statement is reused, and null fields below are skipped rather than bound. Clearing
        // first leaves those parameters NULL instead of carrying values from the previously bound
        // entity.
        stmt.clearBindings();
 
        Long tipId = entity.getTipId();
        if (tipId != null) {
            // tipId has ordinal 0 and so parameter 1; leaving it unbound when null lets SQLite
            // choose the key on insert.
            stmt.bindLong(1, tipId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
 
        Integer deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindLong(3, deviceType);
        }
 
        Integer deviceModule = entity.getDeviceModule();
        if (deviceModule != null) {
            stmt.bindLong(4, deviceModule);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(5, deviceId);
        }
 
        String advertisementId = entity.getAdvertisementId();
        if (advertisementId != null) {
            stmt.bindString(6, advertisementId);
        }
 
        Integer shortcutId = entity.getShortcutId();
        if (shortcutId != null) {
            stmt.bindLong(7, shortcutId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the key is read from offset
        // + 0 even when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBAccountHomeStreamTip readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, because the typed getters hand back a
        // primitive for a NULL column. Without the check, the boxed field would lose the
        // difference between missing and zero.
        DBAccountHomeStreamTip entity = new DBAccountHomeStreamTip( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // tipId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // deviceType
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // deviceModule
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // advertisementId
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // shortcutId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBAccountHomeStreamTip entity, int offset) {
        // Every setter runs, with null where the column is NULL, so a reused entity keeps nothing
        // from the row it held before.
        entity.setTipId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDeviceType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDeviceModule(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDeviceId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAdvertisementId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setShortcutId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBAccountHomeStreamTip entity, long rowId) {
        // Because TIP_ID is the rowid, the rowid reported by the insert is the new key. For
        // example, an insert with a null tipId that SQLite stores as row 5 leaves the entity with
        // tipId 5.
        entity.setTipId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBAccountHomeStreamTip entity) {
        // Gives null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getTipId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows AbstractDao's update methods to be used for these entities.
        return true;
    }
    
}
