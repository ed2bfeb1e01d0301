/*
 * Holds the fixed strings used to label analytics events. Each nested static class pairs one
 * event's EVENT_NAME with the property keys recorded for that event, and
 * ProduceSelector.GeneratedBy adds a small set of option values. There are no methods and no
 * mutable state: every field is a static final String set from a literal, so callers read them as
 * constants and can use them as switch case labels. Many keys repeat with identical text across
 * events, such as the battery, BLE, mobile, temperature and calibration keys, so the same property
 * lines up when different events are compared.
 */
package com.jalvotec.consumer.config;

/**
 * Acts only as a namespace. It declares no fields of its own, only nested classes, so callers
 * write the full path, for example AnalyticsConstants.Scan.Scanned.BLE_RSSI.
 */
public class AnalyticsConstants {

    /**
     * Holds no constants directly. Its two nested classes are separate events, so every Calibrate
     * key is reached one level deeper, through Calibrated or FlipScio.
     */
    public static class Calibrate {
        /**
         * Its battery, BLE and mobile keys have exactly the same text as those in Scanned and
         * Spectrometer, for example "battery_state_of_charge". Device state recorded at
         * calibration can therefore be compared with device state recorded at a scan, as long as
         * the strings stay identical in all three classes.
         */
        public static class Calibrated {
            final public static String EVENT_NAME = "Calibrated";
            final public static String BUTTON = "button";
            final public static String SOURCE = "source";
            final public static String REASON = "reason";
            final public static String TEMP_APTINA = "temp_aptina";
            /**
             * The string differs in wording from the field name. Anyone searching recorded data
             * needs "temp_temp_sensor" and not the Java name, and the same pairing appears in
             * Scanned and Spectrometer.
             */
            final public static String TEMP_SENSOR = "temp_temp_sensor";
            final public static String NUMBER_OF_SAMPLES_SINCE_LAST_CALIBRATION = "number_of_samples_since_last_calibration";
            final public static String MINUTES_FROM_LAST_CALIBRATION = "minutes_from_last_calibration";
            /**
             * The string shortens "number" to "num", unlike the field name. Only the string value
             * is fixed by this class, and renaming the Java field leaves it unchanged.
             */
            final public static String NUMBER_OF_CALIBRATE_VIDEO_RERUN = "num_of_calibrate_video_rerun";
            final public static String TEMP_SAMPLE = "temp_sample";
            final public static String BATTERY_STATE_OF_CHARGE = "battery_state_of_charge";
            final public static String BATTERY_CHARGING_STATUS = "battery_charging_status";
            final public static String BATTERY_HEALTH_PERCENTAGE = "battery_health_percentage";
            final public static String BATTERY_HEALTH_STATUS = "battery_state_of_health_status";
            final public static String BLE_RSSI = "ble_RSSI";
            final public static String MOBILE_NETWORK_TYPE = "mobile_network_type";
            final public static String MOBILE_RSSI = "mobile_RSSI";

        }

        public static class FlipScio {
            /**
             * Event names such as this one use spaces and mixed case, while most property keys use
             * lowercase words joined by underscores. Both kinds are plain strings, so a name and a
             * key cannot be told apart by type.
             */
            final public static String EVENT_NAME = "Flip SCiO";
            final public static String ACTIVATED = "activated";
            final public static String NUMBER_OF_FLIP_VIDEO_RERUN = "num_of_flip_video_rerun";
        }
    }


    /**
     * the following class handling the ResultShared event sub/types
     * displays a shared event
     */
    public static class ResultShared {
        final public static String EVENT_NAME = "Shared";
        /**
         * "applet_name" appears with this exact text in six classes here: ResultShared, Scanned,
         * FinishedAppletUse, NoveltyFeedback, BetaAppletFeedback and PreviousScans. The applet
         * property therefore keeps one key across all of those events.
         */
        final public static String APPLET_NAME = "applet_name";
        final public static String SEND_BY = "send_by";
        final public static String IS_SENT = "is_sent";
    }

