/*
 * Keeps analytics counters, flags, timestamps and strings in one private SharedPreferences file,
 * so they last between app sessions until they are read and reported. Callers build an
 * AnalyticsPrefs from any Context. The constructor binds to the application context's preferences,
 * and every accessor then reads from or writes to that one store. Setters open a fresh editor and
 * commit it at once, getters fall back to a fixed default when a key was never written, and inc
 * methods read the current value, add to it and write it back. Onboarding data moves as a whole
 * through the OnboardingAnalytics holder, while other values use a getter and setter per key or
 * the generic key-based set, get and increment methods.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.consumer.model.FeedModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Each instance only wraps the named preferences store, so instances built in different places
 * read and change the same stored values.
 */
public class AnalyticsPrefs {

    /**
     * Name of the preferences file. Changing it points every accessor at a new, empty file, so all
     * getters return their defaults until they are written again.
     */
    private static final String FILE_NAME = "scio.prefs.analytics";

    /**
     * Key strings for the store. All keys share one flat namespace in the file, whichever nested
     * class holds them, so each string must stay distinct; two constants with the same text would
     * overwrite each other's value. A key must also always be read with the type it was written
     * with, because SharedPreferences throws ClassCastException when, for example, getInt meets a
     * stored long.
     */
    public final class Keys {

        public static final String LAST_SESSION_START = "last_session_start";
        public static final String LAST_SESSION_END = "last_session_end";
        /**
         * Dotted and underscored spellings are both used as they stand. The text is the stored
         * key, so changing a constant's value leaves data saved under the old text unreachable.
         */
        public static final String LAST_SESSION_LOGGED_IN = "last.session.logged.in";
        public static final String LAST_SESSION_SAMPLES_NUM = "last.session.number.of.samples";
        public static final String LAST_SESSION_SAMPLES_ERROR_NUM = "last.session.number.of.sampling.errors";
        public static final String LAST_SESSION_UPLOAD_ERROR_NUM = "last.session.number.of.uploading.errors";
        public static final String SCAN_PRESSED = "scan_pressed";
        public static final String BT_SEND = "bt_send";
        public static final String BT_RECEIVED = "bt_received";
        public static final String RESULT_RECEIVED = "result_received";
        public static final String TOTAL_RES_TIME = "total_response_time";

        public static final String LAST_SESSION_SCREEN_NAME = "last_session_last_screen_name";
        public static final String LAST_SESSION_CLOSURE_REASON = "last_session_closure_reason";
        public static final String IS_FIRST_APPLET_SCAN = "first.applet.scan";
        /**
         * Used only as a suffix. The tooltip flags are stored per feed item under the item's
         * title, a dot and this text, and clearInfoTooltipClicked finds them by matching the end
         * of each key.
         */
        public static final String INFO_TOOLTIP_IN_HOME_CLICKED = "info.tooltip.click";

        public static final String BT_CONNECTED_BY = "bt_connected_by";
        public static final String BT_DEVICE_TYPE = "bt_device_type";
        public static final String BT_FAILURES = "bt_failures";
        /**
         * Both values are plain longs written directly by their setters; this class does not
         * convert units or add to them.
         */
        public static final String BT_CONNECTION_CONNECTED_TIME_IN_SECORDS = "bt_connection_seconds_connected";
        public static final String BT_CONNECTION_DISCONNECTED_TIME_IN_SECORDS = "bt_connection_seconds_disconnected";
        public static final String LAST_SESSION_NUM_OF_MINI_APPLETS = "last.session.number.of.mini.applets";
        public static final String LAST_SESSION_NUM_OF_MINI_APPLETS_DRAFTS = "last.session.number.of.mini.applets.draft";
        public static final String LAST_SESSION_NUM_OF_MINI_APPLETS_ACTIVE = "last.session.number.of.mini.applets.active";
        public static final String HIGH_SAMPLES = "high_samples";
        public static final String WEAK_SAMPLES = "weak_samples";
        public static final String DELETED_SAMPLES = "deleted_samples";

        /**
         * These three keys are cleared together in one commit by resetFinishedApplet.
         */
        public static final String APP_FINISHED_APPLET_NAME = "applet_name";
        public static final String APP_FINISHED_NUMBER_OF_ERRORS = "app_finished_num_of_errors";
        public static final String APP_FINISHED_NUMBER_OF_SERIALS_SCAN = "num_of_serial_scans";

        /**
         * Keys for the onboarding snapshot. setOnboardingAnalytics writes them and
         * getOnboardingAnalytics reads them, so adding a key here needs a matching field in
         * OnboardingAnalytics and a line in both methods.
         */
        public final class Onboarding{
            public static final String NUMBER_OF_MY_SCIO_WONT_TUN_ON = "num_my_scio_not_on";
            public static final String BUY_SCIO = "buy_scio";
            public static final String PAIRING_SCREEN_TIME = "pairing_screen_spent_time";
            public static final String IS_BT_ON_WHEN_USER_TAPPED_LETS_PAIR = "is_BT_on";
            public static final String NUMBER_OF_NO_SCIOS_FOUND = "num_no_scio_found";
            public static final String NUMBER_OF_RESET_BT = "num_reset_BT";
            public static final String NUMBER_OF_SCIO_NOT_LISTED_CLICKED = "num_scio_not_listed";
            public static final String TIME_TOOK_TO_CONNECT = "time_to_connect";

