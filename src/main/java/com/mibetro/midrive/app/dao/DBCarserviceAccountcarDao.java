/*
 * Maps DBCarserviceAccountcar entities to the DBCarserviceAccountcar table through greenDAO's
 * AbstractDao, with a Long key held in a column named _id. createTable and dropTable manage the
 * table, and bindValues copies the seven fields into an insert or update statement by position.
 * readKey and readEntity read the same positions from a cursor starting at offset. SQLite fills in
 * the id on insert, and updateKeyAfterInsert copies it back into the entity.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBCarserviceAccountcar;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBCarserviceAccountcar".
 */
public class DBCarserviceAccountcarDao extends AbstractDao<DBCarserviceAccountcar, Long> {

    public static final String TABLENAME = "DBCarserviceAccountcar";

    /**
     * Properties of entity DBCarserviceAccountcar.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Java field id maps to column _id, not ID, so queries must use Properties.Id or that
         * exact name; _id is also the column name Android's CursorAdapter requires.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CarName = new Property(1, String.class, "carName", false, "CAR_NAME");
        public final static Property CarType = new Property(2, String.class, "carType", false, "CAR_TYPE");
        public final static Property CarLicenseCode = new Property(3, String.class, "carLicenseCode", false, "CAR_LICENSE_CODE");
        public final static Property Mile = new Property(4, Long.class, "mile", false, "MILE");
        public final static Property ShoppingTime = new Property(5, Long.class, "shoppingTime", false, "SHOPPING_TIME");
        public final static Property LogoUrl = new Property(6, String.class, "logoUrl", false, "LOGO_URL");
    };


    public DBCarserviceAccountcarDao(DaoConfig config) {
        super(config);
    }
    
    public DBCarserviceAccountcarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert with no id bound
        // receives a rowid from SQLite. MILE and SHOPPING_TIME are plain INTEGER columns read back
        // as Long.
        db.execSQL("CREATE TABLE " + constraint + "\"DBCarserviceAccountcar\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CAR_NAME\" TEXT ," + // 1: carName
                "\"CAR_TYPE\" TEXT ," + // 2: carType
                "\"CAR_LICENSE_CODE\" TEXT ," + // 3: carLicenseCode
                "\"MILE\" INTEGER ," + // 4: mile
                "\"SHOPPING_TIME\" INTEGER ," + // 5: shoppingTime
                "\"LOGO_URL\" TEXT );"); // 6: logoUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; otherwise dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBCarserviceAccountcar\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBCarserviceAccountcar entity) {
        // Null fields are skipped below, so without this a reused statement would keep the
        // previous entity's values for them.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // id is ordinal 0 and bound at index 1; a null id is left NULL so SQLite assigns the
            // key.
            stmt.bindLong(1, id);
        }
 
        String carName = entity.getCarName();
        if (carName != null) {
            stmt.bindString(2, carName);
        }
 
        String carType = entity.getCarType();
        if (carType != null) {
            stmt.bindString(3, carType);
        }
 
        String carLicenseCode = entity.getCarLicenseCode();
        if (carLicenseCode != null) {
            stmt.bindString(4, carLicenseCode);
        }
 
        Long mile = entity.getMile();
        if (mile != null) {
            // mile is ordinal 4 and so parameter 5; the ordinal-plus-one rule holds for every
            // column here.
            stmt.bindLong(5, mile);
        }
 
        Long shoppingTime = entity.getShoppingTime();
        if (shoppingTime != null) {
            stmt.bindLong(6, shoppingTime);
        }
 
        String logoUrl = entity.getLogoUrl();
        if (logoUrl != null) {
            stmt.bindString(7, logoUrl);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column at offset + 0 is read; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBCarserviceAccountcar readEntity(Cursor cursor, int offset) {
        // isNull guards each read so NULL columns become null fields instead of whatever primitive
        // the getter gives; column offset + n feeds the nth constructor argument.
        DBCarserviceAccountcar entity = new DBCarserviceAccountcar( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // carName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // carType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // carLicenseCode
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // mile
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // shoppingTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // logoUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBCarserviceAccountcar entity, int offset) {
        // All seven setters run, with null for NULL columns, so a reused entity is fully replaced
        // by the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCarName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCarType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCarLicenseCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMile(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setShoppingTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLogoUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBCarserviceAccountcar entity, long rowId) {
        // The rowid is the _id value, so after an insert the entity learns its key; for example,
        // rowid 12 sets id to 12 and returns 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBCarserviceAccountcar entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true enables update calls for this DAO.
        return true;
    }
    
}