    /**
     * the following class handling the rename device events
     * sub/types
     *     the settings: displays a rename SCiO experience
     *     when SCiO complete the naming action.
     */
    public static class RenameDevice {
        final public static String EVENT_NAME = "Rename SCiO";
        final public static String NAME_CHANGED = "name_changed";
    }

    /**
     * the following class handling the power saver log events
     * the settings: displays the timeout selected by the user
     * the number for the timout
     */
    public static class PowerSaver {
        final public static String EVENT_NAME = "Set SCiO Timeout";
        /**
         * This class keeps two separate keys: whether the timeout was changed, and the timeout
         * value that was chosen.
         */
        final public static String TIMEOUT_CHANGED = "timeout_changed";
        final public static String TIMEOUT_VALUE = "timeout_value";
    }



    public static class Register {
        final public static String EVENT_NAME = "Sign up";
        final public static String STATUS = "status";
        final public static String FAILURE_REASON = "failure_reason";
        final public static String FIRST_NAME_LENGTH = "first_name_len";
        final public static String LAST_NAME_LENGTH = "last_name_len";
        final public static String NUMBER_OF_EMAIL_ERRORS = "num_of_email_errors";
        final public static String NUMBER_OF_FIRST_NAME_ERRORS = "num_of_first_name_errors";
        final public static String NUMBER_OF_LAST_NAME_ERRORS = "num_of_last_name_errors";
        final public static String NUMBER_OF_PASSWORD_ERRORS = "num_of_password_errors";
        /**
         * The Login event has a similar key with different text, "Used Eye Icon". Sign up and
         * Login therefore record the eye action under two different keys.
         */
        final public static String EYE_CLICKED = "eye";
        final public static String TNC_CLICKED = "t_c_tapped";
    }

    public static class Login {
        final public static String EVENT_NAME = "Login";
        final public static String STATUS_LOGIN = "status_login";
        final public static String FAIL_REASON = "fail_reason";
        /**
         * This key and USER_ID use spaced title case instead of lowercase with underscores. "User
         * ID" appears with this exact text in Login, BetaFeedback, Feedback and Spectrometer.
         */
        final public static String USED_EYE_ICON = "Used Eye Icon";
        final public static String USER_ID = "User ID";
    }


    public static class LanguageChanged {
        final public static String EVENT_NAME = "Language Changed";
        final public static String LANGUEAGE_CHANGED = "language_chnaged";
        final public static String TO_LANGUAGE = "to_language";
        final public static String FROM_LANGUAGE = "from_language";
    }

    public static class ChangePassword {
        final public static String EVENT_NAME = "Changed Password";
        final public static String PASSWORD_CHANGED = "password_changed";
        /**
         * The string "ntimes_failure" uses different wording from the field name, so the recorded
         * key has to be taken from the value.
         */
        final public static String NUMBER_OF_FAILURES = "ntimes_failure";
    }

    public static class AboutAccessories {
        final public static String EVENT_NAME = "About my Accessories";
        /**
         * "source" is a key shared, with the same text, by Calibrated, AboutAccessories,
         * BetaFeedback, Feedback and SpectroScan.
         */
        final public static String SOURCE = "source";
        final public static String CONTACT_SUPPORT = "clicked_contact_support";
    }

    public static class ForgetPassword {
        final public static String EVENT_NAME = "Forgot Password Screen Event";
        final public static String EVENT_TYPE = "event_type";
    }

    public static class BetaFeedback {
        /**
         * Feedback uses this same event name. The two events are told apart only by their keys:
         * this one uses "category", "last_screen", "user_status" and "user_about", while Feedback
         * uses "consumer_category", "consumer_feelings" and "last_screen_name".
         */
        final public static String EVENT_NAME = "Filled Feedback";
        final public static String CATEGORY = "category";
        final public static String SOURCE = "source";
        final public static String USER_STATUS = "user_status";
        final public static String USER_ABOUT = "user_about";
        final public static String USER_ID = "User ID";
        final public static String IMAGE = "image";
        final public static String SCREENSHOT = "screenshot";
        final public static String TRIGGERED_FROM = "triggered_from";
        final public static String LAST_SCRREN = "last_screen";
        final public static String BT_CONNECTIVITY_STATUS = "bt_connectivity_status";
        final public static String BATTERY_STATE_OF_CHARGE = "battery_state_of_charge";
        final public static String BATTERY_CHARGING_STATUS = "battery_charging_status";
        final public static String BATTERY_HEALTH_PERCENTAGE = "battery_health_percentage";
        final public static String BATTERY_HEALTH_STATUS = "battery_state_of_health_status";
        final public static String BLE_RSSI = "ble_RSSI";
    }