            public static final String NUMBER_OF_HOW_DO_I_KNOW_CLICKED = "num_calibrate_how_do_i_know";
            public static final String NUMBER_OF_TIMES_SCIO_DISCONNECTED_IN_FIRST_GUIDE = "num_times_SCiO_disconnected";
            public static final String NUMBER_OF_INVALID_CALIBRATION = "num_invalid_calibration";
            public static final String TIME_TOOK_TO_FROM_FIRST_CALIBRATION_TO_FIRST_SCAN = "time_to_calibrate";
            public static final String TIME_TOOK_TO_FROM_FIRST_SCAN_TO_CONGRADULATIONS_SCREEN = "time_to_first_scan";

            public static final String NUMBER_OF_SCAN_ERRORS = "num_of_errors";
            public static final String NUMBER_OF_HIGH_AMBIENT = "num_of_high_ambient";
            public static final String NUMBER_OF_WEAK_SIGNAL = "num_of_low_intensity";
            public static final String GRAPH_QUESTION_MARK_CLICKED = "graph_question_mark";
            public static final String TERMINATED_BY = "terminated_by";
            public static final String NUMBER_OF_SHARES = "num_of_shares";
            public static final String TIME_TOOK_FULL_PROCESS = "time_to_start_up";
            public static final String TIME_TO_SUCCESS_CALIBRATION = "time_to_success_calibration";

            /**
             * These three hold start times as longs and read back as 0L when absent.
             */
            public static final String TIME_STARTED = "time_started";
            public static final String TIME_STARTED_CALIBRATION = "time_started_calibration";
            public static final String TIME_STARTED_SCAN = "time_started_scan";
        }

        public final class PreviousScans {
            public static final String NUMBER_OF_VIEWED_SCANS = "previous_scans_num_of_viewed_scans";
            public static final String DELETE_LAST_SCAN = "previous_scans_delete_last_scan";
        }

        /**
         * Keys for the cached-scanning tallies. DURATION is only ever replaced, while the three
         * counts also have inc methods that add to the stored total.
         */
        public final class CachedScanning {
            public static final String DURATION = "cached_duration";
            public static final String NUMBER_OF_SCANS = "cached_scans";
            public static final String NUMBER_OF_NOTES = "cached_notes";
            public static final String NUMBER_OF_IMAGES = "cached_images";
        }

        /**
         * Despite its name, this key holds whatever start value is passed to
         * setMyScansTimeStarted.
         */
        public static final String TIME_SPENT_IN_MY_SCANS = "my_scans_time";
        public static final String MY_SCANS_VIEWED = "my_scans_viewed";
        public static final String MY_SCANS_DELETED = "my_scans_deleted";
        public static final String VIDEO_WATCHED_PERCANTAGE = "video_watched_percentage";

        public final class ProduceSelectorBI {
            public static final String BRIX_I_CLICKED = "brix.i.clicked";
            public static final String VIEW_ALL_CLICKED = "view.all.clicked";
            public static final String SCAN_HISTORY_LOG_CLICKED = "scan.log.clicked";
            /**
             * Read with "home" as its default, so an unset value reports as home rather than as
             * empty.
             */
            public static final String GENERATED_BY = "produce.selector.generated.by";
            public static final String TASTE = "produce.selector.taste";
            public static final String LOCATION = "produce.selector.location";
        }

        public final class BuildMiniAppletBI{
            /**
             * Stored per collection under its id, a dot and this text, so each collection keeps
             * its own watched flag.
             */
            public static final String WORKSHOP_GUIDE_WATCHED = "workshop.guide.viewed";
        }

        public final class ProduceSelectorSeriesBI {
            public static final String NUMBER_OF_SCANS = "produce.selector.series.number.of.scans";
            public static final String SEND_EVENT = "produce.selector.series.send.event";
        }

        /**
         * The BodyFat and BodyFatGuest keys have no dedicated accessors in this class. They can be
         * used through the generic set, get and increment methods, which take the key string
         * directly.
         */
        public final class BodyFat{
            public static final String NUM_OF_TOTAL_SCANS = "body.fat.total.scans";
            public static final String NUM_OF_GUEST_SCANS = "body.fat.guest.scans";
            public static final String NUM_OF_USER_SCANS = "body.fat.user.scans";
            public static final String NUM_OF_DELETED_SCANS = "body.fat.deleted.scans";
            public static final String NUM_OF_SHARES = "body.fat.shares";
            public static final String NUM_OF_IMAGES = "body.fat.images";
            public static final String NUM_OF_NOTES = "body.fat.notes";
            public static final String RESULTS = "body.fat.result";
            public static final String MIN_RESULT = "body.fat.min.result";
            public static final String MAX_RESULT = "body.fat.max.result";
            public static final String BODY_FAT_I = "body.fat.i.clicked";
            public static final String BODY_RMR_I = "body.fat.rmr.i.clicked";
            public static final String BODY_COMPOSITION_I = "body.fat.composition.i.clicked";
            public static final String SEND_EVENT = "body.fat.send.event";
            public static final String PROFILE_UPDATED = "body.fat.profile.updated";
            public static final String POPUP_APPEARED = "body.fat.popup.appeared";
            public static final String POPUP_DONT_SHOW = "body.fat.popup.dont.show";
        }

        public final class BodyFatGuest{
            public static final String NUM_OF_SCANS = "body.fat.guest.num.scans";
            public static final String NUM_OF_DELETED_SCANS = "body.fat.guest.deleted.scans";
            public static final String NUM_OF_SHARES = "body.fat.guest.shares";
            public static final String NUM_OF_IMAGES = "body.fat.guest.images";
            public static final String NUM_OF_NOTES = "body.fat.guest.notes";
            public static final String RESULTS = "body.fat.guest.result";
            public static final String MIN_RESULT = "body.fat.guest.min.result";
            public static final String MAX_RESULT = "body.fat.guest.max.result";
            public static final String BODY_FAT_I = "body.fat.guest.i.clicked";
            public static final String BODY_RMR_I = "body.fat.guest.rmr.i.clicked";
            public static final String BODY_COMPOSITION_I = "body.fat.guest.composition.i.clicked";
            public static final String SEND_EVENT = "body.fat.guest.send.event";
        }
    }

