/*
 * Persists DBAccountUserInfo entities in the DBAccountUserInfo table through greenDAO's
 * AbstractDao, keyed by a Long PK. bindValues writes the seven fields into a statement at indexes
 * 1 to 7. readKey and readEntity read them from a cursor at offset + 0 to offset + 6, so the
 * Properties ordinals, these indexes and the CREATE TABLE column order must stay in step. GENDER,
 * BIRTHDAY and DRIVING_EXPERIENCE are all stored as INTEGER columns and converted to their Java
 * types on the way in and out.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBAccountUserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBAccountUserInfo".
 */
public class DBAccountUserInfoDao extends AbstractDao<DBAccountUserInfo, Long> {

    public static final String TABLENAME = "DBAccountUserInfo";

    /**
     * Properties of entity DBAccountUserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Pk = new Property(0, Long.class, "pk", true, "PK");
        public final static Property RealName = new Property(1, String.class, "realName", false, "REAL_NAME");
        /**
         * Gender is a Short in Java but an INTEGER column. Ordinals such as 2 here are the column
         * positions used by bindValues and readEntity.
         */
        public final static Property Gender = new Property(2, Short.class, "gender", false, "GENDER");
        public final static Property Birthday = new Property(3, Long.class, "birthday", false, "BIRTHDAY");
        public final static Property DrivingExperience = new Property(4, Long.class, "drivingExperience", false, "DRIVING_EXPERIENCE");
        public final static Property FaceImageUrl = new Property(5, String.class, "faceImageUrl", false, "FACE_IMAGE_URL");
        public final static Property Address = new Property(6, String.class, "address", false, "ADDRESS");
    };


    public DBAccountUserInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DBAccountUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The IF NOT EXISTS prefix from ifNotExists lets this run against a database that already
        // has the table; PK as INTEGER PRIMARY KEY is the rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"DBAccountUserInfo\" (" + //
                "\"PK\" INTEGER PRIMARY KEY ," + // 0: pk
                "\"REAL_NAME\" TEXT ," + // 1: realName
                "\"GENDER\" INTEGER ," + // 2: gender
                "\"BIRTHDAY\" INTEGER ," + // 3: birthday
                "\"DRIVING_EXPERIENCE\" INTEGER ," + // 4: drivingExperience
                "\"FACE_IMAGE_URL\" TEXT ," + // 5: faceImageUrl
                "\"ADDRESS\" TEXT );"); // 6: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops the table together with its data; ifExists avoids an error when the table is
        // absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBAccountUserInfo\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBAccountUserInfo entity) {
        // Null fields below are not bound, so this clearing is what makes them NULL in the row
        // instead of values left from an earlier entity.
        stmt.clearBindings();
 
        Long pk = entity.getPk();
        if (pk != null) {
            stmt.bindLong(1, pk);
        }
 
        String realName = entity.getRealName();
        if (realName != null) {
            stmt.bindString(2, realName);
        }
 
        Short gender = entity.getGender();
        if (gender != null) {
            // The Short is widened to long for binding, so a gender of 1 is stored as the integer
            // 1.
            stmt.bindLong(3, gender);
        }
 
        Long birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindLong(4, birthday);
        }
 
        Long drivingExperience = entity.getDrivingExperience();
        if (drivingExperience != null) {
            stmt.bindLong(5, drivingExperience);
        }
 
        String faceImageUrl = entity.getFaceImageUrl();
        if (faceImageUrl != null) {
            stmt.bindString(6, faceImageUrl);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(7, address);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBAccountUserInfo readEntity(Cursor cursor, int offset) {
        // Reading uses the same positions as binding, shifted by offset; GENDER is read with
        // getShort, matching the Short it was bound from.
        DBAccountUserInfo entity = new DBAccountUserInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // pk
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // realName
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2), // gender
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // birthday
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // drivingExperience
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // faceImageUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // address
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBAccountUserInfo entity, int offset) {
        entity.setPk(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRealName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Every field is set, null included, so refreshing an entity from a row replaces all its
        // previous values.
        entity.setGender(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2));
        entity.setBirthday(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDrivingExperience(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setFaceImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBAccountUserInfo entity, long rowId) {
        // Since PK is the rowid, the insert's rowid becomes the entity's pk, and the same value is
        // returned as the key.
        entity.setPk(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBAccountUserInfo entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getPk();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true allows AbstractDao's update operations on this entity.
        return true;
    }
    
}
