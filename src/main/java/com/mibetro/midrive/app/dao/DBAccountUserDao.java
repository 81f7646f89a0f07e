/*
 * Stores DBAccountUser entities in the DBAccountUser table via greenDAO's AbstractDao, with a Long
 * primary key PK and five nullable TEXT columns. createTable and dropTable build or remove the
 * schema. bindValues writes an entity's fields into a statement by position, and readKey and
 * readEntity read them back from a cursor at the same positions, starting at the given offset.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBAccountUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBAccountUser".
 */
public class DBAccountUserDao extends AbstractDao<DBAccountUser, Long> {

    public static final String TABLENAME = "DBAccountUser";

    /**
     * Properties of entity DBAccountUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Pk is ordinal 0 and the key. Ordinals 0 to 5 must follow the column order of
         * createTable, because binding and reading go by position rather than by name.
         */
        public final static Property Pk = new Property(0, Long.class, "pk", true, "PK");
        public final static Property UserName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property NickName = new Property(2, String.class, "nickName", false, "NICK_NAME");
        public final static Property Mobile = new Property(3, String.class, "mobile", false, "MOBILE");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property PassWord = new Property(5, String.class, "passWord", false, "PASS_WORD");
    };


    public DBAccountUserDao(DaoConfig config) {
        super(config);
    }
    
    public DBAccountUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PK as INTEGER PRIMARY KEY aliases the SQLite rowid, so an entity inserted with a null pk
        // is given one.
        db.execSQL("CREATE TABLE " + constraint + "\"DBAccountUser\" (" + //
                "\"PK\" INTEGER PRIMARY KEY ," + // 0: pk
                "\"USER_NAME\" TEXT ," + // 1: userName
                "\"NICK_NAME\" TEXT ," + // 2: nickName
                "\"MOBILE\" TEXT ," + // 3: mobile
                "\"EMAIL\" TEXT ," + // 4: email
                "\"PASS_WORD\" TEXT );"); // 5: passWord
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a table that is not there does not make execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBAccountUser\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBAccountUser entity) {
        // Needed because null fields are left unbound below; without it, a reused statement would
        // write the last entity's values into those columns.
        stmt.clearBindings();
 
        Long pk = entity.getPk();
        if (pk != null) {
            // Parameter indexes start at 1, so pk at ordinal 0 is bound at 1 and passWord at
            // ordinal 5 is bound at 6.
            stmt.bindLong(1, pk);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(3, nickName);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(4, mobile);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }
 
        String passWord = entity.getPassWord();
        if (passWord != null) {
            stmt.bindString(6, passWord);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the PK column only, at offset + 0, returning null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBAccountUser readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + ordinal, each with an isNull check, so NULL columns become
        // null fields rather than whatever the getter would return for NULL.
        DBAccountUser entity = new DBAccountUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // pk
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mobile
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // email
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // passWord
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBAccountUser entity, int offset) {
        // Overwrites all six fields of an existing entity, setting null for NULL columns so no
        // stale value survives.
        entity.setPk(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMobile(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPassWord(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBAccountUser entity, long rowId) {
        // The new rowid is the PK value, so it is written back into the entity and returned as the
        // key.
        entity.setPk(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBAccountUser entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getPk();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true lets update calls through for this entity.
        return true;
    }
    
}
