/*
 * Keeps the signed-in account, its profile details, home stream tips and home hero adverts in the
 * local database by forwarding every call to the shared DbService. The account user and its info
 * are each stored as a single row. Each update method reads that row, changes one field, saves it
 * back and returns the row as reloaded after the write. Stream tips can be merged or replaced,
 * while hero adverts are always replaced as a whole.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;

import com.mibetro.midrive.app.model.AllUserInfo;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;

import java.util.List;

public class AccountCache {
    private static AccountCache instance;
    private Context context;
    private DbService dbService;

    /**
     * Lazily creates one shared instance; the context passed on later calls is ignored.
     */
    public static AccountCache getInstance(Context context) {
        if (instance == null) {
            instance = new AccountCache(context);
        }
        return instance;
    }

    private AccountCache(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dbService = DbService.getInstance(this.context);
    }

    /**
     * Saves both parts and puts the reloaded rows back into the same object. A part that is null
     * stays null, because the save methods return null for it, and a null argument returns null.
     */
    public AllUserInfo saveAllUserInfo(AllUserInfo allUserInfo) {
        if (allUserInfo != null) {
            allUserInfo.setAccountUser(saveAccountUser(allUserInfo.getAccountUser()));
            allUserInfo.setAccountUserInfo(saveAccountUserInfo(allUserInfo.getAccountUserInfo()));
            return allUserInfo;
        }
        return null;
    }

    public DBAccountUser getAccountUser() {
        return dbService.getAccountUser();
    }

    public DBAccountUser saveAccountUser(DBAccountUser dbAccountUser) {
        if (dbAccountUser != null) {
            return dbService.saveAccountUser(dbAccountUser);
        }
        return null;
    }

    /**
     * Removes the user and user info rows but leaves tips and adverts; clearAll wipes those too.
     */
    public void clearAccount() {
        dbService.clearAccountUser();
        dbService.clearAccountUserInfo();
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return dbService.getAccountUserInfo();
    }

    public DBAccountUserInfo saveAccountUserInfo(DBAccountUserInfo dbAccountUserInfo) {
        if (dbAccountUserInfo != null) {
            return dbService.saveAccountUserInfo(dbAccountUserInfo);
        }
        return null;
    }

    /**
     * Requires an account user to have been saved already, since the field is set on the row read
     * back from the database. The same holds for every update method below.
     */
    public DBAccountUser updateNickName(String nickName) {
        DBAccountUser dbAccountUser = getAccountUser();
        dbAccountUser.setNickName(nickName);
        return saveAccountUser(dbAccountUser);
    }

    public DBAccountUser updateMobile(String mobile) {
        DBAccountUser dbAccountUser = getAccountUser();
        dbAccountUser.setMobile(mobile);
        return saveAccountUser(dbAccountUser);
    }

    public DBAccountUser updatePassword(String passWord) {
        DBAccountUser dbAccountUser = getAccountUser();
        dbAccountUser.setPassWord(passWord);
        return saveAccountUser(dbAccountUser);
    }

    /**
     * Works like the user updates, but on the single user info row.
     */
    public DBAccountUserInfo updateRealName(String realName) {
        DBAccountUserInfo dbAccountUserInfo = getAccountUserInfo();
        dbAccountUserInfo.setRealName(realName);
        return saveAccountUserInfo(dbAccountUserInfo);
    }

    public DBAccountUserInfo updateGender(short gender) {
        DBAccountUserInfo dbAccountUserInfo = getAccountUserInfo();
        dbAccountUserInfo.setGender(gender);
        return saveAccountUserInfo(dbAccountUserInfo);
    }

    public DBAccountUserInfo updateBirthday(long birthday) {
        DBAccountUserInfo dbAccountUserInfo = getAccountUserInfo();
        dbAccountUserInfo.setBirthday(birthday);
        return saveAccountUserInfo(dbAccountUserInfo);
    }

    public DBAccountUserInfo updateDrivingExperience(long drivingExperience) {
        DBAccountUserInfo dbAccountUserInfo = getAccountUserInfo();
        dbAccountUserInfo.setDrivingExperience(drivingExperience);
        return saveAccountUserInfo(dbAccountUserInfo);
    }

    public DBAccountUserInfo updateFaceImageUrl(String faceImageUrl) {
        DBAccountUserInfo dbAccountUserInfo = getAccountUserInfo();
        dbAccountUserInfo.setFaceImageUrl(faceImageUrl);
        return saveAccountUserInfo(dbAccountUserInfo);
    }

    public synchronized void clearAll() {
        clearAccount();
        clearStreamTips();
        clearAdvertHomeHeroes();
    }

    public List<DBAccountHomeStreamTip> getStreamTips() {
        return dbService.getStreamTips();
    }

    /**
     * With reset true the table is emptied first, so only the given tips remain. With false, each
     * tip is inserted or replaces the stored tip with the same key: stored tips 1 and 2 plus given
     * tips 2 and 3 leave 1, 2 and 3. The list must not be null. Returns every stored tip, not only
     * the given ones.
     */
    public List<DBAccountHomeStreamTip> saveStreamTips(List<DBAccountHomeStreamTip> list, boolean reset) {
        if (reset) {
            clearStreamTips();
        }
        for (DBAccountHomeStreamTip dbAccountHomeStreamTip : list) {
            dbService.saveStreamTip(dbAccountHomeStreamTip);
        }
        return dbService.getStreamTips();
    }

    public void clearStreamTips() {
        dbService.clearStreamTips();
    }

    public void deleteStreamTip(long id) {
        dbService.deleteStreamTip(id);
    }

    public List<DBValidAdvertHomeHero> getAdvertHomeHeroes() {
        return dbService.getAdvertHomeHeroes();
    }


    /**
     * Always clears first, so the stored heroes become exactly the given list; a null or empty
     * list leaves the table empty.
     */
    public void saveAdvertHomeHeroes(List<DBValidAdvertHomeHero> list) {
        clearAdvertHomeHeroes();
        dbService.saveAdvertHomeHeroes(list);
    }

    public void clearAdvertHomeHeroes() {
        dbService.clearAdvertHomeHeroes();
    }
}