    public static class Feedback {
        final public static String EVENT_NAME = "Filled Feedback";
        final public static String SOURCE = "source";
        final public static String CATEGORY = "consumer_category";
        final public static String FEELINGS = "consumer_feelings";
        final public static String USER_ID = "User ID";
        final public static String IMAGE = "image";
        final public static String SCREENSHOT = "screenshot";
        final public static String TRIGGERED_FROM = "triggered_from";
        /**
         * The BetaFeedback counterpart is "last_screen", without "_name", so the screen key
         * differs between the two events that share the name "Filled Feedback".
         */
        final public static String LAST_SCRREN_NAME = "last_screen_name";
        final public static String BT_CONNECTIVITY_STATUS = "bt_connectivity_status";
        final public static String BATTERY_STATE_OF_CHARGE = "battery_state_of_charge";
        final public static String BATTERY_CHARGING_STATUS = "battery_charging_status";
        final public static String BATTERY_HEALTH_PERCENTAGE = "battery_health_percentage";
        final public static String BATTERY_HEALTH_STATUS = "battery_state_of_health_status";
        final public static String BLE_RSSI = "ble_RSSI";
    }

    public static class Scan {

        public static class ResultEvent {
            final public static String EVENT_NAME = " Result Event";
            final public static String CLASSIFICATION_RESULT = "classification_result";
        }
        /**
         * This class has the largest key set in the file. Most of its keys match Spectrometer's
         * text one for one, but only this class has INSTRUCTIONS_VIEWED, INFO_TOOLTIP_VIEWED and
         * APPLET_NAME.
         */
        public static class Scanned {
            final public static String EVENT_NAME = "Scanned";
            final public static String BUTTON = "button";
            final public static String ERROR_TYPE = "error_type";
            final public static String SCAN_TIME = "scan_time";
            final public static String SERVER_TIME = "server_time";
            final public static String RESPONSE_TIME = "response_time";
            final public static String TEMP_APTINA = "temp_aptina";
            final public static String TEMP_SENSOR = "temp_temp_sensor";
            /**
             * "x_request_id" also appears in Spectrometer, with the same text.
             */
            final public static String X_REQUEST_ID = "x_request_id";
            /**
             * The string "bt_milsec_duration" does not match the spelling of the field name.
             * Searches of recorded data must use the value.
             */
            final public static String BT_MILISEC_DURATION = "bt_milsec_duration";
            final public static String NUMBER_OF_SAMPLES_SINCE_LAST_CALIBRATION = "number_of_samples_since_last_calibration";
            final public static String MINUTES_FROM_LAST_CALIBRATION = "minutes_from_last_calibration";
            final public static String TEMP_SAMPLE = "temp_sample";
            final public static String BATTERY_STATE_OF_CHARGE = "battery_state_of_charge";
            final public static String BATTERY_CHARGING_STATUS = "battery_charging_status";
            final public static String BATTERY_HEALTH_PERCENTAGE = "battery_health_percentage";
            final public static String BATTERY_HEALTH_STATUS = "battery_state_of_health_status";
            final public static String BLE_RSSI = "ble_RSSI";
            final public static String INSTRUCTIONS_VIEWED = "instructions_viewed";
            final public static String INFO_TOOLTIP_VIEWED = "info_tooltip_viewed";
            /**
             * From this line on, the modifiers are written as "public static final" instead of
             * "final public static". Java treats either order the same, so these fields are also
             * compile-time constants.
             */
            public static final String APPLET_NAME = "applet_name";
            public static final String MOBILE_NETWORK_TYPE = "mobile_network_type";
            public static final String MOBILE_RSSI = "mobile_RSSI";

        }
    }


