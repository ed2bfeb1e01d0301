/*
 * Shows a two-entry list of languages, applies the tapped one to the locale and the saved
 * preferences, and restarts the app from its initial screen so the new language takes effect. The
 * language saved before the screen opened and the one tapped are kept in fields. On destroy an
 * analytics event is built from them, so isLanguageChanged and newLanguage hold whatever the last
 * tap set.
 */
package com.jalvotec.consumer.activities.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseScioAwareActivity {
    private ListView list;
    private String newLanguage;
    private String oldLanguage;
    /**
     * True only when a tap picked a language different from oldLanguage; it stays false if nothing
     * is tapped.
     */
    private boolean isLanguageChanged = false;
    private ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Falls back to the first supported language when no choice has been saved yet.
        this.oldLanguage = getPrefs().get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        list = (ListView) viewById(R.id.list);
        final List languageList = new ArrayList();
        String english = getString(R.string.english);
        String chinese = getString(R.string.chinese);
        languageList.add(english);
        languageList.add(chinese);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, languageList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View clickedView, final int position, long id) {
                // Entries are compared by their translated display strings, so a tap is mapped
                // back to a code (en or zh) through the same strings that filled the list.
                final String item = (String) languageList.get(position);
                if (item.equals(english)) {
                    LocaleUtils.setLocale(new Locale("en"));
                    getPrefs().set("selected.language", "en");
                    LanguageActivity.this.newLanguage = "en";
                } else if (item.equals(chinese)) {
                    LocaleUtils.setLocale(new Locale("zh"));
                    getPrefs().set("selected.language", "zh");
                    LanguageActivity.this.newLanguage = "zh";

                }
                // Example: with en saved, tapping the Chinese entry gives newLanguage zh and true;
                // tapping English instead gives false.
                LanguageActivity.this.isLanguageChanged = LanguageActivity.this.newLanguage != null
                        && !LanguageActivity.this.newLanguage.equals(LanguageActivity.this.oldLanguage);
                // CLEAR_TASK with NEW_TASK drops the existing back stack, including this screen,
                // so every screen is recreated under the new locale.
                Intent i = AppletsConstants.getInitialAppActivity(LanguageActivity.this, false);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


    }

    @Override
    protected void onDestroy() {
        reportAnalytics();
        super.onDestroy();
    }

    private void reportAnalytics() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Language Changed");
        event.setValue("language_chnaged", isLanguageChanged ? "yes" : "no");
        event.setValue("from_language",oldLanguage);
        event.setValue("to_language", newLanguage);
    }
}
