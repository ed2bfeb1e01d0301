// Stand-in for the maker's device connection library: holder of the device temperatures type. The
// app uses only the nested DeviceTemperature, through ScioInternalDevice.getLastTemperature().
package com.jalvotec.android.scioconnection.protocol.commands;

public class TemperatureResponseCommandHandler {

    private TemperatureResponseCommandHandler() {
    }

    /** Temperatures in degrees Celsius, as measured with the last reading. */
    public static class DeviceTemperature {

        private final double chipTemperature;
        private final double aptinaTemperature;
        private final double objectTemperature;

        public DeviceTemperature(double chipTemperature, double aptinaTemperature, double objectTemperature) {
            this.chipTemperature = chipTemperature;
            this.aptinaTemperature = aptinaTemperature;
            this.objectTemperature = objectTemperature;
        }

        /** The board's temperature sensor. */
        public double getChipTemperature() {
            return chipTemperature;
        }

        /** The image sensor. */
        public double getAptinaTemperature() {
            return aptinaTemperature;
        }

        /** The sample, read by the infrared sensor. */
        public double getObjectTemperature() {
            return objectTemperature;
        }
    }
}
