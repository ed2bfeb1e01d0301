/*
 * Keeps the consumer app's settings and device state in the Android SharedPreferences store `sp`
 * inherited from CommonPrefs, read and written through typed getter and setter pairs. Most keys
 * are scoped to the signed-in user by prefixing them with the stored user id and a dot through
 * getKeyPerUser. The user id, email, last-warning time, stored firmware file contents and the
 * plain get/set/increment helpers use raw keys instead. Each write opens a fresh editor and
 * commits it synchronously, and most setters return this so calls can be chained. Per-user calls
 * resolve the user id at call time, so setUserId or clearUserInfo changes which per-user values
 * every later call reads and writes.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.CommonPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.model.FeedModel;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds the consumer-specific keys and accessors on top of CommonPrefs, which supplies the store
 * `sp` and getToken.
 */
public class Prefs extends CommonPrefs {

    /**
     * Joins the user id to each per-user key and, in composite keys, an entity id to a key name;
     * user 42 and allow.sound give 42.allow.sound.
     */
    private static final String SEPARATOR = ".";

    /**
     * The key strings are the names written to disk, so changing a value leaves data saved under
     * the old string unread. Only the public constants are visible outside this package.
     */
    public final class Keys {
        
        static final String USER_ID = "user.id";
        static final String USER_EMAIL = "user.email";
        
        static final String USER_MODEL = "user.model";
        
        /**
         * In this class it serves only as the suffix of the per-feed scan count key built in
         * getNumberOfScans.
         */
        static final String USER_STATUS = "user.status";

        static final String SCIO_ID = "scio.aptina.id";

        static final String DEVICE_BT_ADDRESS = "device.bt.address";
        static final String DEVICE_BT_NAME = "device.bt.name";

        static final String DEVICE_BLE_ID = "device.ble.id";

        static final String DEVICE_BLE_FW_VERSION = "device.ble.fw.version";

        static final String DEVICE_I2S_TAG = "device.i2s.tag";

        static final String FIRMWARE_FILE_VERSIONS = "scio.file.versions";
        static final String LAST_CONNECTED_DEVICE_ADDRESS = "last.connected.device.addr";
        public static final String SKIN_CARE_TABLE = "skin.table";
        public static final String SKIN_CARE_INTERNAL = "skin.internal";
        public static final String SECELCTED_LANGUAGE = "selected.language";
        public static final String SCAN_BUTTON_TITLE = "scan.title";
        public static final String DOLPHIN_TITLE_CONTAINS = "dolphin.title";
        public static final String DOLPHIN_ALGO = "dolphin.algo";
        public static final String DOLPHIN_SCAN_COUNT = "dolphin.scan.count";
        public static final String BODY_FAT_PROFILE_GENDER = "body.fat.gender";
        public static final String BODY_FAT_PROFILE_BIRTH_DAY =  "body.fat.birth.day";
        public static final String BODY_FAT_PROFILE_HEIGHT =  "body.fat.height";
        public static final String BODY_FAT_PROFILE_WEIGHT =  "body.fat.weight";
        public static final String BODY_FAT_GUEST_MODE = "body.fat.guest.mode";
        public static final String BODY_FAT_GUEST_PROFILE_GENDER = "body.fat.guest.gender";
        public static final String BODY_FAT_GUEST_PROFILE_HEIGHT =  "body.fat.guest.height";
        public static final String BODY_FAT_GUEST_PROFILE_WEIGHT =  "body.fat.guest.weight";
        public static final String BODY_FAT_GUEST_PROFILE_BIRTH_DAY =  "body.fat.guest.birth.day";
        public static final String BODY_FAT_PROFILE_SYNCED = "body.fat.profile.synced";
        public static final String BODY_FAT_INFO_DONT_SHOW = "body.fat.info.dont.show";
        
        public static final String SHOW_CALIBRATION_FLIP_VIDEO = "calibration.flip.show";

        public static final String SCAN_RESULT_MIGRATION = "scan.result.migration";
        public static final String FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY_DIVISIOR = "firmware.thresholds.intensity.divisor";

        public static final String SCAN_LOG_INC_FETCH_LAST_UPDATE = "scan.log.inc.fetch.last.update";

        public static final String WORKSHOP_BUILT = "workshop.build";

