/*
 * Maps DBValidAdvertHomeHero objects to rows of the ValidAdvertHomeHero SQLite table for
 * greenDAO's AbstractDao, which calls bindValues to write an entity and readEntity or readKey to
 * rebuild one from a cursor. One column order, id, linkUrl, picUrl, title, advertisementId, is
 * shared by Properties, the CREATE TABLE text, the bind positions and the cursor offsets, so
 * adding or moving a column means changing all four. A null id is assigned by SQLite and copied
 * back by updateKeyAfterInsert.
 */
package com.mibetro.midrive.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ValidAdvertHomeHero".
 */
public class DBValidAdvertHomeHeroDao extends AbstractDao<DBValidAdvertHomeHero, Long> {

    /**
     * Also written literally inside createTable and dropTable, so a rename must change all three.
     */
    public static final String TABLENAME = "ValidAdvertHomeHero";

    /**
     * Properties of entity DBValidAdvertHomeHero.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LinkUrl = new Property(1, String.class, "linkUrl", false, "LINK_URL");
        public final static Property PicUrl = new Property(2, String.class, "picUrl", false, "PIC_URL");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property AdvertisementId = new Property(4, String.class, "advertisementId", false, "ADVERTISEMENT_ID");
    };


    public DBValidAdvertHomeHeroDao(DaoConfig config) {
        super(config);
    }
    
    public DBValidAdvertHomeHeroDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws when the table already exists; with true the
        // statement does nothing in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ValidAdvertHomeHero\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LINK_URL\" TEXT ," + // 1: linkUrl
                "\"PIC_URL\" TEXT ," + // 2: picUrl
                "\"TITLE\" TEXT ," + // 3: title
                "\"ADVERTISEMENT_ID\" TEXT );"); // 4: advertisementId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ValidAdvertHomeHero\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBValidAdvertHomeHero entity) {
        // A null field below is simply left unbound, so earlier values must be cleared first or a
        // previous entity's value would be written instead of NULL.
        stmt.clearBindings();
 
        // Bind positions are 1-based, one more than the Properties ordinal. An unbound id lets the
        // INTEGER PRIMARY KEY column take a new rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String linkUrl = entity.getLinkUrl();
        if (linkUrl != null) {
            stmt.bindString(2, linkUrl);
        }
 
        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(3, picUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String advertisementId = entity.getAdvertisementId();
        if (advertisementId != null) {
            stmt.bindString(5, advertisementId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Columns start at offset, so with offset 3 the key comes from column 3; a NULL key gives
        // null instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBValidAdvertHomeHero readEntity(Cursor cursor, int offset) {
        // Each field is read at offset plus its ordinal, so with offset 3, title is read from
        // column 3 + 3 = 6.
        DBValidAdvertHomeHero entity = new DBValidAdvertHomeHero( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // linkUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // picUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // advertisementId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBValidAdvertHomeHero entity, int offset) {
        // Overwrites every field in place, so a NULL column clears whatever value the entity held
        // before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLinkUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPicUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAdvertisementId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBValidAdvertHomeHero entity, long rowId) {
        // rowId is the key SQLite gave the new row; storing it on the entity lets later updates
        // and deletes find that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBValidAdvertHomeHero entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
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
