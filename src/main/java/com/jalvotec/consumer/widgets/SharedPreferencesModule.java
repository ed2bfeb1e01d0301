/*
 * A debug-drawer module that lists every entry of a SharedPreferences as "key: value" text rows
 * under a title, hiding any key that contains one of the ignore substrings. The rows are built
 * once in onCreateView, and the refresh and lifecycle callbacks do nothing, so later preference
 * changes appear only when the view is created again.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.crashlytics.android.Crashlytics;

import io.palaima.debugdrawer.module.DrawerModule;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesModule implements DrawerModule {
    private String title;
    SharedPreferences sp;
    /**
     * Holds substrings, not exact keys: ignoring "token" hides both "auth_token" and
     * "token_expiry".
     */
    HashSet<String> ignoreKeys = new HashSet<>();

    /**
     * @param context used to inflate view
     * @param title   title of this module
     * @param sp      SharedPreferences to display
     * @param ignore  all keys that contain any of the strings in ignore will not be displayed
     */
    public SharedPreferencesModule(Context context, String title, SharedPreferences sp, String... ignore) {
        this.sp = sp;
        this.title = title;
        // A call with no extra arguments passes an empty array, so nothing is ignored.
        if (ignore != null) {
            for (String str : ignore) {
                ignoreKeys.add(str);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.debugdrawer_module_sp, container, false);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        try {
            if (sp != null) {
                Map<String, ?> preferences = sp.getAll();
                Set<String> preferencesKeys = preferences.keySet();
                for (String key : preferencesKeys) {
                    // Null keys are skipped before the substring test, which would fail on them.
                    if (key == null) {
                        continue;
                    }
                    boolean skip = false;
                    for (String k : ignoreKeys) {
                        if (key.contains(k)) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip) {
                        // Each row is built in its own try, so one failing entry, such as a null
                        // value, is logged and skipped while the others still show.
                        try {
                            TextView value = (TextView) inflater.inflate(R.layout.debugdrawer_sp_item, root, false);
                            value.setText(key + ": " + preferences.get(key).toString());
                            root.addView(value);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch returns the title-only layout if reading the preferences fails.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public void onRefreshView() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
