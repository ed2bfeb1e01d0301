/*
 * Upgrades stored preferences according to the version Prefs reports. At version 1 it renames
 * every key that starts with the user's email so that it starts with the user ID, keeping each
 * value and its type, and then records version 2. Any other version leaves the data untouched.
 */
package com.jalvotec.consumer.utils;

import android.content.SharedPreferences;

import com.jalvotec.common.utils.StringUtils;

import java.util.Map;
import java.util.Set;

public class PreferencesMigration {

    public static void migrate(Prefs prefs) {
        handleV1(prefs);
    }

    private static void handleV1(Prefs prefs) {
        if (prefs.getVersion() == 1) {
            migrateFromUserEmailToUserId(prefs);
        }
    }

    private static void migrateFromUserEmailToUserId(Prefs prefs) {

        // Without both an email and an ID the rename cannot be done, so it returns before the
        // version is bumped; the version stays 1 and the migration is tried again on the next
        // call.
        if (StringUtils.isEmpty(prefs.getUserID()) || StringUtils.isEmpty(prefs.getUserEmail())) {
            return;
        }

        String email = prefs.getUserEmail();
        String userID = prefs.getUserID();

        SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();

        // get all
        Map<String, ?> allEntries = prefs.getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith(email)) {
                // Only the prefix is swapped: with email "ab" and ID "42", key "ab_goal" becomes
                // "42_goal".
                String newKey = userID + entry.getKey().substring(email.length());
                Object value = entry.getValue();

                // Each value is re-put with the setter for its runtime type, since
                // SharedPreferences stores typed values; a Set is treated as a Set of String.
                if (value instanceof Boolean) {
                    editor.putBoolean(newKey, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(newKey, (Float) value);
                } else if (value instanceof Long) {
                    editor.putLong(newKey, (Long) value);
                } else if (value instanceof Integer) {
                    editor.putInt(newKey, (Integer) value);
                } else if (value instanceof String) {
                    editor.putString(newKey, (String) value);
                } else if (value instanceof Set) {
                    //noinspection unchecked
                    editor.putStringSet(newKey, (Set<String>) value);
                }

                editor.remove(entry.getKey());
            }
        }

        // getAll supplied the entries to iterate, while the puts and removes were queued in one
        // editor; commit writes them together synchronously before the version is set to 2.
        editor.commit();

        prefs.setVersion(2);

    }

}