    public static class Spectrometer {
        /**
         * This class shares most of its keys with Scan.Scanned under a different event name. It
         * adds USER_ID and WIDGET_NAME, and lacks INSTRUCTIONS_VIEWED, INFO_TOOLTIP_VIEWED and
         * APPLET_NAME.
         */
        final public static String EVENT_NAME = "SPECTROMETER Scanned";
        final public static String USER_ID = "User ID";
        final public static String SCAN_TIME = "scan_time";
        final public static String SERVER_TIME = "server_time";
        final public static String RESPONSE_TIME = "response_time";
        final public static String ERROR_TYPE = "error_type";
        final public static String TEMP_APTINA = "temp_aptina";
        final public static String TEMP_SENSOR = "temp_temp_sensor";
        final public static String NUMBER_OF_SAMPLES_SINCE_LAST_CALIBRATION = "number_of_samples_since_last_calibration";
        final public static String X_REQUEST_ID = "x_request_id";
        final public static String TEMP_SAMPLE = "temp_sample";
        final public static String WIDGET_NAME = "widget_name";
        final public static String BT_MILISEC_DURATION = "bt_milsec_duration";
        final public static String MINUTES_FROM_LAST_CALIBRATION = "minutes_from_last_calibration";
        final public static String BATTERY_STATE_OF_CHARGE = "battery_state_of_charge";
        final public static String BATTERY_CHARGING_STATUS = "battery_charging_status";
        final public static String BATTERY_HEALTH_PERCENTAGE = "battery_health_percentage";
        final public static String BATTERY_HEALTH_STATUS = "battery_state_of_health_status";
        final public static String BLE_RSSI = "ble_RSSI";
        final public static String BUTTON = "button";
        final public static String MOBILE_NETWORK_TYPE = "mobile_network_type";
        final public static String MOBILE_RSSI = "mobile_RSSI";

    }

    public static class DeleteApplet {
        /**
         * Most keys here have the same text as keys in BuildApplet: item count, total scans,
         * images, minimum, average and maximum scans, and applet image. Only this class has
         * TRIGGER and the two trigger strings below it.
         */
        final public static String EVENT_NAME = "delete applet event";
        final public static String NUMBER_OF_TOTAL_SCANS = "num_of_total_scans";
        final public static String MINIMUM_NUMBER_OF_SCANS = "min_num_of_scans";
        final public static String AVERAGE_NUMBER_OF_SCANS = "average_num_of_scans";
        final public static String MAXIMUM_NUMBER_OF_SCANS = "max_num_of_scans";
        final public static String NUMBER_OF_ITEMS = "num_of_items";
        /**
         * The string is "num_of_images", shorter than the field name. BuildApplet uses the same
         * pairing.
         */
        final public static String NUMBER_OF_ITEMS_WITH_IMAGES = "num_of_images";
        final public static String APPLET_IMAGE = "applet_image";
        final public static String TRIGGER = "trigger";
        /**
         * These two strings name ways a delete can start, not keys like the fields above them.
         * Nothing in this class links them to TRIGGER, so callers must pair them with it
         * themselves.
         */
        final public static String TRIGGER_BY_EDITOR = "mini_applet_editor";
        final public static String TRIGGER_BY_GESTURE = "gesture";
    }

    public static class BuildApplet {
        final public static String EVENT_NAME = "build applet event";
        final public static String NUMBER_OF_EXISTING_APPLETS = "num_existing_applets";
        final public static String NUMBER_OF_ITEMS = "num_of_items";
        final public static String NUMBER_OF_TOTAL_SCANS = "num_of_total_scans";
        final public static String NUMBER_OF_ITEMS_WITH_IMAGES = "num_of_images";
        final public static String MINIMUM_NUMBER_OF_SCANS = "min_num_of_scans";
        final public static String AVERAGE_NUMBER_OF_SCANS = "average_num_of_scans";
        final public static String APPLET_IMAGE = "applet_image";
        final public static String MAXIMUM_NUMBER_OF_SCANS = "max_num_of_scans";
        final public static String WOKSHOP_GUIDE_WATCHED = "workshop_guide";
    }