        public static final String HOME_COACH_MARK = "home.coachmark";
        public static final String FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY = "firmware.thresholds.intensity";
        public static final String SCIO_VERSION = "scio.version";

        public static final String ONBARDING_NOT_FOUND_COUNT = "onboarding.not.found.count";

        public static final String REMIND_ME_LATER_LAST_TIME = "last.remaind.me.later";

        public static final String ACCESSORIES_COVER = "accessories.cover";
        public static final String ACCESSORIES_SOLID_HOLDER = "accessories.solid";
        public static final String ACCESSORIES_DEVICE = "accessories.device";
        public static final String CALIBRATION_LED = "calibration.led";
        public static final String B_MODEL = "b.model";

        public static final String ERROR_HOOK = "error.hook";

        public static final String ONBOARDING = "onboarding";
        public static final String ORIENTATION_VIEWED = "orientation";
        public static final String LAST_WARNING = "last.warning";

        public static final String FIRMWARE_FILE_NAMES = "firmware.file.names";
        public static final String LAST_ON_PAUSE = "app.last.onpuase";;

        public static final String SET_FIRMWARE_THRESHOLDS = "firmware.thresholds";
        public static final String IN_SCAN_LOG_MIGRATION_COMPLETED = "in.scan.loj.migration.completed";


        public static final String ONBOARDING_STATE = "onboarding.state";
        public static final String RATE_TASTE_TOOLTIP_VIEWED = "rate.tooltip";;

        public static final String WORKSHOP_CREATE_COLLECTION_COACHMARK = "workshop.create.collection";
        public static final String WORKSHOP_SHOW_VIDEO = "workshop.video";

        public static final String ALLOW_SOUND = "allow.sound";
        public static final String ALLOW_DEMO_DATA = "allow.demo.data";
        public static final String APPLET_INFO_FIRST_TIME = "applet.info";

        public static final String ACTIVE_FEEDS_COUNT = "feed.count";
    }

    public Prefs(Context context) {
        super(context);

        // Runs after the superclass constructor, so the store is already available, and runs on
        // every construction, so it executes again each time a Prefs is created.
        PreferencesMigration.migrate(Prefs.this);
    }

    /**
     * Each call returns a new editor. Puts chained on one editor land in a single commit, while
     * separate edit() calls commit separately. commit writes synchronously, and its boolean result
     * is ignored throughout this class.
     */
    private SharedPreferences.Editor edit() {
        return sp.edit();
    }

    /**
     * Before a user id is set, or after clearUserInfo, this is the empty string, so per-user keys
     * become e.g. .allow.sound and are shared by all signed-out use.
     */
    private String getUserIdentifier() {
        return getUserID();
    }

    /**
     * User id 42 and key onboarding.state give 42.onboarding.state. Composite keys assemble their
     * own parts first, and this prefix is applied last.
     */
    private String getKeyPerUser(String key) {
        return getUserIdentifier() + SEPARATOR + key;
    }

    public String getOnboardingState() {
        // When nothing is stored for this user, a saved BT address plus a SCiO id counts as
        // finished onboarding and yields done, otherwise none. Any stored value wins over this
        // derived default.
        boolean alreadyOnboarded = !StringUtils.isEmpty(getBTDeviceAddress()) && !StringUtils.isEmpty(getSCiOId());
        return sp.getString(getKeyPerUser(Keys.ONBOARDING_STATE), alreadyOnboarded ? "done" : "none");
    }

    public Prefs setOnboardingState(String newValue) {
        edit().putString(getKeyPerUser(Keys.ONBOARDING_STATE), newValue).commit();
        return this;
    }

    public boolean isBodyFatProfileSynced() {
        return sp.getBoolean(getKeyPerUser(Keys.BODY_FAT_PROFILE_SYNCED), false);
    }

    public Prefs setBodyFatProfileSynced(boolean synced) {
        edit().putBoolean(getKeyPerUser(Keys.BODY_FAT_PROFILE_SYNCED), synced).commit();
        return this;
    }

    public String getScanLogLastUpdate() {
        return sp.getString(getKeyPerUser(Keys.SCAN_LOG_INC_FETCH_LAST_UPDATE), null);
    }

