// Stand-in for the maker's device SDK: a white-reference reading (the calibration).
// The strings are raw counts, encoded as described in sdk.sim.SimulatedSpectrometer.
package com.jalvotec.android.sdk.model;

public class ScioInternalReading {

    private final String sample;
    private final String darkSample;
    private final String sampleGradient;
    private final long timestamp;

    /**
     * @param timestamp when the reference was taken, epoch milliseconds
     */
    public ScioInternalReading(String sample, String darkSample, String sampleGradient, long timestamp) {
        this.sample = sample;
        this.darkSample = darkSample;
        this.sampleGradient = sampleGradient;
        this.timestamp = timestamp;
    }

    public String getSample() {
        return sample;
    }

    public String getDarkSample() {
        return darkSample;
    }

    public String getSampleGradient() {
        return sampleGradient;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