    public static class BuyScio {
        /**
         * This class, like MyScioWontTurnOn below it, declares only an event name and no property
         * keys.
         */
        final public static String EVENT_NAME = "buy SCiO";
    }

    public static class MyScioWontTurnOn {
        final public static String EVENT_NAME = "My SCiO wont turn on";
    }

    public static class MyScioNotListed {
        /**
         * The keys come in initial and final pairs for GPS state and network state, along with the
         * Android version.
         */
        final public static String EVENT_NAME = "My SCiO not listed";
        final public static String INITIAL_GPS_STATE = "initial_gps_state";
        final public static String INITIAL_NETWORK_STATE = "initial_network_state";
        final public static String FINAL_GPS_STATE = "final_gps_state";
        final public static String FINAL_NETWORK_STATE = "final_network_state";
        final public static String ANDROID_VERSION = "android_version";
    }

    public static class SpectroScan {
        final public static String EVENT_NAME = "SpectroScan";
        final public static String SOURCE = "source";
    }

    public static class FinishedAppletUse {
        /**
         * "num_of_errors" also appears in FirstGuide, as NUMBER_OF_SCAN_ERRORS. The two fields
         * have different Java names but record under the same key text.
         */
        final public static String EVENT_NAME = "Finished_applet_use";
        final public static String APPLET_NAME = "applet_name";
        final public static String NUMBER_OF_SERIAL_SCANS = "num_of_serial_scans";
        final public static String NUMBER_OF_ERRORS = "num_of_errors";
    }


    public static class FirstGuide {
        /**
         * Many fields here carry trailing comments that repeat their string values. Several Java
         * names describe something different from their strings, for example
         * TIME_TOOK_FULL_PROCESS records as "time_to_start_up".
         */
        final public static String EVENT_NAME = "First guide";
        final public static String NUMBER_OF_SCAN_ERRORS = "num_of_errors";
        /**
         * Unlike the other keys in this class, this value contains a space instead of an
         * underscore.
         */
        final public static String TERMINATED_BY = "terminated by";
        final public static String NUMBER_OF_HOW_DO_I_KNOW_CLICKED = "num_calibrate_how_do_i_know";
        final public static String IS_BT_ON_WHEN_USER_TAPPED_LETS_PAIR = "is_BT_on";//is_BT_on
        final public static String NUMBER_OF_TIMES_SCIO_DISCONNECTED_IN_FIRST_GUIDE = "num_times_SCiO_disconnected"; //num_times_SCiO_disconnected
        final public static String NUMBER_OF_NO_SCIOS_FOUND = "num_no_scio_found"; //num_no_scio_found
        final public static String NUMBER_OF_INVALID_CALIBRATION = "num_invalid_calibration"; //num_invalid_calibration
        final public static String NUMBER_OF_SHARES = "num_of_shares"; //num_of_shares
        final public static String GRAPH_QUESTION_MARK_CLICKED = "graph_question_mark"; //graph_question_mark
        final public static String BUY_SCIO = "buy_scio"; //buy_scio
        final public static String NUMBER_OF_SCIO_NOT_LISTED_CLICKED = "num_scio_not_listed"; //num_scio_not_listed
        final public static String NUMBER_OF_MY_SCIO_WONT_TUN_ON = "num_my_scio_not_on";//num_my_scio_not_on
        final public static String NUMBER_OF_RESET_BT = "num_reset_BT";//num_reset_BT
        final public static String PAIRING_SCREEN_TIME = "pairing_screen_spent_time";//pairing_screen_spent_time
        final public static String TIME_TOOK_TO_FROM_FIRST_SCAN_TO_CONGRADULATIONS_SCREEN = "time_to_first_scan";//time_to_first_scan
        final public static String TIME_TOOK_TO_FROM_FIRST_CALIBRATION_TO_FIRST_SCAN = "time_to_calibrate";//time_to_calibrate
        final public static String TIME_TOOK_FULL_PROCESS = "time_to_start_up";//time_to_start_up
        final public static String TIME_TOOK_TO_CONNECT = "time_to_connect";//time_to_connect
        final public static String TIME_TO_SUCCESS_CALIBRATION = "time_to_success_calibration";//time_to_success_calibration
        /**
         * The string "num_of_low_intensity" uses different words from the field name, and the next
         * key pairs the same way, so searching recorded data needs the value.
         */
        final public static String NUMBER_OF_WEAK_SIGNAL = "num_of_low_intensity";
        final public static String NUMBER_OF_HIGH_AMBIENT = "num_of_high_ambient";
    }

