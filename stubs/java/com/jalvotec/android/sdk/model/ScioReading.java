// Stand-in for the maker's device SDK: one scan reading as the device reports it.
// The strings are raw counts, encoded as described in sdk.sim.SimulatedSpectrometer.
package com.jalvotec.android.sdk.model;

public class ScioReading {

    private final String sample;
    private final String darkSample;
    private final String sampleGradient;
    private final int status;

    /**
     * @param sampleGradient null when the gradient reading is disabled
     * @param status 0 all good, 1 weak signal, 2 high ambient light
     */
    public ScioReading(String sample, String darkSample, String sampleGradient, int status) {
        this.sample = sample;
        this.darkSample = darkSample;
        this.sampleGradient = sampleGradient;
        this.status = status;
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

    public int getStatus() {
        return status;
    }
}
