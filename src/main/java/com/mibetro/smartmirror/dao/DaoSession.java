/*
 * Builds one database session over a SQLiteDatabase that owns a data access object for each of the
 * nine stored record types: search places, device details, last-month usage, last trips, home and
 * company addresses, collected places, firmware checks, and the two SIM traffic tables. The
 * constructor runs in a fixed order: it copies each shared config, sets up its identity scope,
 * builds the DAO on that config, then registers the DAO under its record class. After that the
 * session only hands out the same DAO instances, and clear() empties every per-type scope at once.
 */
package com.mibetro.smartmirror.dao;

import android.database.sqlite.SQLiteDatabase;

import com.mibetro.smartmirror.model.DBCollectionposition;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.DBGeneralposition;
import com.mibetro.smartmirror.model.DBLastMonthDataUsage;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.DBSearchPoi;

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
     * Session-owned configs, one per record type; each carries the identity scope its DAO caches
     * loaded records in, which is why clear() goes through these fields.
     */
    private final DaoConfig dBSearchPoiDaoConfig;
    private final DaoConfig dBDeviceDetailDaoConfig;
    private final DaoConfig dBLastMonthDataUsageDaoConfig;
    private final DaoConfig dBLastTripDaoConfig;
    private final DaoConfig dBGeneralpositionDaoConfig;
    private final DaoConfig dBCollectionpositionDaoConfig;
    private final DaoConfig dBDeviceOtaInfoDaoConfig;
    private final DaoConfig dBDeviceSimTrafficUsageDaoConfig;
    private final DaoConfig dBDevicePatchSimTrafficUsageDaoConfig;

    /**
     * Built once in the constructor and never replaced, so every getter returns the same instance
     * for the session's lifetime.
     */
    private final DBSearchPoiDao dBSearchPoiDao;
    private final DBDeviceDetailDao dBDeviceDetailDao;
    private final DBLastMonthDataUsageDao dBLastMonthDataUsageDao;
    private final DBLastTripDao dBLastTripDao;
    private final DBGeneralpositionDao dBGeneralpositionDao;
    private final DBCollectionpositionDao dBCollectionpositionDao;
    private final DBDeviceOtaInfoDao dBDeviceOtaInfoDao;
    private final DBDeviceSimTrafficUsageDao dBDeviceSimTrafficUsageDao;
    private final DBDevicePatchSimTrafficUsageDao dBDevicePatchSimTrafficUsageDao;

    /**
     * The map must hold an entry for each of the nine DAO classes; a missing one makes get return
     * null and the clone call throws. The same type is applied to every scope, so all nine tables
     * share one caching mode.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so the scope set up next belongs to this
        // session and not to the shared entry in the map; each of the nine pairs below follows the
        // same two steps.
        dBSearchPoiDaoConfig = daoConfigMap.get(DBSearchPoiDao.class).clone();
        dBSearchPoiDaoConfig.initIdentityScope(type);

        dBDeviceDetailDaoConfig = daoConfigMap.get(DBDeviceDetailDao.class).clone();
        dBDeviceDetailDaoConfig.initIdentityScope(type);

        dBLastMonthDataUsageDaoConfig = daoConfigMap.get(DBLastMonthDataUsageDao.class).clone();
        dBLastMonthDataUsageDaoConfig.initIdentityScope(type);

        dBLastTripDaoConfig = daoConfigMap.get(DBLastTripDao.class).clone();
        dBLastTripDaoConfig.initIdentityScope(type);

        dBGeneralpositionDaoConfig = daoConfigMap.get(DBGeneralpositionDao.class).clone();
        dBGeneralpositionDaoConfig.initIdentityScope(type);

        dBCollectionpositionDaoConfig = daoConfigMap.get(DBCollectionpositionDao.class).clone();
        dBCollectionpositionDaoConfig.initIdentityScope(type);

        dBDeviceOtaInfoDaoConfig = daoConfigMap.get(DBDeviceOtaInfoDao.class).clone();
        dBDeviceOtaInfoDaoConfig.initIdentityScope(type);

        dBDeviceSimTrafficUsageDaoConfig = daoConfigMap.get(DBDeviceSimTrafficUsageDao.class).clone();
        dBDeviceSimTrafficUsageDaoConfig.initIdentityScope(type);

        dBDevicePatchSimTrafficUsageDaoConfig = daoConfigMap.get(DBDevicePatchSimTrafficUsageDao.class).clone();
        dBDevicePatchSimTrafficUsageDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every scope is set, because a greenDAO DAO takes its
        // identity scope from the config when it is constructed; passing this ties each DAO back
        // to the session.
        dBSearchPoiDao = new DBSearchPoiDao(dBSearchPoiDaoConfig, this);
        dBDeviceDetailDao = new DBDeviceDetailDao(dBDeviceDetailDaoConfig, this);
        dBLastMonthDataUsageDao = new DBLastMonthDataUsageDao(dBLastMonthDataUsageDaoConfig, this);
        dBLastTripDao = new DBLastTripDao(dBLastTripDaoConfig, this);
        dBGeneralpositionDao = new DBGeneralpositionDao(dBGeneralpositionDaoConfig, this);
        dBCollectionpositionDao = new DBCollectionpositionDao(dBCollectionpositionDaoConfig, this);
        dBDeviceOtaInfoDao = new DBDeviceOtaInfoDao(dBDeviceOtaInfoDaoConfig, this);
        dBDeviceSimTrafficUsageDao = new DBDeviceSimTrafficUsageDao(dBDeviceSimTrafficUsageDaoConfig, this);
        dBDevicePatchSimTrafficUsageDao = new DBDevicePatchSimTrafficUsageDao(dBDevicePatchSimTrafficUsageDaoConfig, this);

        // Registering by record class lets the session's generic calls, such as insert or load
        // given only an entity or its class, find the matching DAO; a class left out here can only
        // be handled through its getter.
        registerDao(DBSearchPoi.class, dBSearchPoiDao);
        registerDao(DBDeviceDetail.class, dBDeviceDetailDao);
        registerDao(DBLastMonthDataUsage.class, dBLastMonthDataUsageDao);
        registerDao(DBLastTrip.class, dBLastTripDao);
        registerDao(DBGeneralposition.class, dBGeneralpositionDao);
        registerDao(DBCollectionposition.class, dBCollectionpositionDao);
        registerDao(DBDeviceOtaInfo.class, dBDeviceOtaInfoDao);
        registerDao(DBDeviceSimTrafficUsage.class, dBDeviceSimTrafficUsageDao);
        registerDao(DBDevicePatchSimTrafficUsage.class, dBDevicePatchSimTrafficUsageDao);
    }
    
    /**
     * Drops every cached record of all nine types; later loads read the rows from the database
     * again, and records already held by callers are no longer the instances the DAOs hand out.
     */
    public void clear() {
        dBSearchPoiDaoConfig.getIdentityScope().clear();
        dBDeviceDetailDaoConfig.getIdentityScope().clear();
        dBLastMonthDataUsageDaoConfig.getIdentityScope().clear();
        dBLastTripDaoConfig.getIdentityScope().clear();
        dBGeneralpositionDaoConfig.getIdentityScope().clear();
        dBCollectionpositionDaoConfig.getIdentityScope().clear();
        dBDeviceOtaInfoDaoConfig.getIdentityScope().clear();
        dBDeviceSimTrafficUsageDaoConfig.getIdentityScope().clear();
        dBDevicePatchSimTrafficUsageDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor; no new instance or database work happens here.
     */
    public DBSearchPoiDao getDBSearchPoiDao() {
        return dBSearchPoiDao;
    }

    public DBDeviceDetailDao getDBDeviceDetailDao() {
        return dBDeviceDetailDao;
    }

    public DBLastMonthDataUsageDao getDBLastMonthDataUsageDao() {
        return dBLastMonthDataUsageDao;
    }

    public DBLastTripDao getDBLastTripDao() {
        return dBLastTripDao;
    }

    public DBGeneralpositionDao getDBGeneralpositionDao() {
        return dBGeneralpositionDao;
    }

    public DBCollectionpositionDao getDBCollectionpositionDao() {
        return dBCollectionpositionDao;
    }

    public DBDeviceOtaInfoDao getDBDeviceOtaInfoDao() {
        return dBDeviceOtaInfoDao;
    }

    public DBDeviceSimTrafficUsageDao getDBDeviceSimTrafficUsageDao() {
        return dBDeviceSimTrafficUsageDao;
    }

    public DBDevicePatchSimTrafficUsageDao getDBDevicePatchSimTrafficUsageDao() {
        return dBDevicePatchSimTrafficUsageDao;
    }


}