    /**
     * The single backing store, assigned once in the constructor. Every accessor goes through it,
     * either directly or through edit().
     */
    private SharedPreferences sp;

    //########################################################################
    //############              start BI                      ################
    //########################################################################

    public void resetOnboardingAnalytics() {
        // Writes a snapshot of default values instead of removing keys. Afterwards every
        // onboarding key exists with 0, false or "Not_terminated", which matches what
        // getOnboardingAnalytics returns for missing keys.
        setOnboardingAnalytics(new OnboardingAnalytics());
    }

    /**
     * Puts every field of the snapshot into one editor and commits once, so the whole snapshot is
     * applied in a single atomic write. The argument must be non-null because its fields are read
     * directly. A null terminatedBy removes that key, since putString with null acts as remove,
     * and the next read then returns "Not_terminated".
     */
    public void setOnboardingAnalytics(OnboardingAnalytics onboardingAnalytics) {
        edit().putInt(Keys.Onboarding.NUMBER_OF_MY_SCIO_WONT_TUN_ON, onboardingAnalytics.numberOfTimesUserClickedScioWontTurnOn)
        .putBoolean(Keys.Onboarding.BUY_SCIO, onboardingAnalytics.isBuyScioClicked)
        .putLong(Keys.Onboarding.PAIRING_SCREEN_TIME, onboardingAnalytics.timeSpentInPairingScreen)
        .putBoolean(Keys.Onboarding.IS_BT_ON_WHEN_USER_TAPPED_LETS_PAIR, onboardingAnalytics.isBluetoothOn)
        .putInt(Keys.Onboarding.NUMBER_OF_NO_SCIOS_FOUND, onboardingAnalytics.numberOfScioNoFound)
        .putInt(Keys.Onboarding.NUMBER_OF_RESET_BT, onboardingAnalytics.numberOfResetBluetooth)
        .putInt(Keys.Onboarding.NUMBER_OF_SCIO_NOT_LISTED_CLICKED, onboardingAnalytics.numberOfTimesUserClickedScioNotListed)
        .putLong(Keys.Onboarding.TIME_TOOK_TO_CONNECT, onboardingAnalytics.timeTookUntilConnectToSCio)
        .putInt(Keys.Onboarding.NUMBER_OF_HOW_DO_I_KNOW_CLICKED, onboardingAnalytics.numberOfTimesUserClickedHowDoIKnow)
        .putInt(Keys.Onboarding.NUMBER_OF_TIMES_SCIO_DISCONNECTED_IN_FIRST_GUIDE, onboardingAnalytics.numberOfTimesScioDisconnected)
        .putInt(Keys.Onboarding.NUMBER_OF_INVALID_CALIBRATION, onboardingAnalytics.numberOfInvalidCalibration)
        .putLong(Keys.Onboarding.TIME_TOOK_TO_FROM_FIRST_CALIBRATION_TO_FIRST_SCAN, onboardingAnalytics.timeTookFromFirstCalibrationScreenToMyFirstScan)
        .putLong(Keys.Onboarding.TIME_TOOK_TO_FROM_FIRST_SCAN_TO_CONGRADULATIONS_SCREEN, onboardingAnalytics.timeTookFromMyFirstScanToCongradulationScreen)
        .putInt(Keys.Onboarding.NUMBER_OF_SCAN_ERRORS, onboardingAnalytics.numberOfScanErrors)
        .putInt(Keys.Onboarding.NUMBER_OF_HIGH_AMBIENT, onboardingAnalytics.numberOfHighAmbient)
        .putInt(Keys.Onboarding.NUMBER_OF_WEAK_SIGNAL, onboardingAnalytics.numberOfWeakSignal)
        .putBoolean(Keys.Onboarding.GRAPH_QUESTION_MARK_CLICKED, onboardingAnalytics.isClickedQuestionMark)
        .putString(Keys.Onboarding.TERMINATED_BY, 	onboardingAnalytics.terminatedBy)
        .putInt(Keys.Onboarding.NUMBER_OF_SHARES, onboardingAnalytics.numberOfShares)
        .putLong(Keys.Onboarding.TIME_TOOK_FULL_PROCESS, onboardingAnalytics.timeFromStartToEnd)
        .putLong(Keys.Onboarding.TIME_TO_SUCCESS_CALIBRATION, onboardingAnalytics.timeToSuccessCalibration)
        .putLong(Keys.Onboarding.TIME_STARTED, onboardingAnalytics.timeStarted)
        .putLong(Keys.Onboarding.TIME_STARTED_CALIBRATION, onboardingAnalytics.timeStartedCalibration)
        .putLong(Keys.Onboarding.TIME_STARTED_SCAN, onboardingAnalytics.timeStartedScan)
        .commit();
    }