    public static class NoveltyFeedback {
        final public static String EVENT_NAME = "Novelty_question";
        final public static String USER_INPUT = "user_input";
        final public static String ANSWER = "answer";
        final public static String APPLET_NAME = "applet_name";
    }

    public static class BetaAppletFeedback {
        final public static String EVENT_NAME = "beta_applet_feedback";
        final public static String FEEDBACK_SENT = "feedback_sent";
        final public static String APPLET_NAME = "applet_name";
    }

    public static class PreviousScans {
        final public static String EVENT_NAME = "previous scans";
        final public static String APPLET_NAME = "applet_name";
        final public static String NUMBER_OF_VIEWED_SCANS = "num_of_viewed_scans";
        final public static String IS_LAST_SCAN_DELETED = "delete_last_scan";

    }

    public static class ProduceSelector {
        final public static String EVENT_NAME = "Produce Selector Single Scan";
        final public static String GENERATED_BY = "generated_by";
        final public static String BRIX = "brix";
        /**
         * The recorded key is "scan_history_length", which has no word in common with the field
         * name TOTAL_SCANS.
         */
        final public static String TOTAL_SCANS = "scan_history_length";
        final public static String BRIX_I_CLICKED = "brix_i";
        final public static String NUMBER_OF_SCAN_HISTORY_CLICKED = "scan_history_clicks";
        final public static String LOCATION = "location";
        final public static String PICTURE_ADDED = "picture";
        final public static String PRODUCE_NAME = "produce_name";
        final public static String NOTE_ADDED = "note";
        final public static String VIEW_ALL_CLICKED = "view_all";


        /**
         * Declared final, unlike the other nested classes. Its three strings are the options for
         * the GENERATED_BY key above, not further keys.
         */
        public static final class GeneratedBy {
            final public static String SCIO_BUTTON = "scio_button";
            final public static String SCAN_ANOTHER = "scan_another";
            final public static String HOME = "home";
        }
    }


    public static class ProduceSelectorSeries {
        final public static String EVENT_NAME = "Produce Selector Series";
        final public static String NUMBER_OF_SCANS = "number_of_scans";
        /**
         * "produce_name" has the same text as the key in ProduceSelector, so single-scan and
         * series events record the produce under one key.
         */
        final public static String PRODUCE_NAME = "produce_name";


    }

    public static class Help {
        final public static String EVENT_NAME = "Help_video";
        /**
         * The string shortens "video" to "vid", so the key differs in wording from the field name.
         */
        final public static String VIDEO_LENGTH_PERCENTAGE = "vid_length_percentage";
        final public static String HELP_TYPE = "help_type";
    }


    public static class CachedScanning {
        /**
         * Its scan, note and image keys have the same text as the matching keys in MyScans:
         * "num_scans", "num_notes" and "num_images".
         */
        final public static String EVENT_NAME = "cached_scanning";
        final public static String DURATION = "duration";
        final public static String NUMBER_OF_SCANS = "num_scans";
        final public static String NUMBER_OF_NOTES = "num_notes";
        final public static String NUMBER_OF_IMAGES = "num_images";
    }


