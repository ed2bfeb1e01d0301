/*
 * Sets up process-wide services when the app starts. It picks the CoolaData key that matches the
 * saved server type, applies the saved or default language, plants a Loggly logging tree and links
 * the push user, then installs a crash handler, starts Crashlytics, creates the base directory and
 * sets the default font. Lifecycle callbacks count started and stopped activities and save a
 * session end time in AnalyticsPrefs. Last, it builds an App Start event from the previous
 * session's figures in AnalyticsPrefs and calls resetVals on them.
 */
package com.jalvotec.consumer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.LocaleUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.cooladata.android.CoolaDataTracker;
import com.cooladata.android.CoolaDataTrackerOptions;
import com.crashlytics.android.Crashlytics;
import com.github.tony19.timber.loggly.LogglyTree;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ScioConsumerApplication extends Application {
    private static final Logger log = Logger.getLogger(ScioConsumerApplication.class).setLogLevel(1);

    private static final String LOGGLY_TOKEN = "LOGGLY_TOKEN_PLACEHOLDER";


    /**
     * Activities currently started, kept static for the process. Going from screen A to B starts B
     * (count 2) before A stops (count 1), so only leaving the app brings it to 0, and then the
     * stop callback saves the current time as the session end.
     */
    private static int activityCount = 0;
    /**
     * Assigned in onCreate before the lifecycle callbacks and reportToAnalytics use it; the crash
     * handler builds its own instance instead.
     */
    private AnalyticsPrefs analyticsPrefs;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded by the code that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Finds the saved server type in server_list and takes the key at the same index in
        // coola_data_keys, so both arrays must stay in the same order. Example: a match at index 1
        // uses coola_data_keys[1]; with no match the key stays null.
        ServerPrefs prefs = new ServerPrefs(this);
        String[] servers = getResources().getStringArray(R.array.server_list);
        String coolaDataKey = null;
        for (int i = 0; i < servers.length; i++) {
            if (servers[i].equals(prefs.getServerType())) {
                coolaDataKey = getResources().getStringArray(R.array.coola_data_keys)[i];
                break;
            }
        }

        CoolaDataTrackerOptions options = new CoolaDataTrackerOptions(coolaDataKey);
        CoolaDataTracker.setup(this, options);

        initLanguage();

        JodaTimeAndroid.init(this);

        initLoggly();
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        Prefs userPrefs = new Prefs(this);

        // Sets the push named user only when a non-empty user ID is stored and no named user is
        // set yet, so an existing one is kept.
        if (!"".equals(userPrefs.getUserID())) {
            if (UAirship.shared().getNamedUser().getId() == null) {
                UAirship.shared().getNamedUser().setId(userPrefs.getUserID());
            }
        }
        //catch crash cases

        Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(getApplicationContext());
                analyticsPrefs.setClosureReason("crashed");
                log.e("CRASH: " + e.getMessage(), e);
                System.exit(2);
            }
        };
        // The handler is set as the default for all threads. It records crashed as the closure
        // reason, which the next launch reads into its App Start event, then logs the throwable
        // and ends the process with status 2.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        initCrashlytics();

        if (!Global.BASE_DIR.exists()) {
            Global.BASE_DIR.mkdirs();
        }

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Nexa-Light.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        analyticsPrefs = new AnalyticsPrefs(getApplicationContext());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--activityCount <= 0) {
                    analyticsPrefs.setSessionEnd(System.currentTimeMillis());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        reportToAnalytics();
    }

    /**
     * Reads the language saved under selected.language, falling back to the device language; a
     * code not in Global.SUPPORTED_LANGUAGES is replaced by the first supported one, then the
     * locale is applied to the base context's current configuration.
     */
    private void initLanguage() {
        Prefs prefs = new Prefs(this);

        String language = prefs.get("selected.language", Locale.getDefault().getLanguage());
        if (!Global.SUPPORTED_LANGUAGES.contains(language)) {
            language = Global.SUPPORTED_LANGUAGES.get(0);
        }
        Locale locale = new Locale(language);
        LocaleUtils.setLocale(locale);

        LocaleUtils.updateConfig(this, getBaseContext().getResources().getConfiguration());
    }

    /**
     * Each new configuration goes through LocaleUtils.updateConfig so the locale chosen at startup
     * is applied to it too.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }

    private void initLoggly() {
        Timber.plant(new LogglyTree(LOGGLY_TOKEN));
    }

    /**
     * Starts Crashlytics through Fabric, then tags reports with the user's email, ID and name only
     * when a stored user model has a non-empty ID; the name is first and last name joined by one
     * space.
     */
    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());

        Prefs prefs = new Prefs(this);
        UserModel userModel = prefs.getUserModel();
        if (userModel != null && !StringUtils.isEmpty(userModel.getId())) {

            Crashlytics.setUserEmail(prefs.getUserEmail());
            Crashlytics.setUserIdentifier(prefs.getUserID());
            Crashlytics.setUserName(userModel.getFirstName() + " " + userModel.getLastName());
        }
    }

    /**
     * Fills the event from figures AnalyticsPrefs kept for the previous session, then calls
     * resetVals, so every read must stay before the reset and analyticsPrefs must already be
     * assigned.
     */
    protected void reportToAnalytics() {
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("App Start");
        analyticsEvent.setValue("source", "icon_launch");
        analyticsEvent.setValue("last_session_logged_status", analyticsPrefs.getLastSessionLoggedIn() ? "logged_in" : "not_logged_in");

        // Integer division drops partial minutes: a session from 1,000,000 to 1,150,000 ms is
        // 150,000 ms, then 150 s, then 2 minutes.
        String lastSessionDurationInMinutes = (analyticsPrefs.getLastSessionEnd() - analyticsPrefs.getLastSessionStart()) / 1000 / 60 + "";
        analyticsEvent.setValue("last_session_duration_in_minutes", lastSessionDurationInMinutes);
        analyticsEvent.setValue("last_session_number_of_samples", analyticsPrefs.getSampleNum());
        analyticsEvent.setValue("last_session_number_of_sampling_errors", analyticsPrefs.getSampleErrorNum());
        analyticsEvent.setValue("last_session_number_of_uploading_errors", analyticsPrefs.getUploadErrorNum());
        analyticsEvent.setValue("last_session_closure_reason", analyticsPrefs.getClosureReason());
        analyticsEvent.setValue("last_session_last_screen_name", analyticsPrefs.getLastScreenName());
        analyticsEvent.setValue("number_of_mini_applets", analyticsPrefs.getLastSessionNumberOfMiniApplets());
        analyticsEvent.setValue("number_of_draft_mini_applets", analyticsPrefs.getLastSessionNumberOfMiniAppletsDrafts());
        analyticsEvent.setValue("number_of_active_mini_applets", analyticsPrefs.getLastSessionNumberOfMiniAppletsActive());

        analyticsPrefs.resetVals();
    }
}
