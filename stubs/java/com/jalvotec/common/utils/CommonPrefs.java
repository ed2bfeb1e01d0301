// Stand-in for the maker's common library: shared preferences for the session token and the
// device upgrade/calibration flags. The app's Prefs extends it and uses sp directly.
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CommonPrefs {

    private static final String TOKEN = "token";
    private static final String OLD_TOKEN = "token.old";
    private static final String CALIBRATION_VERIFIED = "calibration.verified";
    private static final String FIRMWARE_UPGRADE_CHECKED = "firmware.upgrade.checked";
    private static final String FIRMWARE_UPGRADE_REQUIRED = "firmware.upgrade.required";
    private static final String JUST_LOGGED_OUT = "just.logged.out";
    private static final String VERSION = "prefs.version";
    private static final String UPDATE_DONT_SHOW = "update.dont.show";

    protected SharedPreferences sp;

    public CommonPrefs(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String getToken() {
        return sp.getString(TOKEN, null);
    }

    /**
     * Stores the token; the one it replaces becomes the old token.
     */
    public void setToken(String token) {
        String current = getToken();
        SharedPreferences.Editor editor = sp.edit();
        if (current != null && !current.equals(token)) {
            editor.putString(OLD_TOKEN, current);
        }
        editor.putString(TOKEN, token).commit();
    }

    public String getOldToken() {
        return sp.getString(OLD_TOKEN, null);
    }

    public boolean hasToken() {
        return !StringUtils.isEmpty(getToken());
    }

    public boolean isCalibrationVerified() {
        return sp.getBoolean(CALIBRATION_VERIFIED, false);
    }

    public void setCalibrationVerified(boolean value) {
        sp.edit().putBoolean(CALIBRATION_VERIFIED, value).commit();
    }

    public boolean isFirmwareUpgradeChecked() {
        return sp.getBoolean(FIRMWARE_UPGRADE_CHECKED, false);
    }

    public void setFirmwareUpgradeChecked(boolean value) {
        sp.edit().putBoolean(FIRMWARE_UPGRADE_CHECKED, value).commit();
    }

    public boolean isFirmwareUpgradeRequired() {
        return sp.getBoolean(FIRMWARE_UPGRADE_REQUIRED, false);
    }

    public void setFirmwareUpgradeRequired(boolean value) {
        sp.edit().putBoolean(FIRMWARE_UPGRADE_REQUIRED, value).commit();
    }

    public void setJustLoggedOut(boolean value) {
        sp.edit().putBoolean(JUST_LOGGED_OUT, value).commit();
    }

    /**
     * Schema version of the stored preferences; a store without one is version 1.
     */
    public int getVersion() {
        return sp.getInt(VERSION, 1);
    }

    public void setVersion(int version) {
        sp.edit().putInt(VERSION, version).commit();
    }

    /**
     * Whether the user chose not to see the update prompt again while on appVersion with
     * lastReleased being the newest release.
     */
    public boolean isUpdateDontShow(String appVersion, String lastReleased) {
        return sp.getBoolean(UPDATE_DONT_SHOW + "." + appVersion + "." + lastReleased, false);
    }
}