    public static class MyScans {
        final public static String EVENT_NAME = "My_scans";
        final public static String NUMBER_OF_SCANS = "num_scans";
        final public static String NUMBER_OF_VIEWED_SCANS = "num_viewed";
        final public static String NUMBER_OF_NOTES_IN_SCANS = "num_notes";
        final public static String NUMBER_OF_PENDING_SCANS = "num_pending";
        final public static String NUMBER_OF_DELETED_SCANS = "num_deleted";
        final public static String NUMBER_OF_IMAGES_IN_SCANS = "num_images";
        final public static String NUMBER_OF_APPLETS_IN_SCANS = "num_applets";
        final public static String NUMBER_OF_ERRORS_IN_SCANS = "num_errors";
        /**
         * The string "time_spent" carries no unit; only the Java field name mentions minutes.
         */
        final public static String TIME_SPENT_IN_MY_SCANS_IN_MINUTES = "time_spent";
    }

    public static class BodyFat {
        /**
         * Most keys have the same text as those in BodyFatGuest. This event counts user, guest and
         * total scans under three separate keys, and it adds PROFILE_UPDATED.
         */
        final public static String EVENT_NAME = "Body fat";
        final public static String GENDER = "gender";
        final public static String HEIGHT_UNIT = "height_unit";
        final public static String HEIGHT = "height";
        final public static String AGE = "age";
        /**
         * This field's name differs from BodyFatGuest.RMR_I, but both record under "rmr_i".
         */
        final public static String BODY_RMR_I = "rmr_i";
        final public static String BODY_FAT_I = "body_fat_i";
        final public static String BODY_COMPOSITION_I = "body_composition_i";
        final public static String WEIGHT_UNIT = "weight_unit";
        final public static String WEIGHT = "weight";
        final public static String PROFILE_UPDATED = "profile_updated";
        final public static String AVG_RESULTS = "avg_results";
        final public static String MAX_DIFF = "max_diff";
        final public static String NUMBER_OF_SHARES = "num_shares";
        final public static String NUMBER_OF_IMAGES = "num_images";
        final public static String NUMBER_OF_GUEST_SCANS = "num_of_guest_scans";
        final public static String POPUP_APPEARED = "pop_up_appeared";
        final public static String NUMBER_OF_NOTES = "num_notes";
        final public static String NUMBER_OF_USER_SCANS = "num_of_user_scans";
        final public static String NUMBER_OF_TOTAL_SCANS = "num_of_total_scans";
        final public static String POPUP_DONT_SHOW = "pop_up_dont_show_again";
        /**
         * "num_deleted_scan" is not the same as MyScans' "num_deleted". Deleted-scan counts from
         * the two events therefore sit under different keys.
         */
        final public static String NUMBER_OF_DELETED_SCANS = "num_deleted_scan";
    }

    public static class BodyFatGuest {
        /**
         * Unlike BodyFat, this event uses a single NUMBER_OF_SCANS key, "num_of_scans", and adds
         * POPUP_CLOSED.
         */
        final public static String EVENT_NAME = "Body fat Guest";
        final public static String GENDER = "gender";
        final public static String HEIGHT_UNIT = "height_unit";
        final public static String HEIGHT = "height";
        final public static String AGE = "age";
        final public static String RMR_I = "rmr_i";
        final public static String BODY_FAT_I = "body_fat_i";
        final public static String BODY_COMPOSITION_I = "body_composition_i";
        final public static String WEIGHT_UNIT = "weight_unit";
        final public static String WEIGHT = "weight";
        final public static String AVG_RESULTS = "avg_results";
        final public static String MAX_DIFF = "max_diff";
        final public static String NUMBER_OF_SHARES = "num_shares";
        final public static String NUMBER_OF_IMAGES = "num_images";
        final public static String POPUP_APPEARED = "pop_up_appeared";
        /**
         * The recorded value is "pop_up_cleared", which differs from the field name.
         */
        final public static String POPUP_CLOSED = "pop_up_cleared";
        final public static String NUMBER_OF_NOTES = "num_notes";
        final public static String NUMBER_OF_SCANS = "num_of_scans";
        final public static String POPUP_DONT_SHOW= "pop_up_dont_show_again";
        final public static String NUMBER_OF_DELETED_SCANS = "num_deleted_scan";
    }

}