    /**
     * Builds a fresh holder and fills each field from its key, using the same defaults as the
     * field initializers in OnboardingAnalytics. On an empty file the result therefore equals new
     * OnboardingAnalytics(). Each read must use the type that setOnboardingAnalytics wrote for
     * that key.
     */
    public OnboardingAnalytics getOnboardingAnalytics() {
        OnboardingAnalytics oa = new OnboardingAnalytics();
        oa.numberOfTimesUserClickedScioWontTurnOn = sp.getInt(Keys.Onboarding.NUMBER_OF_MY_SCIO_WONT_TUN_ON, 0);
        oa.isBuyScioClicked = sp.getBoolean(Keys.Onboarding.BUY_SCIO, false);
        oa.timeSpentInPairingScreen = sp.getLong(Keys.Onboarding.PAIRING_SCREEN_TIME, 0);
        oa.isBluetoothOn = sp.getBoolean(Keys.Onboarding.IS_BT_ON_WHEN_USER_TAPPED_LETS_PAIR, false);
        oa.numberOfScioNoFound = sp.getInt(Keys.Onboarding.NUMBER_OF_NO_SCIOS_FOUND, 0);
        oa.numberOfResetBluetooth = sp.getInt(Keys.Onboarding.NUMBER_OF_RESET_BT, 0);
        oa.numberOfTimesUserClickedScioNotListed = sp.getInt(Keys.Onboarding.NUMBER_OF_SCIO_NOT_LISTED_CLICKED, 0);
        oa.timeTookUntilConnectToSCio = sp.getLong(Keys.Onboarding.TIME_TOOK_TO_CONNECT, 0);
        oa.numberOfTimesUserClickedHowDoIKnow = sp.getInt(Keys.Onboarding.NUMBER_OF_HOW_DO_I_KNOW_CLICKED, 0);
        oa.numberOfTimesScioDisconnected = sp.getInt(Keys.Onboarding.NUMBER_OF_TIMES_SCIO_DISCONNECTED_IN_FIRST_GUIDE, 0);
        oa.numberOfInvalidCalibration = sp.getInt(Keys.Onboarding.NUMBER_OF_INVALID_CALIBRATION, 0);
        oa.timeTookFromFirstCalibrationScreenToMyFirstScan = sp.getLong(Keys.Onboarding.TIME_TOOK_TO_FROM_FIRST_CALIBRATION_TO_FIRST_SCAN, 0);
        oa.timeTookFromMyFirstScanToCongradulationScreen = sp.getLong(Keys.Onboarding.TIME_TOOK_TO_FROM_FIRST_SCAN_TO_CONGRADULATIONS_SCREEN, 0);
        oa.numberOfScanErrors = sp.getInt(Keys.Onboarding.NUMBER_OF_SCAN_ERRORS, 0);
        oa.numberOfHighAmbient = sp.getInt(Keys.Onboarding.NUMBER_OF_HIGH_AMBIENT, 0);
        oa.numberOfWeakSignal = sp.getInt(Keys.Onboarding.NUMBER_OF_WEAK_SIGNAL, 0);
        oa.isClickedQuestionMark = sp.getBoolean(Keys.Onboarding.GRAPH_QUESTION_MARK_CLICKED, false);
        oa.terminatedBy = sp.getString(Keys.Onboarding.TERMINATED_BY, "Not_terminated");
        oa.numberOfShares = sp.getInt(Keys.Onboarding.NUMBER_OF_SHARES, 0);
        oa.timeFromStartToEnd = sp.getLong(Keys.Onboarding.TIME_TOOK_FULL_PROCESS, 0L);
        oa.timeToSuccessCalibration = sp.getLong(Keys.Onboarding.TIME_TO_SUCCESS_CALIBRATION, 0L);
        oa.timeStarted = sp.getLong(Keys.Onboarding.TIME_STARTED, 0L);
        oa.timeStartedCalibration = sp.getLong(Keys.Onboarding.TIME_STARTED_CALIBRATION, 0L);
        oa.timeStartedScan = sp.getLong(Keys.Onboarding.TIME_STARTED_SCAN, 0L);
        return oa;
    }

    /**
     * Plain mutable holder for the onboarding values. Callers read a snapshot, change fields and
     * pass it back to setOnboardingAnalytics. Nothing is stored until that call.
     */
    public static class OnboardingAnalytics {
        public int numberOfTimesUserClickedScioWontTurnOn = 0;
        public boolean isBuyScioClicked = false;
        public long timeSpentInPairingScreen = 0L;
        public boolean isBluetoothOn = false;
        public int numberOfScioNoFound = 0;
        public int numberOfResetBluetooth = 0;
        public int numberOfTimesUserClickedScioNotListed = 0;
        public long timeTookUntilConnectToSCio = 0L;
        public int numberOfTimesUserClickedHowDoIKnow = 0;
        public int numberOfTimesScioDisconnected = 0;
        public int numberOfInvalidCalibration = 0;
        public long timeTookFromFirstCalibrationScreenToMyFirstScan = 0L;
        public long timeTookFromMyFirstScanToCongradulationScreen = 0L;
        public int numberOfScanErrors = 0;
        public int numberOfHighAmbient = 0;
        public int numberOfWeakSignal = 0;
        public boolean isClickedQuestionMark = false;
        /**
         * This default must match the default in getOnboardingAnalytics, so that a reset snapshot
         * and a never-written store read back the same.
         */
        public String terminatedBy = "Not_terminated";
        public int numberOfShares = 0;
        public long timeFromStartToEnd = 0L;
        public long timeToSuccessCalibration = 0L;
        public long timeStarted = 0L;
        public long timeStartedCalibration = 0L;
        public long timeStartedScan = 0L;
    }

    //########################################################################
    //############              end BI                        ################
    //########################################################################