    public Prefs setScanLogLastUpdate(String modifyTime) {
        edit().putString(getKeyPerUser(Keys.SCAN_LOG_INC_FETCH_LAST_UPDATE), modifyTime).commit();
        return this;
    }

    public boolean isWorkshopBuilt(CollectionModel collection) {
        // Key is userId.collectionId.workshop.build, e.g. 42.9.workshop.build, so each collection
        // keeps its own flag. collection must be non-null because getId is called on it.
        return sp.getBoolean(getKeyPerUser(collection.getId() + SEPARATOR + Keys.WORKSHOP_BUILT), false);
    }

    public Prefs setWorkshopBuilt(CollectionModel collection, boolean value) {
        edit().putBoolean(getKeyPerUser(collection.getId() + SEPARATOR + Keys.WORKSHOP_BUILT), value).commit();
        return this;
    }

    public boolean isShowCreateCollectionCoachMark() {
        // Defaults to true, so the coach mark shows until false is stored for this user.
        return sp.getBoolean(getKeyPerUser(Keys.WORKSHOP_CREATE_COLLECTION_COACHMARK), true);
    }

    public Prefs setShowCreateCollectionCoachMark(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.WORKSHOP_CREATE_COLLECTION_COACHMARK), value).commit();
        return this;
    }

    public boolean isShowHomeCoachMark() {
        return sp.getBoolean(getKeyPerUser(Keys.HOME_COACH_MARK), true);
    }

    public Prefs setShowHomeCoachMark(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.HOME_COACH_MARK), value).commit();
        return this;
    }

    public boolean isShowAppletInfo(FeedModel feed) {
        // Key order here is applet.info, then the feed id (e.g. 42.applet.info.7), the reverse of
        // the workshop key. Defaults to true until the feed's info is marked as shown.
        return sp.getBoolean(getKeyPerUser(Keys.APPLET_INFO_FIRST_TIME + SEPARATOR + feed.getId()), true);
    }

    public Prefs setShowAppletInfo(FeedModel feed, boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.APPLET_INFO_FIRST_TIME + SEPARATOR + feed.getId()), value).commit();
        return this;
    }


    /**
     * Stored under the raw key with no user prefix, so one last-warning time is shared by every
     * user on the device.
     */
    public Prefs setLastWarning(long lastWarnTime) {
        edit().putLong(Keys.LAST_WARNING, lastWarnTime).commit();
        return this;
    }

    public long getLastWarning() {
        // Returns 0 when no warning time was ever saved.
        return sp.getLong(Keys.LAST_WARNING, 0);
    }

    public boolean isSawOnboarding() {
        return sp.getBoolean(getKeyPerUser(Keys.ONBOARDING), false);
    }

    public Prefs setSawOnboarding(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.ONBOARDING), value).commit();
        return this;
    }

    public boolean isAllowSound() {
        // Sound is on by default; demo data below defaults to off.
        return sp.getBoolean(getKeyPerUser(Keys.ALLOW_SOUND), true);
    }

    public Prefs setAllowSound(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.ALLOW_SOUND), value).commit();
        return this;
    }


    public boolean isAllowDemoData() {
        return sp.getBoolean(getKeyPerUser(Keys.ALLOW_DEMO_DATA), false);
    }

    public Prefs setAllowDemoData(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.ALLOW_DEMO_DATA), value).commit();
        return this;
    }

    public boolean isWorkshopShowVideo() {
        return sp.getBoolean(getKeyPerUser(Keys.WORKSHOP_SHOW_VIDEO), true);
    }

    public Prefs setWorkshopShowVideo(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.WORKSHOP_SHOW_VIDEO), value).commit();
        return this;
    }

    public boolean isShowCalibrationFlipVideo() {
        return sp.getBoolean(getKeyPerUser(Keys.SHOW_CALIBRATION_FLIP_VIDEO), true);
    }

    public Prefs setShowCalibrationFlipVideo(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.SHOW_CALIBRATION_FLIP_VIDEO), value).commit();
        return this;
    }

    @Override
    public boolean hasToken() {
        // Only a null token counts as absent; any non-null string from getToken, empty included,
        // makes this true.
        return getToken() != null;
    }

    /**
     * Stores the device name and address of the selected bluetooth device
     * 
     * @param name
     *            - device name
     * @param address
     *            - device mac address
     */
    public Prefs setBTDevice(String name, String address) {

        // Both values go into one editor and one commit, so name and address are written together.
        edit().putString(getKeyPerUser(Keys.DEVICE_BT_NAME), name)
                .putString(getKeyPerUser(Keys.DEVICE_BT_ADDRESS), address)
                .commit();
        return this;
    }

    public Prefs setBTDeviceName(String name) {

        edit().putString(getKeyPerUser(Keys.DEVICE_BT_NAME), name).commit();
        return this;
    }
    
    public String getBTDeviceName() {
        return sp.getString(getKeyPerUser(Keys.DEVICE_BT_NAME), null);
    }

    /**
     * Returns the bluetooth address that was previously set or null if none.
     */
    public String getBTDeviceAddress() {
        String result = sp.getString(getKeyPerUser(Keys.DEVICE_BT_ADDRESS), null);
        // An empty stored address is treated the same as none, so callers only need a null check.
        if ("".equals(result)) {
            return null;
        }
        return result;
    }

    /**
     * Stores the SCiO aptina id.
     */
    public Prefs setSCiOId(String aptinaId) {
        edit().putString(getKeyPerUser(Keys.SCIO_ID), aptinaId).commit();
        return this;
    }

    public String getSCiOId() {
        // The SCiO id is reported only while a BT address key exists for this user. This check
        // reads the raw value, so an empty address still lets the id through, whereas
        // getBTDeviceAddress would return null for it.
        if (sp.getString(getKeyPerUser(Keys.DEVICE_BT_ADDRESS), null) == null) {
            return null;
        }

        return sp.getString(getKeyPerUser(Keys.SCIO_ID), null);
    }

    public Prefs setDeviceBleId(String deviceId) {
        edit().putString(getKeyPerUser(Keys.DEVICE_BLE_ID), deviceId).commit();
        return this;
    }

    public Prefs setDeviceI2STag(String deviceId) {
        edit().putString(getKeyPerUser(Keys.DEVICE_I2S_TAG), deviceId).commit();
        return this;
    }

    public Prefs setDeviceFirmwareFileVersion(String versions) {
        edit().putString(getKeyPerUser(Keys.FIRMWARE_FILE_VERSIONS), versions).commit();
        return this;
    }
    
    public Prefs setSkinCareShowTable(boolean showTable) {
        edit().putBoolean(getKeyPerUser(Keys.SKIN_CARE_TABLE), showTable).commit();
        return this;
    }

    public boolean getSkinCareShowTable() {
        // The table is shown by default until false is stored for this user.
        return sp.getBoolean(getKeyPerUser(Keys.SKIN_CARE_TABLE), true);
    }
    
    public Prefs setSkinCareInternalName(String skinName) {
        edit().putString(getKeyPerUser(Keys.SKIN_CARE_INTERNAL), skinName).commit();
        return this;
    }
    
    
    public String getScanButtonTitleName() {
        String def = "solution";
        return sp.getString(getKeyPerUser(Keys.SCAN_BUTTON_TITLE), def);
    }

    public Prefs setScanButtonTitleName(String scanButtonName) {
        edit().putString(getKeyPerUser(Keys.SCAN_BUTTON_TITLE), scanButtonName).commit();
        return this;
    }
    
    public String getSkinCareInternalName() {
        return sp.getString(getKeyPerUser(Keys.SKIN_CARE_INTERNAL), "skincare");
    }
    
    public Prefs setDolphinTitleContains(String dolphinTitle) {
        edit().putString(getKeyPerUser(Keys.DOLPHIN_TITLE_CONTAINS), dolphinTitle).commit();
        return this;
    }
    
    public String getDolphinTitleContains() {
        return sp.getString(getKeyPerUser(Keys.DOLPHIN_TITLE_CONTAINS), "blend");
    }

    public Prefs setDolphinAlgo(String dolphinAlgo) {
        edit().putString(getKeyPerUser(Keys.DOLPHIN_ALGO), dolphinAlgo).commit();
        return this;
    }

    public String getDolphinAlgo() {
        return sp.getString(getKeyPerUser(Keys.DOLPHIN_ALGO), "Median");
    }
    
    public Prefs setDolphinNumberOfScans(int scanCount) {
        edit().putInt(getKeyPerUser(Keys.DOLPHIN_SCAN_COUNT), scanCount).commit();
        return this;
    }

    public int getDolphinNumberOfScans() {
        // Falls back to 5 scans when no count has been saved for this user.
        return sp.getInt(getKeyPerUser(Keys.DOLPHIN_SCAN_COUNT), 5);
    }


    public Prefs setDeviceFirmwareVersion(int version) {
        edit().putInt(getKeyPerUser(Keys.DEVICE_BLE_FW_VERSION), version).commit();
        return this;
    }

    public int getDeviceFWVersion() {

        // -1 marks that no firmware version is stored for this user, e.g. after clearDeviceInfo
        // removed it.
        return sp.getInt(getKeyPerUser(Keys.DEVICE_BLE_FW_VERSION),
                -1);
    }

    public String getDeviceBleId() {
        return sp.getString(getKeyPerUser(Keys.DEVICE_BLE_ID), null);
    }

    public String getDeviceI2STag() {
        return sp.getString(getKeyPerUser(Keys.DEVICE_I2S_TAG), null);
    }

    public String getDeviceFirmwareFileVersions() {
        return sp.getString(getKeyPerUser(Keys.FIRMWARE_FILE_VERSIONS), null);
    }

    public Prefs setUserEmail(String email) {
        // User id and email use raw keys, because the user id is itself the prefix of every
        // per-user key.
        edit().putString(Keys.USER_EMAIL, email).commit();
        return this;
    }

    public Prefs setUserId(String userID) {
        edit().putString(Keys.USER_ID, userID).commit();
        return this;
    }
    
    public String getUserId() {
        // Returns an empty string, never null, when no id is stored. getUserID reads the same key
        // with the same default.
        return sp.getString(Keys.USER_ID, "");
    }
    
    public String getUserEmail() {
        return sp.getString(Keys.USER_EMAIL, "");
    }

    public String getUserID() {
        // This is the value getKeyPerUser prefixes, so an absent id yields keys starting with a
        // bare dot.
        return sp.getString(Keys.USER_ID, "");
    }

    /**
     * Must run while the same user id is set as when the flags were written, because both keys
     * carry the user prefix.
     */
    public void clearDebugFlags() {
        // removes the debug flags stored under the user's id
        edit().remove(getKeyPerUser(Keys.ERROR_HOOK))
                .remove(getKeyPerUser(Keys.B_MODEL))
              .commit();
    }
    
    /**
     * Removes the current user's device, firmware, calibration, accessory and version entries in
     * one commit. With no stored onboarding state, getOnboardingState then derives none, because
     * the address and SCiO id are gone.
     */
    public Prefs clearDeviceInfo() {

        // the token is kept
        edit()
                .remove(getKeyPerUser(Keys.LAST_CONNECTED_DEVICE_ADDRESS))
                .remove(getKeyPerUser(Keys.DEVICE_BT_NAME))
                .remove(getKeyPerUser(Keys.SCIO_ID))
                .remove(getKeyPerUser(Keys.DEVICE_BT_ADDRESS))
                .remove(getKeyPerUser(Keys.DEVICE_I2S_TAG))
                .remove(getKeyPerUser(Keys.DEVICE_BLE_ID))
                .remove(getKeyPerUser(Keys.DEVICE_BLE_FW_VERSION))
                .remove(getKeyPerUser(Keys.FIRMWARE_FILE_VERSIONS))
                .remove(getKeyPerUser(Keys.CALIBRATION_LED))
                .remove(getKeyPerUser(Keys.ACCESSORIES_DEVICE))
                .remove(getKeyPerUser(Keys.ACCESSORIES_SOLID_HOLDER))
                .remove(getKeyPerUser(Keys.ACCESSORIES_COVER))
                .remove(getKeyPerUser(Keys.SCIO_VERSION))
                .commit();

        return this;
    }

    public Prefs clearUserInfo() {

        // Only the id is removed, and the email stays. Per-user values remain on disk under the
        // old prefix and become reachable again if the same id is set; meanwhile later per-user
        // calls use the empty-id prefix.
        edit().remove(Keys.USER_ID).commit();

        return this;
    }

    public SharedPreferences getSharedPreferences() {
        // Exposes the underlying store, so reads and writes through it get no user prefix unless
        // the caller adds one.
        return sp;
    }

    public void setErrorHook(String hook) {
        // Stored per user and removed again by clearDebugFlags.
        edit().putString(getKeyPerUser(Keys.ERROR_HOOK), hook).commit();
    }

    public String getErrorHook() {
        return sp.getString(getKeyPerUser(Keys.ERROR_HOOK), null);
    }

    public void setBModel(boolean enabled) {
        // Cleared together with the error hook by clearDebugFlags.
        edit().putBoolean(getKeyPerUser(Keys.B_MODEL), enabled).commit();
    }

    public boolean isBModel() {
        return sp.getBoolean(getKeyPerUser(Keys.B_MODEL), false);
    }

    public void setCalibrationLedActive(boolean state) {
        // Also removed by clearDeviceInfo, which returns it to the false default.
        edit().putBoolean(getKeyPerUser(Keys.CALIBRATION_LED),
                state).commit();
    }

    public boolean isCalibrationLedActive() {
        return sp.getBoolean(getKeyPerUser(Keys.CALIBRATION_LED), false);
    }

    public Prefs setAccessoriesDevice(String activeDevice) {
        // The three accessory values default to null, and clearDeviceInfo removes all of them.
        edit().putString(getKeyPerUser(Keys.ACCESSORIES_DEVICE),  activeDevice).commit();

        return this;
    }

    public String getAccessoriesDevice() {
        return sp.getString(getKeyPerUser(Keys.ACCESSORIES_DEVICE),  null);
    }

    public Prefs setAccessoriesCover(String activeCoverDevice) {
        edit().putString(getKeyPerUser(Keys.ACCESSORIES_COVER),  activeCoverDevice).commit();

        return this;
    }

    public String getAccessoriesCover() {
        return sp.getString(getKeyPerUser(Keys.ACCESSORIES_COVER),  null);
    }

    public Prefs setAccessoriesSolidHolder(String activeSolidHolder) {
        edit().putString(getKeyPerUser(Keys.ACCESSORIES_SOLID_HOLDER),  activeSolidHolder).commit();

        return this;
    }

    public String getAccessoriesSolidHolder() {
        return sp.getString(getKeyPerUser(Keys.ACCESSORIES_SOLID_HOLDER),  null);
    }

    public Prefs setRemaindMeLaterLastTime() {
        // Records the wall-clock time of the call in milliseconds, and no other time can be
        // passed. The getter returns 0 when this was never called for the user.
        edit().putLong(getKeyPerUser(Keys.REMIND_ME_LATER_LAST_TIME),  System.currentTimeMillis()).commit();

        return this;
    }

    public long getRemaindMeLaterLastTime() {
        return sp.getLong(getKeyPerUser(Keys.REMIND_ME_LATER_LAST_TIME),  0);
    }

    public Prefs setOnboardingNotFoundCount(int notFoundCount) {
        // The count is stored as given; callers read it, adjust it and write it back, because this
        // class has no per-user increment.
        edit().putInt(getKeyPerUser(Keys.ONBARDING_NOT_FOUND_COUNT), notFoundCount).commit();

        return this;
    }

    public int getOnboardingNotFoundCount() {
        return sp.getInt(getKeyPerUser(Keys.ONBARDING_NOT_FOUND_COUNT), 0);
    }

    public Prefs setActiveFeedCount(int  count) {
        edit().putInt(getKeyPerUser(Keys.ACTIVE_FEEDS_COUNT), count).commit();

        return this;
    }

    public int getActiveFeedCount() {
        return sp.getInt(getKeyPerUser(Keys.ACTIVE_FEEDS_COUNT), 0);
    }


    public boolean isShowOrientation() {
        // Orientation and the taste tooltip both default to true, so they show until false is
        // stored.
        return sp.getBoolean(getKeyPerUser(Keys.ORIENTATION_VIEWED), true);
    }

    public Prefs setShowOrientation(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.ORIENTATION_VIEWED), value).commit();

        return this;
    }

    public boolean isShowTasteTooltip() {
        return sp.getBoolean(getKeyPerUser(Keys.RATE_TASTE_TOOLTIP_VIEWED), true);
    }

    public Prefs setShowTasteTooltip(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.RATE_TASTE_TOOLTIP_VIEWED), value).commit();

        return this;
    }

    public boolean isSetFirmwareThresholds() {
        // Per-user flag, false by default, stored apart from the two float threshold values below.
        return sp.getBoolean(getKeyPerUser(Keys.SET_FIRMWARE_THRESHOLDS), false);
    }

    public Prefs setFirmwareThresholds(boolean value) {
        edit().putBoolean(getKeyPerUser(Keys.SET_FIRMWARE_THRESHOLDS), value).commit();

        return this;
    }

    public Prefs setFirmwareThresholdSampleIntensity(float v) {
        edit().putFloat(getKeyPerUser(Keys.FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY), v).commit();

        return this;
    }

    public float getFirmwareThresholdSampleIntensity() {
        // Falls back to 0.2 when no intensity is stored for this user.
        return sp.getFloat(getKeyPerUser(Keys.FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY), 0.2f);

    }

    public Prefs setFirmwareThresholdSampleIntensityDivisor(float v) {
        edit().putFloat(getKeyPerUser(Keys.FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY_DIVISIOR), v).commit();

        return this;
    }
    public float getFirmwareThresholdSampleIntensityDivisor() {
        // Also falls back to 0.2, so dividing by the default gives a factor of 5 (1 / 0.2).
        return sp.getFloat(getKeyPerUser(Keys.FIRMWARE_THRESHOLDS_SAMPLE_INTENSITY_DIVISIOR), 0.2f);

    }

    public Prefs setScioVersion(String v) {
        // Removed by clearDeviceInfo along with the other device keys.
        edit().putString(getKeyPerUser(Keys.SCIO_VERSION), v).commit();

        return this;
    }

    public String getScioVersion() {
        return sp.getString(getKeyPerUser(Keys.SCIO_VERSION), null);
    }

    public Prefs clearBodyFatGuestProfile() {
        // In SharedPreferences, putting a null string removes the key, so this deletes the four
        // guest values, and isBodyFatGuestProfileSet then returns false.
        edit()
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_GENDER), null)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_BIRTH_DAY), null)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_WEIGHT), null)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_HEIGHT), null)
                .commit();

        return this;
    }

    /**
     * Parameters arrive as gender, birth date, height, weight, while weight is put before height;
     * all four go into one commit, so the put order does not change the result.
     */
    public Prefs setBodyFatGuestProfile(String gender, String birthDate, String height, String weight) {
        edit()
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_GENDER), gender)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_BIRTH_DAY), birthDate)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_WEIGHT), weight)
                .putString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_HEIGHT), height)
                .commit();

        return this;
    }

    public boolean isBodyFatGuestProfileSet() {
        // Only the gender key is checked, so the profile counts as set whenever a gender is
        // stored, even if other fields are null.
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_GENDER), null) != null;
    }

    public String getBodyFatGuestWeight() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_WEIGHT), null);
    }

    public String getBodyFatGuestHeight() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_HEIGHT), null);
    }

    public String getBodyFatGuestBirthDate() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_BIRTH_DAY), null);
    }

    public String getBodyFaGuestGender() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_GUEST_PROFILE_GENDER), null);
    }

    public int getNumberOfScans(FeedModel feed, int defaultVal) {
        // Key is userId.feedId_user.status, e.g. 42.7_user.status. defaultVal is returned when
        // this user has no count for the feed.
        return sp.getInt(getKeyPerUser(feed.getId() + "_" + Keys.USER_STATUS), defaultVal);
    }

    public void setNumberOfScans(FeedModel feed, int numberOfScans) {
        // Calls sp.edit() directly, which has the same effect as edit(): one synchronous commit.
        sp.edit().putInt(getKeyPerUser(feed.getId() + "_" + Keys.USER_STATUS), numberOfScans).commit();
    }

    public Prefs storeFirmwareFiles(FirmwareUpgradeModel model) {
        // Every change below goes into this single editor and is committed together.
        SharedPreferences.Editor editor = edit();
        // The old name list is dropped first. With a null model nothing else is written, so
        // getFirmwareFiles then finds no listed files.
        editor.remove(getKeyPerUser(Keys.FIRMWARE_FILE_NAMES));
        Set<String> files = new HashSet<String>();
        if (model != null) {
            for (FirmwareFiles file : model.getFiles()) {
                // Each file's data is stored under its own toString text with no user prefix,
                // while only the name list is per user. Data keys of files absent from the new
                // model are not removed here.
                files.add(file.toString());
                editor.putString(file.toString(), model.getData(file));
            }

            // This put follows the remove on the same key in the same editor, so the new list is
            // the value committed.
            editor.putStringSet(getKeyPerUser(Keys.FIRMWARE_FILE_NAMES), files);
        }
        editor.commit();
        return this;
    }

    public FirmwareUpgradeModel getFirmwareFiles() {
        FirmwareUpgradeModel model = new FirmwareUpgradeModel();
        // A missing list yields the empty set and so an empty model. Each name goes back through
        // FirmwareFiles.valueOf, which must accept it, and a missing data key gives null data.
        Set<String> files = sp.getStringSet(getKeyPerUser(Keys.FIRMWARE_FILE_NAMES), Collections.EMPTY_SET);
        for (String file : files) {
            model.put(FirmwareFiles.valueOf(file), sp.getString(file, null));
        }

        return model;
    }

    public String getBodyFatWeight() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_PROFILE_WEIGHT), null);
    }

    public String getBodyFatHeight() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_PROFILE_HEIGHT), null);
    }

    public String getBodyFatBirthDate() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_PROFILE_BIRTH_DAY), null);
    }

    public String getBodyFatGender() {
        return sp.getString(getKeyPerUser(Keys.BODY_FAT_PROFILE_GENDER), null);
    }

    public UserModel getUserModel() {
        // The user model is stored per user as Gson JSON. When it is absent this returns null
        // rather than an empty model.
        String json = sp.getString(getKeyPerUser(Keys.USER_MODEL), null);
        if (json == null) {
            return null;
        }

        return new Gson().fromJson(json, UserModel.class);
    }

    public void setUserModel(UserModel user) {
        if (user == null) {
            // Passing null deletes the stored model, so getUserModel returns null afterwards.
            sp.edit().remove(getKeyPerUser(Keys.USER_MODEL)).commit();
            return;
        }

        sp.edit().putString(getKeyPerUser(Keys.USER_MODEL), new Gson().toJson(user)).commit();
    }

    public boolean getInScanLogMigrationCompleted() {
        // Defaults to false, so the migration counts as pending for a user until it is marked
        // done.
        return sp.getBoolean(getKeyPerUser(Keys.IN_SCAN_LOG_MIGRATION_COMPLETED), false);
    }

    public Prefs setInScanLogMigrationCompleted(boolean completed) {
        edit().putBoolean(getKeyPerUser(Keys.IN_SCAN_LOG_MIGRATION_COMPLETED), completed).commit();
        return this;
    }

    public void increment(String key) {
        // Uses the raw key with no user prefix. A missing value counts as 0, so the first call
        // stores 1.
        edit().putInt(key, get(key, 0) + 1).commit();
    }

    /**
     * These set overloads use the key exactly as given; the setByUser variants add the current
     * user prefix.
     */
    public void set(String key, int value) {
        edit().putInt(key, value).commit();
    }

    public void set(String key, long value) {
        edit().putLong(key, value).commit();
    }

    public void setByUser(String key, long value) {
        // Writes under the current user's prefix, so read the value back with getByUser; plain get
        // would look up the unprefixed key.
        edit().putLong(getKeyPerUser(key), value).commit();
    }

    public void set(String key, String value) {
        edit().putString(key, value).commit();
    }

    public void set(String key, boolean value) {
        edit().putBoolean(key, value).commit();
    }

    public void setByUser(String key, boolean value) {
        edit().putBoolean(getKeyPerUser(key), value).commit();
    }

    public String get(String key, String defaultValue) {
        // Reads the raw key. A value stored under the same key with another type makes the
        // SharedPreferences getter throw ClassCastException.
        return sp.getString(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public long getByUser(String key, long defaultValue) {
        // Counterpart of setByUser. The key gets the current user id as prefix, so this finds only
        // values written while the same id was set.
        return sp.getLong(getKeyPerUser(key), defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public boolean getByUser(String key, boolean defaultValue) {
        return sp.getBoolean(getKeyPerUser(key), defaultValue);
    }
}
