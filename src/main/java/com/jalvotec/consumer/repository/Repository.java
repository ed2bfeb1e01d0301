/*
 * Holds app model objects in a process-wide singleton, cached in a map and saved with Java
 * serialization to a private file named after each key. get checks the map first and falls back to
 * reading the file, caching any non-null result; set updates the map and then rewrites the file.
 * Read and write failures are logged and swallowed, so a failed read looks like a missing value.
 */
package com.jalvotec.consumer.repository;

import android.content.Context;

import com.jalvotec.consumer.logging.LogglyProvider;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Repository {

    private static Repository instance;

    public static final String WORKSHOP_OBJECT_KEY = "workshop";
    public static final String FEED_OBJECT_KEY = "feed";
    public static final String FEEDS_OBJECT_KEY = "feeds";
    public static final String ROLLOUT_FLAGS_OBJECT_KEY = "rollout";

    // "CACHE"
    private Map<String, Object> modelMap;

    private Repository() {
        this.modelMap = new HashMap<>();
    }

    /**
     * The cast is unchecked, so a wrong T surfaces as a ClassCastException in the caller. A null
     * read is not cached, so a missing file is read again on every call.
     */
    public <T> T get(Context context, String key) {
        Object ret = modelMap.get(key);
        if (ret != null) {
            return (T) ret;
        } else {
            ret = readObject(context, key);
            if (ret != null)
                modelMap.put(key, ret);

            return (T) ret;
        }
    }

    /**
     * The map is updated even if the write fails or context is null, in which case the value lasts
     * only for this process; to reach the file, the object must be Serializable.
     */
    public <T> void set(Context context, String key, T object) {
        modelMap.put(key, object);
        writeObject(context, key, object);
    }

    /**
     * Synchronized so that lazy creation yields a single instance even when first called from
     * several threads.
     */
    public static synchronized Repository getInstance() {
        if (instance == null) {
            instance = new Repository();
        }

        return instance;
    }

    private <T> void writeObject(Context context, String key, T object) {
        if (context == null) {
            LogglyProvider.e("can't write " + key + ", context is null");
            return;
        }

        // MODE_PRIVATE replaces any earlier file for this key, so the file holds only the latest
        // object.
        try (
            FileOutputStream fos = context.getApplicationContext().openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(object);
            os.close();
            fos.close();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private <T> T readObject(Context context, String key) {
        if (context == null) {
            LogglyProvider.e("can't read " + key + ", context is null");
            return null;
        }

        try (FileInputStream fis = context.getApplicationContext().openFileInput(key);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            T ret = (T) is.readObject();
            is.close();
            fis.close();

            return ret;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return null;
    }
}