    public AnalyticsPrefs(Context context) {
        // Uses the application context, so the instance does not keep a reference to the possibly
        // short-lived context passed in. MODE_PRIVATE limits the file to this app. The context
        // must be non-null.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call. Changes on an editor are saved only when that same editor
     * is committed, which is why every write chains its puts and commit() on the returned editor.
     */
    private SharedPreferences.Editor edit() {
        return sp.edit();
    }

    //########################################################################
    //############              start Session details         ################
    //########################################################################

    public void setLastScreenName(String screeName) {
        // Stores the name as given. A null name removes the key, after which getLastScreenName
        // returns "".
        edit().putString(Keys.LAST_SESSION_SCREEN_NAME, screeName).commit();
    }

    public String getLastScreenName() {
        return sp.getString(Keys.LAST_SESSION_SCREEN_NAME, "");
    }

    public void setClosureReason(String reason) {
        edit().putString(Keys.LAST_SESSION_CLOSURE_REASON, reason).commit();
    }

    /**
     * Returns "" when no reason is stored, which is also the value resetVals writes.
     */
    public String getClosureReason() {
        return sp.getString(Keys.LAST_SESSION_CLOSURE_REASON, "");
    }

    /**
     * Returns this so session setters can be chained, for example
     * setSessionStart(t).setLastSessionLoggedIn(true).
     */
    public AnalyticsPrefs setLastSessionLoggedIn(boolean loggedIn) {
        edit().putBoolean(Keys.LAST_SESSION_LOGGED_IN, loggedIn).commit();
        return this;
    }

    /**
     * Returns false when never stored; resetVals also writes false here.
     */
    public boolean getLastSessionLoggedIn() {
        return sp.getBoolean(Keys.LAST_SESSION_LOGGED_IN, false);
    }

    public AnalyticsPrefs setInfoToolTipClickedInHome(FeedModel feedModel, boolean clicked) {
        // The key is built from the feed item's title (getTitle called with null), a dot and the
        // tooltip suffix. For example, a title "Tips" gives "Tips.info.tooltip.click". Items with
        // equal titles share one flag, and feedModel must be non-null.
        edit().putBoolean(feedModel.getTitle(null) + "." + Keys.INFO_TOOLTIP_IN_HOME_CLICKED, clicked).commit();
        return this;
    }

    /**
     * Builds the key the same way as the setter, so the two must change together. Returns false
     * for an item never marked.
     */
    public boolean getInfoToolTipClickedInHome(FeedModel feedModel) {
        return sp.getBoolean(feedModel.getTitle(null) + "." + Keys.INFO_TOOLTIP_IN_HOME_CLICKED, false);
    }

    /**
     * Removes every per-item tooltip flag at once, whatever titles they were stored under.
     */
    public void clearInfoTooltipClicked() {
        // The map from getAll must not be modified, so matching keys are first gathered into a
        // separate list and removed afterwards.
        Set<String> keys = sp.getAll().keySet();
        List<String> toRemove = new ArrayList<>();
        for (String key : keys) {
            // The suffix match catches keys for any title without needing to know the titles in
            // advance.
            if (key.endsWith(Keys.INFO_TOOLTIP_IN_HOME_CLICKED)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            // Each key is removed with its own editor and commit, so three matching keys cost
            // three synchronous writes.
            edit().remove(key).commit();
        }
    }

    /**
     * putBoolean unboxes the Boolean, so passing null throws NullPointerException.
     */
    public AnalyticsPrefs setFirstAppletScan(Boolean isFirstTime) {
        edit().putBoolean(Keys.IS_FIRST_APPLET_SCAN, isFirstTime).commit();
        return this;
    }

    public boolean getFirstAppletScan() {
        // Defaults to true, so this returns true until false has been stored.
        return sp.getBoolean(Keys.IS_FIRST_APPLET_SCAN, true);
    }

    public AnalyticsPrefs setSessionStart(long time) {
        // Overwrites the previous start; resetVals calls this with the current time.
        edit().putLong(Keys.LAST_SESSION_START, time).commit();
        return this;
    }

    /**
     * BT_SEND, BT_RECEIVED, SCAN_PRESSED and RESULT_RECEIVED each hold only the last long written,
     * and their getters return 0 when nothing was set.
     */
    public void setBTSend(long btSend) {
        edit().putLong(Keys.BT_SEND, btSend).commit();
    }

    public void setBTReceived(long btReceived) {
        edit().putLong(Keys.BT_RECEIVED, btReceived).commit();
    }

    public long getBTSend() {
        return sp.getLong(Keys.BT_SEND, 0);
    }

    public long getBTReceived() {
        return sp.getLong(Keys.BT_RECEIVED, 0);
    }

    public void setScannedPressed(long scanned) {
        edit().putLong(Keys.SCAN_PRESSED, scanned).commit();
    }

    public void setResultReceived(long received) {
        edit().putLong(Keys.RESULT_RECEIVED, received).commit();
    }

    public long getScannedPressed() {
        return sp.getLong(Keys.SCAN_PRESSED, 0);
    }

    public long getResultReceived() {
        return sp.getLong(Keys.RESULT_RECEIVED, 0);
    }

    /**
     * Start and end are separate keys. Nothing here orders them or computes their difference, and
     * resetVals refreshes only the start.
     */
    public AnalyticsPrefs setSessionEnd(long time) {
        edit().putLong(Keys.LAST_SESSION_END, time).commit();
        return this;
    }

    public long getLastSessionStart() {
        return sp.getLong(Keys.LAST_SESSION_START, 0);
    }

    public long getLastSessionEnd() {
        return sp.getLong(Keys.LAST_SESSION_END, 0);
    }

    /**
     * Reads the count, increments it and writes it back. The prefix ++ means the stored value is
     * the new one: for example, 4 becomes 5, and a missing key starts from 0, so the first call
     * stores 1. The read and the write are separate steps.
     */
    public AnalyticsPrefs incSampleNum() {
        int sampleNum = sp.getInt(Keys.LAST_SESSION_SAMPLES_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_SAMPLES_NUM, ++sampleNum).commit();
        return this;
    }

    public int getSampleErrorNum() {
        return sp.getInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0);
    }

    /**
     * Adds resTime to the running total instead of replacing it. For example, a total of 1200 plus
     * 300 stores 1500. resetVals leaves this total unchanged.
     */
    public void incResTime(long resTime) {
        long total = sp.getLong(Keys.TOTAL_RES_TIME, 0);
        edit().putLong(Keys.TOTAL_RES_TIME, total + resTime).commit();
    }

    public long getResTime() {
        return sp.getLong(Keys.TOTAL_RES_TIME, 0);
    }

    /**
     * Same read-increment-write pattern as incSampleNum, applied to the sampling-error count.
     */
    public AnalyticsPrefs incSampleErrorNum() {
        int sampleErrorNum = sp.getInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, ++sampleErrorNum).commit();
        return this;
    }

