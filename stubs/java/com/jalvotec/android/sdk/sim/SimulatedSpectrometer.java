// Simulated spectrometer: the in-process stand-in for the measuring device that the maker's SDK talks
// to. It is not a rebuilt device, only a small model that answers what the app asks through the SDK
// stand-in (sdk.sciosdk.ScioInternalDevice, which adds the Bluetooth-like delays and callbacks).
//
// Address and name: one device, ADDRESS "5C:10:00:00:00:01", advertised name DEFAULT_NAME "SCiO Sim"
// (the app lists only names starting with "SCiO"). Test or start code announces a BluetoothDevice with
// this address and name through Robolectric's shadow LE scanner, or stores the address in Prefs.
// ScioInternalDevice connects to this address only; any other address fails through onConnectFailed().
// The test hooks are pressButton() (the device button), setBattery(percent, charging), and what the
// window faces: setAmbientLight(counts) (stray light, as in sunlight), setFacingAir(true) (no
// sample and no cover in front, so no light comes back) and setSample(reflectance) (a known sample).
//
// Reading encoding: every reading (ScioReading and the white reference ScioInternalReading) holds
// three strings, sample, dark sample and sample gradient. Each is PIXELS (331) raw detector counts,
// written as decimal integers joined by "," with no spaces ("1523,1519,..."); value i belongs to
// wavelength FIRST_WAVELENGTH_NM + i nm (740 to 1070 nm, the image-to-spectrum tag I2S_TAG says so).
// - sample: counts with the lamp on, dark: counts with the lamp off (same exposure),
// - gradient: the sample read again at half lamp power (null when the app disables it).
// The app sends them unchanged in the scan request (ScanActivity.prepareRequest) as "sample",
// "sample_dark" and "sample_gradient", and the white reference (ScioDevicePreferences, the last
// calibrate()) as "sample_white", "sample_white_dark" and "sample_white_gradient", plus
// "sampled_white_at" and "i2s_tag_config". White reference: calibrate() reads the white target in the
// device cover (97 % reflectance, flat), so the spectrum
//     reflectance[i] = (sample[i] - dark[i]) / (white[i] - whiteDark[i])
// gives the sample's reflectance relative to that target (about 0.25 to 0.85 here). Each scan measures
// a new simulated sample (random level, slope, water band at 970 nm and fat band at 930 nm) with shot
// and read noise; dark counts rise with the device's temperature, which rises with use.
//
// Firmware download: the app splits a file image into messages of up to MESSAGE_SIZE (192) bytes and
// sends each message in frames: frame 0 carries bytes 0-14, frame k > 0 carries the 19 bytes from
// 15 + 19 * (k - 1). Each frame is acknowledged (onMessageWriteComplete); after the frame that ends the
// message the device answers the message with one reply whose byte 0 is 0 (accepted) or 1 (rejected).
// Frames must come in order. The device joins the messages into images; a file image is:
//     bytes 0-1  file type, unsigned 16-bit little-endian (FirmwareFiles.getValue(): 1 ble, 100 to 103)
//     bytes 2-5  length of the whole image including this header, unsigned 32-bit little-endian
//     bytes 6-   the file's content
// and its checksum is the CRC-32 (java.util.zip.CRC32) of the whole image. The server's
// FirmwareUpgradeModel.getChecksumData(file) must be that CRC as 4 bytes little-endian, which is what
// readFileHeader(type) reports back. A stored image of type 100 to 103 raises that file's version in
// getFirmwareFileVersions() ("1.1.1.1" for the files 100.101.102.103 at first); a ble image raises the
// BLE firmware version. reset() drops a half-received image.
//
// Other replies: readBle gives {0, 0, timeout low byte, timeout high byte} (power-saver timeout in
// seconds at offset 2, little-endian); the BLE id reply is described in BleIDResponseCommandHandler.
package com.jalvotec.android.sdk.sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class SimulatedSpectrometer {

    public static final String ADDRESS = "5C:10:00:00:00:01";
    public static final String DEFAULT_NAME = "SCiO Sim";
    public static final int MAX_NAME_LENGTH = 16;

    public static final int PIXELS = 331;
    public static final int FIRST_WAVELENGTH_NM = 740;
    public static final String I2S_TAG = "sim_331px_740nm_1nm";
    public static final int FIRMWARE_VERSION = 160;

    public static final int MESSAGE_SIZE = 192;
    public static final int FIRST_FRAME_SIZE = 15;
    public static final int FRAME_SIZE = 19;
    public static final int HEADER_SIZE = 6;
    public static final int BLE_FILE_TYPE = 1;

    /** Results of writeFrame. */
    public static final int FRAME_REJECTED = -1;
    public static final int FRAME_STORED = 0;
    public static final int MESSAGE_ACCEPTED = 1;
    public static final int MESSAGE_REJECTED = 2;

    private static final int MAX_IMAGE_SIZE = 1 << 20;
    private static final int[] DATA_FILE_TYPES = {100, 101, 102, 103};
    private static final double WHITE_TARGET = 0.97;
    private static final double AMBIENT = 24.0;

    /** A connection to the device; told when the device reboots or its button is pressed. */
    public interface Link {
        void onDeviceReset();

        void onButtonPressed();
    }

    /** One reading: the encoded strings and the on-device threshold status (0 ok, 1 weak, 2 ambient). */
    public static class Measurement {
        public final String sample;
        public final String dark;
        public final String gradient;
        public final int status;

        Measurement(String sample, String dark, String gradient, int status) {
            this.sample = sample;
            this.dark = dark;
            this.gradient = gradient;
            this.status = status;
        }
    }

    private static final SimulatedSpectrometer DEVICE = new SimulatedSpectrometer(ADDRESS);

    /**
     * @return the device at this Bluetooth address, or null if no simulated device has it
     */
    public static SimulatedSpectrometer find(String address) {
        return ADDRESS.equalsIgnoreCase(address) ? DEVICE : null;
    }

    public static SimulatedSpectrometer get() {
        return DEVICE;
    }

    private final String address;
    private final Random random;
    private final double[] lamp = new double[PIXELS];
    private final double[] darkPattern = new double[PIXELS];
    private final List<Link> links = new CopyOnWriteArrayList<Link>();

    private String name = DEFAULT_NAME;
    private String pendingName;
    private int powerSaverSeconds = 600;
    private double charge = 87;
    private boolean charging;
    private int healthPercent = 96;
    private double heat;
    private long heatAt = System.currentTimeMillis();
    private boolean readyForWhiteReference;
    private float thresholdIntensity;
    private float thresholdDivisor;
    private int bleFirmwareVersion = 12;
    private double ambientLight;
    private boolean facingAir;
    private double sampleReflectance = -1;

    private final Map<Integer, Integer> fileVersions = new TreeMap<Integer, Integer>();
    private final Map<Integer, long[]> files = new TreeMap<Integer, long[]>();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int nextFrame;

    private SimulatedSpectrometer(String address) {
        this.address = address;
        this.random = new Random(address.hashCode());
        for (int i = 0; i < PIXELS; i++) {
            double x = (FIRST_WAVELENGTH_NM + i - 880) / 170.0;
            lamp[i] = 26000 * Math.exp(-x * x) + 3000;
            darkPattern[i] = random.nextGaussian() * 15;
        }
        for (int type : DATA_FILE_TYPES) {
            fileVersions.put(type, 1);
        }
    }

    // ---- identity -------------------------------------------------------------------------------

    public String getAddress() {
        return address;
    }

    public synchronized String getName() {
        return name;
    }

    public String getDeviceId() {
        return "SIM" + address.replace(":", "");
    }

    public String getBleId() {
        return "BLE" + address.replace(":", "");
    }

    public String getImage2SpecTag() {
        return I2S_TAG;
    }

    public int getFirmwareVersion() {
        return FIRMWARE_VERSION;
    }

    /** @return the versions of the files 100 to 103, joined by "." */
    public synchronized String getFirmwareFileVersions() {
        StringBuilder sb = new StringBuilder();
        for (int type : DATA_FILE_TYPES) {
            sb.append(sb.length() > 0 ? "." : "").append(fileVersions.get(type));
        }
        return sb.toString();
    }

    // ---- links and test hooks -------------------------------------------------------------------

    public void addLink(Link link) {
        if (!links.contains(link)) {
            links.add(link);
        }
    }

    public void removeLink(Link link) {
        links.remove(link);
    }

    /** Test hook: the device button is pressed. */
    public void pressButton() {
        for (Link link : links) {
            link.onButtonPressed();
        }
    }

    /** Test hook: sets the battery level (0 to 100) and whether the device is on its charger. */
    public synchronized void setBattery(int percent, boolean charging) {
        this.charge = Math.max(0, Math.min(100, percent));
        this.charging = charging;
    }

    /**
     * Test hook: stray light reaching the sensor, in counts per pixel, with the lamp on and off
     * alike (0 = none). The cover keeps it out while the device reads its white target.
     */
    public synchronized void setAmbientLight(double counts) {
        ambientLight = Math.max(0, counts);
    }

    /** Test hook: the window faces the open air (no sample, not in its cover): no light comes back. */
    public synchronized void setFacingAir(boolean facingAir) {
        this.facingAir = facingAir;
    }

    /**
     * Test hook: the window faces a sample of this even reflectance (0 to 1) at every scan;
     * a negative value brings back a new random sample at each scan (the start).
     */
    public synchronized void setSample(double reflectance) {
        sampleReflectance = reflectance;
    }

    // ---- status ---------------------------------------------------------------------------------

    /** Samples the battery; on the charger each read finds it 1 % fuller. */
    public synchronized void readBattery() {
        if (charging) {
            charge = Math.min(100, charge + 1);
        }
    }

    public synchronized int getChargePercent() {
        return (int) Math.round(charge);
    }

    public synchronized int getHealthPercent() {
        return healthPercent;
    }

    public synchronized boolean isCharging() {
        return charging;
    }

    /** @return board, image sensor and sample temperatures in degrees Celsius */
    public synchronized double[] readTemperatures() {
        double h = currentHeat();
        return new double[]{
                round1(AMBIENT + 5.5 + h),
                round1(AMBIENT + 7.0 + 1.2 * h),
                round1(AMBIENT - 1.0 + random.nextGaussian() * 0.3)};
    }

    public synchronized int readRssi() {
        return -52 - random.nextInt(9);
    }

    public synchronized void setReadyForWhiteReference(boolean ready) {
        readyForWhiteReference = ready;
    }

    /** On-device signal checks; 0 switches a check off. */
    public synchronized void setThresholds(float sampleIntensity, float divisor) {
        thresholdIntensity = sampleIntensity;
        thresholdDivisor = divisor;
    }

    // ---- measuring ------------------------------------------------------------------------------

    /**
     * Takes one reading: of the white target in the cover (calibration) or of a new sample.
     */
    public synchronized Measurement measure(boolean whiteTarget, boolean withGradient) {
        double[] reflectance = new double[PIXELS];
        boolean inCover = whiteTarget && !facingAir;
        if (inCover) {
            for (int i = 0; i < PIXELS; i++) {
                reflectance[i] = WHITE_TARGET;
            }
        } else if (!facingAir && sampleReflectance >= 0) {
            for (int i = 0; i < PIXELS; i++) {
                reflectance[i] = sampleReflectance;
            }
        } else if (!facingAir) {
            double level = 0.25 + 0.55 * random.nextDouble();
            double slope = (random.nextDouble() - 0.5) * 0.4;
            double water = 0.6 * random.nextDouble();
            double fat = 0.3 * random.nextDouble();
            for (int i = 0; i < PIXELS; i++) {
                int nm = FIRST_WAVELENGTH_NM + i;
                reflectance[i] = level * (1 + slope * (nm - 905) / 165.0)
                        * (1 - water * band(nm, 970, 30)) * (1 - fat * band(nm, 930, 12));
            }
        }

        double darkLevel = 1500 + 40 * currentHeat() + (inCover ? 0 : ambientLight);
        int[] dark = new int[PIXELS];
        int[] sample = new int[PIXELS];
        int[] gradient = new int[PIXELS];
        double signalSum = 0;
        double darkSum = 0;
        for (int i = 0; i < PIXELS; i++) {
            double d = darkLevel + darkPattern[i];
            double signal = lamp[i] * reflectance[i];
            dark[i] = counts(d + random.nextGaussian() * 4);
            sample[i] = counts(d + signal + random.nextGaussian() * (4 + 0.3 * Math.sqrt(signal)));
            gradient[i] = counts(d + signal / 2 + random.nextGaussian() * (4 + 0.3 * Math.sqrt(signal / 2)));
            signalSum += sample[i] - dark[i];
            darkSum += dark[i];
        }

        int status = 0;
        double meanSignal = signalSum / PIXELS;
        if (thresholdIntensity > 0 && meanSignal < thresholdIntensity) {
            status = 1;
        } else if (thresholdDivisor > 0 && darkSum / PIXELS > meanSignal / thresholdDivisor) {
            status = 2;
        }

        heat = currentHeat() + 0.4;
        heatAt = System.currentTimeMillis();
        if (!charging) {
            charge = Math.max(0, charge - 0.05);
        }
        return new Measurement(join(sample), join(dark), withGradient ? join(gradient) : null, status);
    }

    // ---- settings and commands ------------------------------------------------------------------

    /** The new name is advertised after the next reset. */
    public synchronized boolean rename(String newName) {
        if (newName == null || newName.trim().isEmpty() || newName.length() > MAX_NAME_LENGTH) {
            return false;
        }
        pendingName = newName;
        return true;
    }

    public synchronized int getPowerSaverSeconds() {
        return powerSaverSeconds;
    }

    public synchronized boolean setPowerSaverSeconds(int seconds) {
        if (seconds < 60 || seconds > 0xffff) {
            return false;
        }
        powerSaverSeconds = seconds;
        return true;
    }

    /** Reboots: a pending name takes effect, a half-received file is dropped and every link drops. */
    public void reset() {
        synchronized (this) {
            if (pendingName != null) {
                name = pendingName;
                pendingName = null;
            }
            message.reset();
            image.reset();
            nextFrame = 0;
            readyForWhiteReference = false;
        }
        for (Link link : links) {
            link.onDeviceReset();
        }
    }

    public synchronized byte[] readBleReply() {
        return new byte[]{0, 0, (byte) powerSaverSeconds, (byte) (powerSaverSeconds >> 8)};
    }

    public synchronized byte[] bleIdReply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(bleFirmwareVersion & 0xff);
        out.write((bleFirmwareVersion >> 8) & 0xff);
        for (String s : new String[]{getBleId(), name, I2S_TAG}) {
            byte[] b = s.getBytes(Charset.forName("UTF-8"));
            out.write(b, 0, b.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    // ---- files ----------------------------------------------------------------------------------

    /**
     * Receives one frame of a message (see the header comment).
     */
    public synchronized int writeFrame(byte[] msg, int frame) {
        int offset = frame == 0 ? 0 : FIRST_FRAME_SIZE + (frame - 1) * FRAME_SIZE;
        if (msg == null || msg.length == 0 || msg.length > MESSAGE_SIZE || (frame != 0 && frame != nextFrame)
                || offset >= msg.length) {
            message.reset();
            nextFrame = 0;
            return FRAME_REJECTED;
        }
        if (frame == 0) {
            message.reset();
        }
        int end = Math.min(msg.length, offset + (frame == 0 ? FIRST_FRAME_SIZE : FRAME_SIZE));
        message.write(msg, offset, end - offset);
        if (end < msg.length) {
            nextFrame = frame + 1;
            return FRAME_STORED;
        }
        nextFrame = 0;
        byte[] whole = message.toByteArray();
        message.reset();
        image.write(whole, 0, whole.length);
        return storeCompleteImages() ? MESSAGE_ACCEPTED : MESSAGE_REJECTED;
    }

    private boolean storeCompleteImages() {
        byte[] b = image.toByteArray();
        int start = 0;
        while (b.length - start >= HEADER_SIZE) {
            int type = (b[start] & 0xff) | ((b[start + 1] & 0xff) << 8);
            long length = (b[start + 2] & 0xffL) | ((b[start + 3] & 0xffL) << 8)
                    | ((b[start + 4] & 0xffL) << 16) | ((b[start + 5] & 0xffL) << 24);
            if (type == 0 || length < HEADER_SIZE || length > MAX_IMAGE_SIZE) {
                image.reset();
                return false;
            }
            if (b.length - start < length) {
                break;
            }
            CRC32 crc = new CRC32();
            crc.update(b, start, (int) length);
            files.put(type, new long[]{length, crc.getValue()});
            if (type == BLE_FILE_TYPE) {
                bleFirmwareVersion++;
            } else if (fileVersions.containsKey(type)) {
                fileVersions.put(type, fileVersions.get(type) + 1);
            }
            start += (int) length;
        }
        image.reset();
        image.write(b, start, b.length - start);
        return true;
    }

    /** @return the stored files as "type:length" entries joined by "," */
    public synchronized String getFileList() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, long[]> e : files.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue()[0]);
        }
        return sb.toString();
    }

    /** @return the CRC-32 of the stored image of this type, or null if there is none */
    public synchronized Long getFileChecksum(int type) {
        long[] file = files.get(type);
        return file != null ? file[1] : null;
    }

    // ---- helpers --------------------------------------------------------------------------------

    private double currentHeat() {
        return heat * Math.exp(-(System.currentTimeMillis() - heatAt) / 300000.0);
    }

    private static double band(int nm, int center, int width) {
        double x = (nm - center) / (double) width;
        return Math.exp(-x * x);
    }

    private static int counts(double value) {
        return (int) Math.max(0, Math.min(65535, Math.round(value)));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder(values.length * 6);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
