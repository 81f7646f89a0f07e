/*
 * Keeps local media items in two databases: the main table in the app database from DbService, and
 * a mirror index database in a hidden folder inside the gallery directory on external storage. The
 * mirror is opened only when external storage is mounted and write permission is granted.
 * Otherwise indexDao and loadLatch stay null, and every method uses the main table alone without
 * waiting. When both are opened, a background thread reconciles them once, and every public
 * accessor blocks on loadLatch until that is done. Writes go to both tables, and any failure on
 * the mirror deletes it, leaving the main table alone in use.
 */
package com.mibetro.midrive.app.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.dao.DBLocalMediaItemDao;
import com.mibetro.midrive.app.dao.DaoMaster;
import com.mibetro.midrive.app.model.DBLocalMediaItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LocalMediaCache {
    private static final String TAG = "d";
    /**
     * Schema version of the mirror file; onUpgrade below moves older files up to it.
     */
    private static final int DB_VERSION = 3;

    private static LocalMediaCache instance;

    public static LocalMediaCache getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMediaCache(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;
    private DBLocalMediaItemDao mainDao;
    /**
     * Null when the mirror was never opened, failed to open, or was dropped by resetIndex.
     */
    private DBLocalMediaItemDao indexDao;

    /**
     * Counted down once by the sync thread; stays null when no sync was started.
     */
    private CountDownLatch loadLatch;

    private LocalMediaCache(Context context) {
        this.context = context;
        mainDao = DbService.getInstance(context).getLocalMediaItemDao();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File gallery = new File(Environment.getExternalStorageDirectory(), MiDrive.getInstance(context).getDefaultDirectory());
            if (!gallery.exists()) {
                gallery.mkdirs();
            }
            // The mirror lives in a hidden folder named after the package plus _db, with the
            // database file index.db inside it.
            File indexFile = new File(gallery, '.' + context.getPackageName() + "_db");
            if (!indexFile.exists()) {
                indexFile.mkdirs();
            }
            indexFile = new File(indexFile, "index.db");
            // Passing an absolute path makes SQLiteOpenHelper open this external file instead of
            // one in the app's own database folder.
            SQLiteOpenHelper sqLiteOpenHelper = new SQLiteOpenHelper(context, indexFile.getAbsolutePath(), null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    DBLocalMediaItemDao.createTable(db, false);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // A version 1 file is rebuilt empty; a version 2 file keeps its rows and gets
                    // the two added columns.
                    if (oldVersion == 1) {
                        DBLocalMediaItemDao.dropTable(db, true);
                        DBLocalMediaItemDao.createTable(db, true);
                    } else if (oldVersion <= 2) {
                        db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"DEVICE_ID\" TEXT;");
                        db.execSQL("ALTER TABLE \"LocalGallery\" ADD \"FROM\" INTEGER;");
                    }
                }
            };
            try {
                indexDao = new DaoMaster(sqLiteOpenHelper.getWritableDatabase()).newSession().getDBLocalMediaItemDao();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    resetIndex();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            syncDatabases();
        }
    }

    // Copies items in the background from whichever database has them into the other one.
    private void syncDatabases() {
        // Created before the thread starts, so accessors called right after the constructor wait
        // on it.
        loadLatch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DBLocalMediaItem> mainList = mainDao.loadAll();
                    List<DBLocalMediaItem> indexList = indexDao.loadAll();
                    // Main wins when it has rows: the mirror is refilled only if its count
                    // differs. For example, main 5 and index 3 writes all 5 into the index, while
                    // counts of 5 and 5 copy nothing even if the contents differ. Main is restored
                    // from a non-empty index only when main is empty.
                    if (mainList != null && mainList.size() != 0) {
                        if (indexList == null || indexList.size() != mainList.size()) {
                            for (DBLocalMediaItem dbLocalMediaItem : mainList) {
                                indexDao.insertOrReplace(dbLocalMediaItem);
                            }
                        }
                    } else if (indexList != null && indexList.size() > 0) {
                        for (DBLocalMediaItem dbLocalMediaItem : indexList) {
                            mainDao.insertOrReplace(dbLocalMediaItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Placed after the catch so that waiting callers are released even when loading or
                // copying fails.
                loadLatch.countDown();
            }
        }).start();
    }

    // Deletes the external index database files and stops using it.
    public void resetIndex() throws IOException {
        // Closes the mirror's connection before its files are deleted.
        if (indexDao != null) {
            indexDao.getDatabase().close();
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File gallery = new File(Environment.getExternalStorageDirectory(), MiDrive.getInstance(context).getDefaultDirectory());
            if (!gallery.exists()) {
                gallery.mkdirs();
            }
            File indexDir = new File(gallery, '.' + context.getPackageName() + "_db");
            if (indexDir.exists()) {
                File indexFile = new File(indexDir, "index.db");
                File indexJournal = new File(indexDir, "index.db-journal");
                indexFile.delete();
                indexJournal.delete();
            }
        }
        // Cleared even when storage is unavailable and the files remain, so later writes skip the
        // mirror.
        indexDao = null;
    }

    public DBLocalMediaItem getLocalMediaItem(String name) {
        try {
            // Waits for the one-time sync so reads see rows restored from the mirror; if
            // interrupted, the read goes ahead without waiting.
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mainDao.load(name);
    }

    public List<DBLocalMediaItem> getLocalMediaItemsByType(short type) {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns items of one type, newest first by creation timestamp.
        return mainDao.queryBuilder().where(DBLocalMediaItemDao.Properties.Type.eq(type)).orderDesc(DBLocalMediaItemDao.Properties.CreateTimeStamp).list();
    }

    public DBLocalMediaItem saveLocalMediaItem(DBLocalMediaItem dbLocalMediaItem) {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The mirror is written first. If that fails, the mirror is deleted and the main write
        // still happens, so the main table stays the full record.
        if (indexDao != null) {
            try {
                indexDao.insertOrReplace(dbLocalMediaItem);
            } catch (Exception e) {
                try {
                    resetIndex();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        mainDao.insertOrReplace(dbLocalMediaItem);
        // The name is the key, so the stored row is read back by it.
        return mainDao.load(dbLocalMediaItem.getName());
    }

    public void deleteLocalMediaItem(DBLocalMediaItem dbLocalMediaItem) {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (indexDao != null) {
            try {
                indexDao.delete(dbLocalMediaItem);
            } catch (Exception e) {
                try {
                    resetIndex();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        mainDao.delete(dbLocalMediaItem);
    }

    public void deleteLocalMediaItemByKey(String name) {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Here the main table changes before the mirror, the reverse of save and delete; a mirror
        // failure again drops the mirror.
        mainDao.deleteByKey(name);
        if (indexDao != null) {
            try {
                indexDao.deleteByKey(name);
            } catch (Exception e) {
                try {
                    resetIndex();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void clearLocalMediaItems() {
        try {
            if (loadLatch != null) {
                loadLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mainDao.deleteAll();
        if (indexDao != null) {
            try {
                indexDao.deleteAll();
            } catch (Exception e) {
                try {
                    resetIndex();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
