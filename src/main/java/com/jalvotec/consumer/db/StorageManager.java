/*
 * Keeps one process-wide manager that owns the SQLiteOpenHelper and hands out a single shared,
 * reference-counted database connection. The TABLES registry drives schema work: on create or
 * upgrade, the helper builds each registered storage class through reflection and forwards the
 * call to it. initializeInstance must run before getInstance; building any storage through its
 * Context constructor does that. getStorage creates a fresh storage instance each time, but only
 * for classes in the registry.
 */
package com.jalvotec.consumer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvotec.android.common.utils.Logger;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StorageManager {
    /**
     * The order here sets the order of table creation and upgrade, and each class needs a no-arg
     * constructor that newInstance can reach.
     */
    private static final Class<? extends BaseStorage>[] TABLES = new Class[]{
        FeedStorage.class,
        ScanStorage.class
    };

    private static final List<Class<? extends BaseStorage>> TABLES_SET = Arrays.asList(TABLES);

    private static Logger log = Logger.getLogger(StorageManager.class).setLogLevel(1);

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = DbVersions.SCAN_ADD_USER_TAGGING;
        private static final String DATABASE_NAME = "cp.consumer.db";

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * A failure for one table is logged and swallowed, so the remaining tables are still
         * created but that one is skipped.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            log.d("on create");

            for (Class clazz : TABLES) {
                try {
                    log.d("on create: " + clazz.getSimpleName());
                    BaseStorage dba = (BaseStorage)clazz.newInstance();
                    dba.onCreate(db);
                } catch (Exception e) {
                    log.e("failed to instantiate table: " + clazz.getSimpleName(), e);
                }
            }
        }

        /**
         * Unlike onCreate, a failure here is rethrown, as are exceptions from a table's own
         * onUpgrade, so they all leave the helper.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.d("on update: " + oldVersion + ", " + newVersion);

            for (Class clazz : TABLES) {
                log.d("on update: " + clazz.getSimpleName());

                BaseStorage dba = null;
                try {
                    dba = (BaseStorage) clazz.newInstance();
                } catch (InstantiationException e) {
                    log.e("failed to instantiate table: " + clazz.getSimpleName(), e);
                    throw new RuntimeException("failed to instantiate table: " + clazz.getSimpleName(), e);
                } catch (IllegalAccessException e) {
                    log.e("failed to instantiate table: " + clazz.getSimpleName(), e);
                    throw new RuntimeException("failed to instantiate table: " + clazz.getSimpleName(), e);
                }

                dba.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }

    private static StorageManager instance;

    /**
     * This field is static and is set only once, with the Context from the first
     * initializeInstance call.
     */
    private static SQLiteOpenHelper databaseHelper;
    private SQLiteDatabase databaseWrite;
    private SQLiteDatabase databaseRead;

    private AtomicInteger openWriteCounter = new AtomicInteger();
    private AtomicInteger openReadCounter = new AtomicInteger();

    /**
     * Later calls with another Context change nothing, because the helper made on the first call
     * is kept.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            log.d("initializing database manager instance");
            instance = new StorageManager();
            databaseHelper = new DatabaseHelper(context);
        }
    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(StorageManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(Context context) method first.");
        }

        return instance;
    }

    /**
     * Counts holders: the first open gets the connection and later opens reuse it. For example,
     * open, open and close leave the count at 1 with the connection still open.
     */
    public synchronized SQLiteDatabase openDatabaseWrite() {
        if (openWriteCounter.incrementAndGet() == 1) {
            // Opening new database
            log.d("open writable database instance");
            databaseWrite = databaseHelper.getWritableDatabase();
        }

        return databaseWrite;
    }

    /**
     * The connection closes only when the count falls back to exactly 0, that is, when the last
     * holder releases it.
     */
    public synchronized void closeDatabaseWrite() {
        if (openWriteCounter.decrementAndGet() == 0) {
            // Closing database
            log.d("close database instance");
            databaseWrite.close();
        }
    }

    /**
     * Read opens and closes go through the write counter, so each read open must be balanced by
     * closeDatabaseRead.
     */
    public synchronized SQLiteDatabase openDatabaseRead() {
        // reads share the writable connection
        return openDatabaseWrite();
    }

    public synchronized void closeDatabaseRead() {
        // reads share the writable connection
        closeDatabaseWrite();
    }

    /**
     * Registration is checked first; the class must also have a public constructor taking a
     * Context, and any failure in it is wrapped in a RuntimeException.
     */
    public static <T extends BaseStorage> T getStorage(Context context, Class<T> clazz) {

        if (!TABLES_SET.contains(clazz)) {
            throw new RuntimeException("you must define " + clazz.getSimpleName() + " in TABLES");
        }

        try {
            Constructor constructor = clazz.getConstructor(Context.class);
            return (T)constructor.newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("table class must implement constructor(context)", e);
        }
    }

}
