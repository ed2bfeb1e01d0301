/*
 * Provides a static upgrade entry point that takes a database and a version range; its body is
 * empty.
 */
package com.jalvotec.consumer.db;

import android.database.sqlite.SQLiteDatabase;

public class DBUpgradeManager {

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
