/*
 * Declares build switches, limits and a storage path as static finals read across the app. Most
 * flags are fixed here. The single-app flags, the registration flags, the shared-accounts flag,
 * the languages, the widget names and one logo flag are copied from SpecificGlobal, which extends
 * this class. Boolean, int and String fields with constant initializers are compile-time constants
 * that javac inlines into every class reading them, so changing one requires recompiling those
 * readers.
 */
package com.jalvotec.consumer.config;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class Global {

    public static final boolean SHOW_ONBOARDING = true;
    public static final boolean IS_USE_SCIO_SENSOR = false;
    public static final boolean USE_ORGANIZATION_LOGO = true;

    public static final boolean BETA_FEEDBACK_ON_TOP_BAR = false;

    // Floating beta feedback
    public static final boolean BETA_FEEDBACK_FLOATING = false;

    /**
     * Resolves to SpecificGlobal.MAIN_ESTIMATION_ORGANIZATION_LOGO, which is
     * SpecificGlobal.IS_SINGLE_APP, so with the values shown it is false; changing it means
     * changing the single-app flag there.
     */
    public static final boolean MAIN_ESTIMATION_ORGANIZATION_LOGO = SpecificGlobal.MAIN_ESTIMATION_ORGANIZATION_LOGO;

    public static final String CLOUD = "Default";
    public static final boolean DEBUG = false;
    public static final boolean ALLOW_MOCKS = false;
    public static final boolean DEBUG_DRAWER = false;
    public static final boolean IS_FORCE_USE_CHINA_PROXY = false;
    public static final boolean IS_FIRMWARE_UPGRADE_ENABLED = true;
    public static final boolean IS_DELETE_TOKEN_ON_LOGOUT = false;
    public static final boolean FORCE_LOGIN_DEBUG_OPTIONS = false;

    public static final String SERVER = "production";
    /**
     * Evaluated once, when Global is initialized, as the external storage root followed by a
     * separator, a fixed folder name and a trailing separator. It only builds a File path; nothing
     * here creates the directory.
     */
    public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory()
            + File.separator + "SCiO" + File.separator);
    public static final boolean ENABLE_PREFERENCES_MIGRATION = true;

    // For Single apps
    public static final boolean ALLOW_SELF_REGISTRATION = SpecificGlobal.ALLOW_SELF_REGISTRATION;
    public static final boolean ALLOW_EXTERNAL_REGISTRATION = SpecificGlobal.ALLOW_EXTERNAL_REGISTRATION;

    public static final int MAX_SCANS = 10;
    public static final int MAX_COLLECTIONS = 10;
    /**
     * Equals the palette size, 20, so an index from 0 to MAX_ITEMS - 1 always falls inside
     * C.Workshop.COLORS.
     */
    public static final int MAX_ITEMS = C.Workshop.COLORS.length;
    public static final int ONBOARDING_SEARCHING_MAX_RETRIES = 3;
    public static final int NETWORK_CONNECTION_CHANGE_DELAY_MILLIS = 250;

    /**
     * Symmetric bounds around zero, -0.005 to 0.005, a total span of 0.01.
     */
    public static final float MIN_CHART_Y_VALUE = -0.005f;
    public static final float MAX_CHART_Y_VALUE = 0.005f;
    public static final int REGISTER_MINIMUM_PASSWORD_LENGTH = 8;

    public static final String TERMS_AND_CONDITIONS_SIGN_VERSION = "1";

    public static final boolean ALWAYS_ORIENTATION = false;

    public static final boolean ALWAYS_ONBOARDING = false;

    public static final boolean CHECK_UPGRADE_VERSION = true;

    public static final boolean ALLOW_WAKELOCK = false;

    // Database VERSION
    public static final int DB_VERSION = 38;

    public static final boolean ONLINE_SCAN_LOG_ENABLED = true;

    public static final boolean OFFLINE_SCAN_LOG_ENABLED = true;

    public static final boolean HANDLE_CLOUD_SELECT_ROLLOUT_FLAG = true;

    // Push notifications sender id
    public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";

    public static final String APP_S3_DOWNLOAD_LINK = "N/A";

    public static final boolean IS_SINGLE_APP = SpecificGlobal.IS_SINGLE_APP;
    public static final boolean IS_BANKNOTE_SINGLE_APP = SpecificGlobal.IS_BANKNOTE_SINGLE_APP;
    public static final boolean IS_REVEAL_SINGLE_APP = SpecificGlobal.IS_REVEAL_SINGLE_APP;
    public static final boolean IS_EUROFINS_SINGLE_APP = SpecificGlobal.IS_EUROFINS_SINGLE_APP;

    public static final boolean IS_PRODUCE_SELECTOR_SINGLE_APP = SpecificGlobal.IS_PRODUCE_SELECTOR_SINGLE_APP;
    public static final boolean IS_SKINCARE_SINGLE_APP = SpecificGlobal.IS_SKINCARE_SINGLE_APP;
    public static final boolean IS_BANKNOTE_PHONE_APP = SpecificGlobal.IS_BANKNOTE_PHONE_APP;
    public static final boolean IS_BODY_FAT_SINGLE_APP = SpecificGlobal.IS_BODY_FAT_SINGLE_APP;
    public static final boolean IS_VERIFICATION_SINGLE_APP = SpecificGlobal.IS_VERIFICATION_SINGLE_APP;
    public static final boolean IS_BODY_FAT_SENSOR_SINGLE_APP = SpecificGlobal.IS_BODY_FAT_SENSOR_SINGLE_APP;
    public static final boolean IS_SMART_CUP_HANDHELD_SINGLE_APP = SpecificGlobal.IS_SMART_CUP_HANDHELD_SINGLE_APP;
    public static final boolean IS_VERIFICATION_SENSOR_SINGLE_APP = SpecificGlobal.IS_VERIFICATION_SENSOR_SINGLE_APP;

    /**
     * Unlike the boolean copies, this list and VALID_CUSTOM_WIDGET_INTERNAL_NAME are not
     * compile-time constants, so they are read from SpecificGlobal when Global initializes.
     * Because SpecificGlobal extends Global, touching SpecificGlobal first starts Global's
     * initialization while SpecificGlobal's own statics are still unset, and both fields would
     * then hold null. For both fields to receive the lists, Global has to be initialized before
     * SpecificGlobal. The lists are then the same objects SpecificGlobal holds.
     */
    public static final List<String> SUPPORTED_LANGUAGES = SpecificGlobal.SUPPORTED_LANGUAGES;
    public static final boolean IS_DISABLE_GRADIENT = false;
    public static final boolean VIEW_PDF_IN_GOOGLE_DRIVE = true;

    public static final boolean UPDATE_USER_PROFILE_DATA = false;

    public static final boolean USE_SHARED_ACCOUNTS = SpecificGlobal.USE_SHARED_ACCOUNTS;

    public static final List<String> VALID_CUSTOM_WIDGET_INTERNAL_NAME = SpecificGlobal.VALID_CUSTOM_WIDGET_INTERNAL_NAME;

    /**
     * A non-static inner class may declare these only because they are compile-time constants;
     * they are read as Global.Sound.CONNECT_SCIO without any instance.
     */
    public class Sound {
        // Application sounds
        public static final boolean CONNECT_SCIO = false;
        public static final boolean DISCONNECT_SCIO = false;
    }

    public static final int LOG_LEVEL = 1;
}
