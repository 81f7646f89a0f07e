/*
 * Builds one session's set of three DAOs from the configs DaoMaster registered. Each config is
 * cloned before its identity scope is set, so that scope, which caches loaded entities by key,
 * belongs to this session alone. Each DAO is then registered under its entity class so that
 * generic session calls can find it, and clear empties all three caches.
 */
package com.mibetro.dashcam.dao;

import android.database.sqlite.SQLiteDatabase;

import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;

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

    private final DaoConfig dBDeviceDaoConfig;
    private final DaoConfig dBDeviceInfoDaoConfig;
    private final DaoConfig dBDeviceOtaInfoDaoConfig;

    private final DBDeviceDao dBDeviceDao;
    private final DBDeviceInfoDao dBDeviceInfoDao;
    private final DBDeviceOtaInfoDao dBDeviceOtaInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class missing from the map, and that would throw here; the
        // DaoMaster constructor registers all three classes.
        dBDeviceDaoConfig = daoConfigMap.get(DBDeviceDao.class).clone();
        dBDeviceDaoConfig.initIdentityScope(type);

        dBDeviceInfoDaoConfig = daoConfigMap.get(DBDeviceInfoDao.class).clone();
        dBDeviceInfoDaoConfig.initIdentityScope(type);

        dBDeviceOtaInfoDaoConfig = daoConfigMap.get(DBDeviceOtaInfoDao.class).clone();
        dBDeviceOtaInfoDaoConfig.initIdentityScope(type);

        // The DAOs are created only after the scopes are initialised, because a greenDAO DAO reads
        // the identity scope from its config when it is built.
        dBDeviceDao = new DBDeviceDao(dBDeviceDaoConfig, this);
        dBDeviceInfoDao = new DBDeviceInfoDao(dBDeviceInfoDaoConfig, this);
        dBDeviceOtaInfoDao = new DBDeviceOtaInfoDao(dBDeviceOtaInfoDaoConfig, this);

        registerDao(DBDevice.class, dBDeviceDao);
        registerDao(DBDeviceInfo.class, dBDeviceInfoDao);
        registerDao(DBDeviceOtaInfo.class, dBDeviceOtaInfoDao);
    }

    public void clear() {
        dBDeviceDaoConfig.getIdentityScope().clear();
        dBDeviceInfoDaoConfig.getIdentityScope().clear();
        dBDeviceOtaInfoDaoConfig.getIdentityScope().clear();
    }

    public DBDeviceDao getDBDeviceDao() {
        return dBDeviceDao;
    }

    public DBDeviceInfoDao getDBDeviceInfoDao() {
        return dBDeviceInfoDao;
    }

    public DBDeviceOtaInfoDao getDBDeviceOtaInfoDao() {
        return dBDeviceOtaInfoDao;
    }

}
