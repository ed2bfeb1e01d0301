/*
 * Abstract base for per-table storage classes: the Context constructor sets up the shared
 * StorageManager before it sets the flag, while the no-arg constructor leaves the flag false.
 */
package com.jalvotec.consumer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseStorage {

    protected boolean isDatabaseManagerInitialized = false;

    /**
     * StorageManager uses this form through reflection in onCreate and onUpgrade, where the
     * manager already exists.
     */
    protected BaseStorage() {}

    // init db in here
    protected BaseStorage(Context context) {
        StorageManager.initializeInstance(context);
        isDatabaseManagerInitialized = true;
    }

    public abstract void onCreate(SQLiteDatabase db);
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public abstract void clean();

}