    public int getSampleNum() {
        return sp.getInt(Keys.LAST_SESSION_SAMPLES_NUM, 0);
    }

    /**
     * Same pattern for the upload-error count, which resetVals sets back to 0.
     */
    public AnalyticsPrefs incUploadErrorNum() {
        int uploadErrorNum = sp.getInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, ++uploadErrorNum).commit();
        return this;
    }

    public int getUploadErrorNum() {
        return sp.getInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0);
    }

    /**
     * Starts a new session record. It stamps the start with the current time, clears the logged-in
     * flag and the closure reason, and zeros the sample, sampling-error and upload-error counts.
     * Each step commits separately, six writes in all. The session end, screen name, BT values and
     * response-time total keep their old values.
     */
    public void resetVals() {
        setSessionStart(System.currentTimeMillis());
        setLastSessionLoggedIn(false);
        setClosureReason("");
        edit().putInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0).commit();
        edit().putInt(Keys.LAST_SESSION_SAMPLES_NUM, 0).commit();
        edit().putInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0).commit();
    }

    public String getBTConnectedBy() {
        // Returns null rather than "" when nothing is stored, unlike most string getters here;
        // getBTDeviceType behaves the same.
        return sp.getString(Keys.BT_CONNECTED_BY, null);
    }

    public void setBTConnectedBy(String connectedBy) {
        edit().putString(Keys.BT_CONNECTED_BY, connectedBy).commit();
    }

    public String getBTDeviceType() {
        return sp.getString(Keys.BT_DEVICE_TYPE, null);
    }

    public void setBTDeviceType(String deviceType) {
        edit().putString(Keys.BT_DEVICE_TYPE, deviceType).commit();
    }

    public int getBTFailures() {
        return sp.getInt(Keys.BT_FAILURES, 0);
    }

    /**
     * Builds on getBTFailures, so a missing key counts from 0 and the first call stores 1.
     */
    public void incrementBTFailures() {
        edit().putInt(Keys.BT_FAILURES, getBTFailures() + 1).commit();
    }

    /**
     * Replaces the count outright; passing 0 starts counting again.
     */
    public void setBTFailures(int numOfFailures) {
        edit().putInt(Keys.BT_FAILURES, numOfFailures).commit();
    }

    public long getBTConnectionConnectedSeconds() {
        return sp.getLong(Keys.BT_CONNECTION_CONNECTED_TIME_IN_SECORDS, 0);
    }

    public void setBTConnectionConnectedSeconds(long timeInSeconds) {
        edit().putLong(Keys.BT_CONNECTION_CONNECTED_TIME_IN_SECORDS, timeInSeconds).commit();
    }

    public long getBTConnectionDisconnectedSeconds() {
        return sp.getLong(Keys.BT_CONNECTION_DISCONNECTED_TIME_IN_SECORDS, 0);
    }

    public void setBTConnectionDisconnectedSeconds(long timeInSeconds) {
        edit().putLong(Keys.BT_CONNECTION_DISCONNECTED_TIME_IN_SECORDS, timeInSeconds).commit();
    }

    /**
     * The three mini-applet counts are stored independently. Nothing here keeps drafts plus active
     * equal to the total.
     */
    public int getLastSessionNumberOfMiniApplets() {
        return sp.getInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS, 0);
    }

    public void setLastSessionNumberOfMiniApplets(int miniApplets) {
        edit().putInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS, miniApplets).commit();
    }

    public int getLastSessionNumberOfMiniAppletsDrafts() {
        return sp.getInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS_DRAFTS, 0);
    }

    public void setLastSessionNumberOfMiniAppletsDrafts(int miniApplets) {
        edit().putInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS_DRAFTS, miniApplets).commit();
    }

    public int getLastSessionNumberOfMiniAppletsActive() {
        return sp.getInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS_ACTIVE, 0);
    }

    public void setLastSessionNumberOfMiniAppletsActive(int miniApplets) {
        edit().putInt(Keys.LAST_SESSION_NUM_OF_MINI_APPLETS_ACTIVE, miniApplets).commit();
    }

    public void resetFinishedApplet() {
        // Writes all three values in one commit. putString with null removes the name key, so
        // getAppFinishedAppletName then returns "" and both counts read 0.
        edit().putString(Keys.APP_FINISHED_APPLET_NAME, null).putInt(Keys.APP_FINISHED_NUMBER_OF_ERRORS, 0).putInt(Keys.APP_FINISHED_NUMBER_OF_SERIALS_SCAN, 0).commit();
    }

    public String getAppFinishedAppletName() {
        return sp.getString(Keys.APP_FINISHED_APPLET_NAME, "");
    }

    public void setAppFinishedAppletName(String appletName) {
        edit().putString(Keys.APP_FINISHED_APPLET_NAME, appletName).commit();
    }

    public int getAppFinishedNumberOfError() {
        return sp.getInt(Keys.APP_FINISHED_NUMBER_OF_ERRORS, 0);
    }

    public void setAppFinishedNumberOfError(int numberOfErrors) {
        edit().putInt(Keys.APP_FINISHED_NUMBER_OF_ERRORS, numberOfErrors).commit();
    }

    public int getAppFinishedNumberOfScans() {
        return sp.getInt(Keys.APP_FINISHED_NUMBER_OF_SERIALS_SCAN, 0);
    }

    public void setAppFinishedNumberOfScans(int numberOfScans) {
        edit().putInt(Keys.APP_FINISHED_NUMBER_OF_SERIALS_SCAN, numberOfScans).commit();
    }

    public void setMyScansTimeStarted(long timeStarted) {
        // Stored under TIME_SPENT_IN_MY_SCANS. getMyScansTimeStarted returns the same value, or 0
        // if it was never set.
        edit().putLong(Keys.TIME_SPENT_IN_MY_SCANS, timeStarted).commit();
    }

    public long getMyScansTimeStarted() {
        return sp.getLong(Keys.TIME_SPENT_IN_MY_SCANS, 0);
    }

    public void incMyScansViewed(int value) {
        // Adds value to the stored count, so a negative value lowers it. For example, 3 viewed
        // plus 2 stores 5.
        edit().putInt(Keys.MY_SCANS_VIEWED, getMyScansViewed() + value).commit();
    }

    public void setMyScansViewed(int value) {
        edit().putInt(Keys.MY_SCANS_VIEWED, value).commit();
    }

    public int getMyScansViewed() {
        return sp.getInt(Keys.MY_SCANS_VIEWED, 0);
    }

    /**
     * Same additive pattern for deletions; setMyScansDeleted replaces the count outright.
     */
    public void incMyScansDeleted(int value) {
        edit().putInt(Keys.MY_SCANS_DELETED, getMyScansDeleted() + value).commit();
    }

    public void setMyScansDeleted(int value) {
        edit().putInt(Keys.MY_SCANS_DELETED, value).commit();
    }

    public int getMyScansDeleted() {
        return sp.getInt(Keys.MY_SCANS_DELETED, 0);
    }

    /**
     * The duration is replaced, not added to, unlike the cached counts below.
     */
    public void setCachedDuration(long value) {
        edit().putLong(Keys.CachedScanning.DURATION, value).commit();
    }

    public long getCachedDuration() {
        return sp.getLong(Keys.CachedScanning.DURATION, 0);
    }

    public void incCachedNumberOfScans(int value) {
        // Adds to the scan count read through getCachedNumberOfScans. Notes and images below
        // follow the same read-add-write pattern on their own keys.
        edit().putInt(Keys.CachedScanning.NUMBER_OF_SCANS, getCachedNumberOfScans() + value).commit();
    }

    public void setCachedNumberOfScans(int value) {
        edit().putInt(Keys.CachedScanning.NUMBER_OF_SCANS, value).commit();
    }

    public int getCachedNumberOfScans() {
        return sp.getInt(Keys.CachedScanning.NUMBER_OF_SCANS, 0);
    }

    public void incCachedNumberOfNotes(int value) {
        edit().putInt(Keys.CachedScanning.NUMBER_OF_NOTES, getCachedNumberOfNotes() + value).commit();
    }

    public void setCachedNumberOfNotes(int value) {
        edit().putInt(Keys.CachedScanning.NUMBER_OF_NOTES, value).commit();
    }

    public int getCachedNumberOfNotes() {
        return sp.getInt(Keys.CachedScanning.NUMBER_OF_NOTES, 0);
    }

    public void incCachedNumberOfImages(int value) {
        edit().putInt(Keys.CachedScanning.NUMBER_OF_IMAGES, getCachedNumberOfImages() + value).commit();
    }

    public void setCachedNumberOfImages(int value) {
        edit().putInt(Keys.CachedScanning.NUMBER_OF_IMAGES, value).commit();
    }

    public int getCachedNumberOfImages() {
        return sp.getInt(Keys.CachedScanning.NUMBER_OF_IMAGES, 0);
    }

    /**
     * set replaces the viewed-scans count, while incPreviousScansNumberOfViewedScans adds to it.
     */
    public void setPreviousScansNumberOfViewedScans(int value) {
        edit().putInt(Keys.PreviousScans.NUMBER_OF_VIEWED_SCANS, value).commit();
    }

    public void incPreviousScansNumberOfViewedScans(int value) {
        edit().putInt(Keys.PreviousScans.NUMBER_OF_VIEWED_SCANS, getPreviousScansNumberOfViewedScans() + value).commit();
    }

    public int getPreviousScansNumberOfViewedScans() {
        return sp.getInt(Keys.PreviousScans.NUMBER_OF_VIEWED_SCANS, 0);
    }

    /**
     * A single flag for the whole store, not one per scan: each call overwrites the previous
     * value.
     */
    public void setPreviousScansScanDeleted(boolean deleted) {
        edit().putBoolean(Keys.PreviousScans.DELETE_LAST_SCAN, deleted).commit();
    }

    public boolean getPreviousScansScanDeleted() {
        return sp.getBoolean(Keys.PreviousScans.DELETE_LAST_SCAN, false);
    }


    /**
     * The produce-selector flags read false until they are set.
     */
    public void setProduceSelectorBrixIclicked(boolean clicked) {
        edit().putBoolean(Keys.ProduceSelectorBI.BRIX_I_CLICKED, clicked).commit();
    }

    public boolean getProduceSelectorBrixIclicked() {
        return sp.getBoolean(Keys.ProduceSelectorBI.BRIX_I_CLICKED, false);
    }

    public void setProduceSelectorViewAllClicked(boolean clicked) {
        edit().putBoolean(Keys.ProduceSelectorBI.VIEW_ALL_CLICKED, clicked).commit();
    }

    public boolean getProduceSelectorViewAllClicked() {
        return sp.getBoolean(Keys.ProduceSelectorBI.VIEW_ALL_CLICKED, false);
    }

    public void setProduceSelectorScanLogClicked(int clicked) {
        // Although the parameter is named clicked, the stored value is an int count. Setting
        // replaces it, and incProduceSelectorScanLogClicked adds to it.
        edit().putInt(Keys.ProduceSelectorBI.SCAN_HISTORY_LOG_CLICKED, clicked).commit();
    }

    public void incProduceSelectorScanLogClicked(int value) {
        edit().putInt(Keys.ProduceSelectorBI.SCAN_HISTORY_LOG_CLICKED, getProduceSelectorScanLogClicked() + value).commit();
    }

    public int getProduceSelectorScanLogClicked() {
        return sp.getInt(Keys.ProduceSelectorBI.SCAN_HISTORY_LOG_CLICKED, 0);
    }

    public void setProduceSelectorGeneratedBy(String generatedBy) {
        edit().putString(Keys.ProduceSelectorBI.GENERATED_BY, generatedBy).commit();
    }

    public String getProduceSelectorGeneratedBy() {
        // Storing null removes the key, and this getter then returns "home".
        return sp.getString(Keys.ProduceSelectorBI.GENERATED_BY, "home");
    }

    public void setProduceSelectorTaste(boolean selected) {
        edit().putBoolean(Keys.ProduceSelectorBI.TASTE, selected).commit();
    }

    public boolean getProduceSelectorTaste() {
        return sp.getBoolean(Keys.ProduceSelectorBI.TASTE, false);
    }

    public void setProduceSelectorLocation(boolean selected) {
        edit().putBoolean(Keys.ProduceSelectorBI.LOCATION, selected).commit();
    }

    public boolean getProduceSelectorLocation() {
        return sp.getBoolean(Keys.ProduceSelectorBI.LOCATION, false);
    }

    public void setWorkshopGuideWatched(CollectionModel collectionModel, boolean watched) {
        // The key is the collection's id, a dot and the watched suffix. For example, an id of 42
        // gives "42.workshop.guide.viewed". collectionModel must be non-null.
        edit().putBoolean(collectionModel.getId() + "." + Keys.BuildMiniAppletBI.WORKSHOP_GUIDE_WATCHED, watched).commit();
    }

    public boolean getWorkshopGuideWatched(CollectionModel collectionModel) {
        // Must build the key the same way as the setter. Returns false for a collection never
        // marked.
        return sp.getBoolean(collectionModel.getId() + "." + Keys.BuildMiniAppletBI.WORKSHOP_GUIDE_WATCHED, false);
    }


    /**
     * Replaces the series scan count, while incProduceSelectorSeriesScans adds to it.
     */
    public void setProduceSelectorSeriesScans(int value) {
        edit().putInt(Keys.ProduceSelectorSeriesBI.NUMBER_OF_SCANS, value).commit();
    }

    public void incProduceSelectorSeriesScans(int value) {
        edit().putInt(Keys.ProduceSelectorSeriesBI.NUMBER_OF_SCANS, getProduceSelectorSeriesScans() + value).commit();
    }

    public int getProduceSelectorSeriesScans() {
        return sp.getInt(Keys.ProduceSelectorSeriesBI.NUMBER_OF_SCANS, 0);
    }

    public void setProduceSelectorSeriesSendEvent(boolean value) {
        // Read through isProduceSelectorSeriesSendEvent, which gives false when never set.
        edit().putBoolean(Keys.ProduceSelectorSeriesBI.SEND_EVENT, value).commit();
    }

    public boolean isProduceSelectorSeriesSendEvent() {
        return sp.getBoolean(Keys.ProduceSelectorSeriesBI.SEND_EVENT, false);
    }

    public void setVideoWatchedPercentage(int value) {
        // Stored as given, with no range check in this class.
        edit().putInt(Keys.VIDEO_WATCHED_PERCANTAGE, value).commit();
    }

    public int getVideoWatchedPercentage() {
        return sp.getInt(Keys.VIDEO_WATCHED_PERCANTAGE, 0);
    }

    /**
     * Reads through the int get overload, so a missing key counts from 0 and the first call stores
     * 1. The key must hold an int or be absent; otherwise the read throws ClassCastException.
     */
    public void increment(String key) { edit().putInt(key, get(key, 0) + 1).commit(); }

    /**
     * The generic setters write any key the caller chooses, including the named constants above.
     * Writing a different type under a key that a typed getter reads makes that getter throw.
     */
    public void set(String key, int value) { edit().putInt(key, value).commit(); }

    /**
     * Float values must be read back with the float get overload, because getInt on the same key
     * throws.
     */
    public void set(String key, float value) { edit().putFloat(key, value).commit(); }


    /**
     * A null value removes the key, so get(key, default) then returns the default.
     */
    public void set(String key, String value) { edit().putString(key, value).commit(); }

    public void set(String key, boolean value) { edit().putBoolean(key, value).commit(); }


    /**
     * The generic getters return the given default when the key is absent. The overload is picked
     * by the default's type, so get(key, 0) reads an int and get(key, 0f) reads a float.
     */
    public String get(String key, String defaultValue) { return sp.getString(key, defaultValue); }

    public int get(String key, int defaultValue) { return sp.getInt(key, defaultValue); }

    public float get(String key, float defaultValue) { return sp.getFloat(key, defaultValue); }

    /**
     * Flags stored by the typed setters above, such as the tooltip flags, can also be read here by
     * passing their full key.
     */
    public boolean get(String key, boolean defaultValue) { return sp.getBoolean(key, defaultValue); }
}
