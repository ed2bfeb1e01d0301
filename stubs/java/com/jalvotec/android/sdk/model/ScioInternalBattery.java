// Stand-in for the maker's device SDK: the device battery as last read.
package com.jalvotec.android.sdk.model;

public class ScioInternalBattery {

    public enum ChargingStatus {
        NOT_CHARGING, CHARGING, FULL
    }

    /** Health status codes: 0 good, 1 worn (health under 60 %). */
    public static final int HEALTH_GOOD = 0;
    public static final int HEALTH_WORN = 1;

    private final int chargePercent;
    private final int healthPercent;
    private final ChargingStatus chargingStatus;

    public ScioInternalBattery(int chargePercent, int healthPercent, ChargingStatus chargingStatus) {
        this.chargePercent = chargePercent;
        this.healthPercent = healthPercent;
        this.chargingStatus = chargingStatus;
    }

    public int getChargePercent() {
        return chargePercent;
    }

    public int getHealthPercent() {
        return healthPercent;
    }

    public int getHealthStatus() {
        return healthPercent < 60 ? HEALTH_WORN : HEALTH_GOOD;
    }

    public ChargingStatus getChargingStatus() {
        return chargingStatus;
    }

    @Override
    public String toString() {
        return chargePercent + "% " + chargingStatus + " (health " + healthPercent + "%)";
    }
}
