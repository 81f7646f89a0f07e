/*
 * Holds one DAO per entity for a single session over the master's database. The constructor clones
 * each shared DaoConfig from the master's map and gives the clone an identity scope of the
 * requested type. It then builds the DAO on that clone and registers it under its entity class, so
 * the base class can route entity-level calls. Because each session works on clones, its identity
 * caches are its own, and clear empties them without touching stored rows.
 */
package com.mibetro.midrive.app.dao;

import android.database.sqlite.SQLiteDatabase;

import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These per-session copies are kept as fields so clear can reach each DAO's identity scope.
     */
    private final DaoConfig dBAccountUserDaoConfig;
    private final DaoConfig dBAccountUserInfoDaoConfig;
    private final DaoConfig dBAccountHomeStreamTipDaoConfig;
    private final DaoConfig dBCarserviceAccountcarDaoConfig;
    private final DaoConfig dBLocalMediaItemDaoConfig;
    private final DaoConfig dBValidAdvertHomeHeroDaoConfig;

    private final DBAccountUserDao dBAccountUserDao;
    private final DBAccountUserInfoDao dBAccountUserInfoDao;
    private final DBAccountHomeStreamTipDao dBAccountHomeStreamTipDao;
    private final DBCarserviceAccountcarDao dBCarserviceAccountcarDao;
    private final DBLocalMediaItemDao dBLocalMediaItemDao;
    private final DBValidAdvertHomeHeroDao dBValidAdvertHomeHeroDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning first means the scope set next belongs to this session's copy and not to the map
        // that DaoMaster hands to every session.
        dBAccountUserDaoConfig = daoConfigMap.get(DBAccountUserDao.class).clone();
        dBAccountUserDaoConfig.initIdentityScope(type);

        dBAccountUserInfoDaoConfig = daoConfigMap.get(DBAccountUserInfoDao.class).clone();
        dBAccountUserInfoDaoConfig.initIdentityScope(type);

        dBAccountHomeStreamTipDaoConfig = daoConfigMap.get(DBAccountHomeStreamTipDao.class).clone();
        dBAccountHomeStreamTipDaoConfig.initIdentityScope(type);

        dBCarserviceAccountcarDaoConfig = daoConfigMap.get(DBCarserviceAccountcarDao.class).clone();
        dBCarserviceAccountcarDaoConfig.initIdentityScope(type);

        dBLocalMediaItemDaoConfig = daoConfigMap.get(DBLocalMediaItemDao.class).clone();
        dBLocalMediaItemDaoConfig.initIdentityScope(type);

        dBValidAdvertHomeHeroDaoConfig = daoConfigMap.get(DBValidAdvertHomeHeroDao.class).clone();
        dBValidAdvertHomeHeroDaoConfig.initIdentityScope(type);

        // Each DAO receives this session's config with its scope already set, plus the session
        // itself.
        dBAccountUserDao = new DBAccountUserDao(dBAccountUserDaoConfig, this);
        dBAccountUserInfoDao = new DBAccountUserInfoDao(dBAccountUserInfoDaoConfig, this);
        dBAccountHomeStreamTipDao = new DBAccountHomeStreamTipDao(dBAccountHomeStreamTipDaoConfig, this);
        dBCarserviceAccountcarDao = new DBCarserviceAccountcarDao(dBCarserviceAccountcarDaoConfig, this);
        dBLocalMediaItemDao = new DBLocalMediaItemDao(dBLocalMediaItemDaoConfig, this);
        dBValidAdvertHomeHeroDao = new DBValidAdvertHomeHeroDao(dBValidAdvertHomeHeroDaoConfig, this);

        // Keying by entity class lets base-class session calls that take an entity object, such as
        // insert or delete, find the matching DAO.
        registerDao(DBAccountUser.class, dBAccountUserDao);
        registerDao(DBAccountUserInfo.class, dBAccountUserInfoDao);
        registerDao(DBAccountHomeStreamTip.class, dBAccountHomeStreamTipDao);
        registerDao(DBCarserviceAccountcar.class, dBCarserviceAccountcarDao);
        registerDao(DBLocalMediaItem.class, dBLocalMediaItemDao);
        registerDao(DBValidAdvertHomeHero.class, dBValidAdvertHomeHeroDao);
    }
    
    /**
     * Empties the identity cache of all six DAOs so later loads build fresh objects from the
     * database; stored rows are unchanged.
     */
    public void clear() {
        dBAccountUserDaoConfig.getIdentityScope().clear();
        dBAccountUserInfoDaoConfig.getIdentityScope().clear();
        dBAccountHomeStreamTipDaoConfig.getIdentityScope().clear();
        dBCarserviceAccountcarDaoConfig.getIdentityScope().clear();
        dBLocalMediaItemDaoConfig.getIdentityScope().clear();
        dBValidAdvertHomeHeroDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single DAO built in the constructor, so repeated calls share that
     * DAO's identity cache.
     */
    public DBAccountUserDao getDBAccountUserDao() {
        return dBAccountUserDao;
    }

    public DBAccountUserInfoDao getDBAccountUserInfoDao() {
        return dBAccountUserInfoDao;
    }

    public DBAccountHomeStreamTipDao getDBAccountHomeStreamTipDao() {
        return dBAccountHomeStreamTipDao;
    }

    public DBCarserviceAccountcarDao getDBCarserviceAccountcarDao() {
        return dBCarserviceAccountcarDao;
    }

    public DBLocalMediaItemDao getDBLocalMediaItemDao() {
        return dBLocalMediaItemDao;
    }

    public DBValidAdvertHomeHeroDao getDBValidAdvertHomeHeroDao() {
        return dBValidAdvertHomeHeroDao;
    }

}
