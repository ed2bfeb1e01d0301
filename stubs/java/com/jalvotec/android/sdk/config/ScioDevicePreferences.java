// Stand-in for the maker's device SDK: the stored calibration (white reference) and the number of
// scans taken since it, kept in the SDK's own SharedPreferences so every device object sees them.
package com.jalvotec.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.sdk.model.ScioInternalReading;

public class ScioDevicePreferences {

    private static final String FILE = "scio_sdk_device";
    private static final String WR_SAMPLE = "white_reference_sample";
    private static final String WR_DARK = "white_reference_dark_sample";
    private static final String WR_GRADIENT = "white_reference_sample_gradient";
    private static final String WR_TIMESTAMP = "white_reference_timestamp";
    private static final String SCANS = "scans_since_last_calibration";

    private final SharedPreferences sp;

    public ScioDevicePreferences(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Stores a new white reference and restarts the scan count; null clears the calibration.
     */
    public void storeCalibrationData(ScioInternalReading whiteReference) {
        SharedPreferences.Editor editor = sp.edit();
        if (whiteReference == null) {
            editor.remove(WR_SAMPLE).remove(WR_DARK).remove(WR_GRADIENT).remove(WR_TIMESTAMP);
        } else {
            editor.putString(WR_SAMPLE, whiteReference.getSample())
                    .putString(WR_DARK, whiteReference.getDarkSample())
                    .putString(WR_GRADIENT, whiteReference.getSampleGradient())
                    .putLong(WR_TIMESTAMP, whiteReference.getTimestamp());
        }
        editor.putInt(SCANS, 0).commit();
    }

    /**
     * @return the stored white reference, or null when the device is not calibrated
     */
    public ScioInternalReading getWhiteReference() {
        long timestamp = getWhiteReferenceTimestamp();
        if (timestamp == -1 || getWhiteReferenceSample() == null) {
            return null;
        }
        return new ScioInternalReading(getWhiteReferenceSample(), getWhiteReferenceDarkSample(),
                getWhiteReferenceSampleGradient(), timestamp);
    }

    /**
     * @return epoch milliseconds of the stored white reference, or -1 when there is none
     */
    public long getWhiteReferenceTimestamp() {
        return sp.getLong(WR_TIMESTAMP, -1);
    }

    public String getWhiteReferenceSample() {
        return sp.getString(WR_SAMPLE, null);
    }

    public String getWhiteReferenceDarkSample() {
        return sp.getString(WR_DARK, null);
    }

    public String getWhiteReferenceSampleGradient() {
        return sp.getString(WR_GRADIENT, null);
    }

    public int getNumberOfScansSinceLastCalibration() {
        return sp.getInt(SCANS, 0);
    }

    public void incrementNumberOfScansSinceLastCalibration() {
        sp.edit().putInt(SCANS, getNumberOfScansSinceLastCalibration() + 1).commit();
    }
}
