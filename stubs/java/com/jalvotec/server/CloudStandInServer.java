// Stand-in for the app's cloud server (accounts, devices, applet feeds, scan analysis and scan log,
// workshop, feedback), which can't be had here. A plain HTTP server on 127.0.0.1 that keeps its
// state in memory; the app reaches it through ServerPrefs.setServerUrl(context, getBaseUrl()).
// Its scan analysis is a plain computation from the reading (see StandInFeeds), not a trained model.
package com.jalvotec.server;

import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Usage from a test: {@code server = new CloudStandInServer(); server.start(0);
 * server.addUser("a@b.c", "password1"); ServerPrefs.setServerUrl(context, server.getBaseUrl());}
 * and {@code server.stop()} at the end. Paths and bodies are the ones of ServerAPI and of the
 * table at the top of CommonServerAPI. Every call but login, register, forgot password, version
 * status, rollout config and /files/ needs "Authorization: Token <token>" (401 otherwise). Errors are JSON
 * objects {error_type, message} with a 4xx code. Requests are handled one at a time.
 */
public class CloudStandInServer {

    private static final Pattern I2S_WAVELENGTHS = Pattern.compile("_(\\d+)nm_(\\d+)nm");

    /** A user account. Tests change it through the setters; the server reads it under its lock. */
    public static final class User {
        private final String id = UUID.randomUUID().toString();
        private final String email;
        private String password;
        private String firstName = "";
        private String lastName = "";
        private String status = "active";
        private boolean needToChangePassword;
        private boolean internal;
        private boolean loginAllowed = true;
        private String organization = "Consumers";
        private String organizationInternalName = "consumers";
        private boolean b2b;
        private String birthday;
        private String gender;
        private String height;
        private String heightUnit;
        private String weight;
        private String weightUnit;
        private String termsVersion;
        private int passwordResetRequests;
        private final Map<String, List<String[]>> locations = new LinkedHashMap<>();

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public synchronized String getId() {
            return id;
        }

        public synchronized String getEmail() {
            return email;
        }

        public synchronized String getStatus() {
            return status;
        }

        /** How many times a password reset was asked for this account. */
        public synchronized int getPasswordResetRequests() {
            return passwordResetRequests;
        }

        public synchronized boolean checkPassword(String candidate) {
            return password.equals(candidate);
        }

        public synchronized User setName(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
            return this;
        }

        /** "active" or "sign_pending" (terms to sign). */
        public synchronized User setStatus(String status) {
            this.status = status;
            return this;
        }

        public synchronized User setNeedToChangePassword(boolean needToChangePassword) {
            this.needToChangePassword = needToChangePassword;
            return this;
        }

        /** Answer of /v1/client-permitted: may this user use this app. */
        public synchronized User setLoginAllowed(boolean loginAllowed) {
            this.loginAllowed = loginAllowed;
            return this;
        }

        public synchronized User setOrganization(String name, String internalName, boolean b2b) {
            this.organization = name;
            this.organizationInternalName = internalName;
            this.b2b = b2b;
            return this;
        }

        /** Height "1.75" with "M" or "5.10" with "FT"; weight with "KG" or "LBS"; gender "MALE"/"FEMALE". */
        public synchronized User setProfile(String birthday, String gender, String height, String heightUnit, String weight, String weightUnit) {
            this.birthday = birthday;
            this.gender = gender;
            this.height = height;
            this.heightUnit = heightUnit;
            this.weight = weight;
            this.weightUnit = weightUnit;
            return this;
        }

        public synchronized User addLocation(String field, String id, String plant) {
            if (!locations.containsKey(field)) {
                locations.put(field, new ArrayList<String[]>());
            }
            locations.get(field).add(new String[] {id, plant});
            return this;
        }

        synchronized void changePassword(String newPassword) {
            password = newPassword;
            needToChangePassword = false;
        }

        synchronized void signTerms(String version) {
            termsVersion = version;
            status = "active";
        }

        synchronized void requestPasswordReset() {
            passwordResetRequests++;
        }

        synchronized boolean isLoginAllowed() {
            return loginAllowed;
        }

        synchronized JSONObject toJson() throws JSONException {
            JSONObject locs = new JSONObject();
            for (Map.Entry<String, List<String[]>> e : locations.entrySet()) {
                JSONArray list = new JSONArray();
                for (String[] l : e.getValue()) {
                    list.put(new JSONObject().put("id", l[0]).put("plant", l[1]));
                }
                locs.put(e.getKey(), list);
            }
            return new JSONObject().put("_type", "User").put("id", id).put("email", email)
                    .put("first_name", firstName).put("last_name", lastName).put("status", status).put("type", "basic")
                    .put("need_to_change_password", needToChangePassword).put("is_internal", internal)
                    .put("is_automation", false).put("birthday", birthday).put("gender", gender)
                    .put("height", height).put("height_unit", heightUnit).put("weight", weight).put("weight_unit", weightUnit)
                    .put("organization", new JSONObject().put("name", organization).put("internal_name", organizationInternalName)
                            .put("site_url", "").put("logo", "").put("is_b2b", b2b))
                    .put("locations", locs);
        }
    }

    /** An error answer. */
    private static final class ApiError extends Exception {
        final int code;
        final String type;

        ApiError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    private static final class Reply {
        final int code;
        final byte[] body;
        final String contentType;

        Reply(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** Note, photos and scan attributes of a scan or of a batch. */
    private static final class Extras {
        String note;
        final List<String> photos = new ArrayList<>();
        JSONArray attributes;
    }

    /** A scan record: a single scan, a child scan of a batch, or a batch's aggregated result. */
    private static final class Record {
        final String id = UUID.randomUUID().toString();
        String userId;
        String feedId;
        String batchId;
        String sampledAt;
        boolean parent;
        boolean deleted;
        long seq;
        JSONArray errors = new JSONArray();
        JSONArray results = new JSONArray();
        double[] spectrum;
        Double bmi;
        final Extras extras = new Extras();
        final JSONObject answers = new JSONObject();
    }

    private static final class Batch {
        String id;
        String feedId;
        String parentId;
        final Extras extras = new Extras();
    }

    private static final class Device {
        String serial;
        String coverSerial;
        String holderSerial;
        String version;
    }

    private static final class Collection {
        final String id = UUID.randomUUID().toString();
        String userId;
        String name;
        String description;
        String photoUrl;
        boolean workshop;
        int recordCounter;
        final List<JSONObject> attributes = new ArrayList<>();
        final Map<String, WorkshopRecord> records = new LinkedHashMap<>();
        final List<Model> models = new ArrayList<>();
    }

    private static final class WorkshopRecord {
        final String id = UUID.randomUUID().toString();
        String batchId;
        String internalName;
        double[] spectrum;
        double start;
        double step = 1;
        JSONArray attributes = new JSONArray();
    }

    /** A built model: each item's mean spectrum when it was built. */
    private static final class Model {
        final String id = UUID.randomUUID().toString();
        final Map<String, double[]> items = new LinkedHashMap<>();
    }

    /** A model job: it reports running until its status checks are used up, then the model is the collection's. */
    private static final class Build {
        Collection collection;
        Model model;
        int checksLeft;
    }

    private static final class EnumList {
        final String id = UUID.randomUUID().toString();
        String userId;
        String name;
        final Map<String, JSONObject> items = new LinkedHashMap<>();
    }

    private HttpServer http;
    private ExecutorService executor;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, StandInFeeds.Feed> feeds = StandInFeeds.createFeeds();
    private final Map<String, Device> devices = new HashMap<>();
    private final EnumMap<FirmwareFiles, byte[]> firmware = new EnumMap<>(FirmwareFiles.class);
    private final Set<String> upgradedBleIds = new HashSet<>();
    private final Map<String, Boolean> rolloutFlags = new LinkedHashMap<>();
    private String latestVersion;
    private String minimumVersion;
    private String upgradePromotion = "";
    private final Map<String, String> jobs = new HashMap<>();
    private final Map<String, Build> builds = new HashMap<>();
    private int buildChecks;
    private final List<JSONObject> feedbackPosts = new ArrayList<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final Map<String, Batch> batches = new HashMap<>();
    private long changeSeq;
    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private final Map<String, EnumList> enums = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public CloudStandInServer() {
        rolloutFlags.put("calibration_validation", true);
        SimulatedSpectrometer sim = SimulatedSpectrometer.get();
        addDevice(sim.getDeviceId(), "JV" + sim.getDeviceId().substring(sim.getDeviceId().length() - 6),
                "CV100001", "SH100001", "handheld_v1");
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle and set-up for tests

    /** Listens on 127.0.0.1; port 0 picks a free port. */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newSingleThreadExecutor();
        http.setExecutor(executor);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the value for ServerPrefs.setServerUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        HttpServer server;
        synchronized (this) {
            server = http;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public synchronized User addUser(String email, String password) {
        User user = new User(email, password);
        users.put(email.toLowerCase(Locale.US), user);
        return user;
    }

    public synchronized User getUser(String email) {
        return users.get(email.toLowerCase(Locale.US));
    }

    /** A token as login would issue it, for tests that start signed in. */
    public synchronized String issueToken(String email) {
        User user = getUser(email);
        if (user == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    /** Versions compared with the app's versionName; null = no limit. */
    public synchronized void setAppVersions(String latest, String minimumSupported, String promotion) {
        latestVersion = latest;
        minimumVersion = minimumSupported;
        upgradePromotion = promotion;
    }

    /** "calibration_validation" is on at first. */
    public synchronized void setRolloutFlag(String key, boolean value) {
        rolloutFlags.put(key, value);
    }

    /** Offers this file to every device until it reports checksums that match the images. */
    public synchronized void setFirmwareUpgrade(FirmwareFiles file, byte[] content) {
        byte[] image = new byte[content.length + SimulatedSpectrometer.HEADER_SIZE];
        int type = file.getValue();
        long length = image.length;
        image[0] = (byte) type;
        image[1] = (byte) (type >> 8);
        for (int i = 0; i < 4; i++) {
            image[2 + i] = (byte) (length >> (8 * i));
        }
        System.arraycopy(content, 0, image, SimulatedSpectrometer.HEADER_SIZE, content.length);
        firmware.put(file, image);
        upgradedBleIds.clear();
    }

    public synchronized void clearFirmwareUpgrade() {
        firmware.clear();
    }

    /** The simulated device is known from the start. */
    public synchronized void addDevice(String deviceId, String serial, String coverSerial, String solidHolderSerial, String version) {
        Device device = new Device();
        device.serial = serial;
        device.coverSerial = coverSerial;
        device.holderSerial = solidHolderSerial;
        device.version = version;
        devices.put(deviceId, device);
    }

    /** Replaces the labels of a classifying feed, lowest mean reflectance first. */
    public synchronized void setClassLabels(String feedId, String... labels) {
        feeds.get(feedId).labels = labels;
    }

    /**
     * The next this many scans of the feed that pass the reading checks are answered with a
     * "novelty" error (a sample unlike any the model knows).
     */
    public synchronized void setNoveltyScans(String feedId, int scans) {
        feeds.get(feedId).noveltyScans = scans;
    }

    /** A record's answers to its questions, by path end ("novelty-feedback", "what-did-you-scan-answer"...). */
    public synchronized JSONObject getRecordAnswers(String recordId) throws JSONException {
        return new JSONObject(records.get(recordId).answers.toString());
    }

    /** A model job answers "running" to this many status checks before it completes (0 at first). */
    public synchronized void setModelBuildChecks(int checks) {
        buildChecks = checks;
    }

    public synchronized List<JSONObject> getFeedbackPosts() {
        return new ArrayList<>(feedbackPosts);
    }

    public static void main(String[] args) throws IOException {
        CloudStandInServer server = new CloudStandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase(Locale.US);
            }
            String rawPath = exchange.getRequestURI().getRawPath();
            String[] seg = rawPath.replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiError(400, "InvalidJson", "The body is not a JSON object");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
            synchronized (this) {
                reply = route(method, seg, query, body, token);
            }
        } catch (ApiError e) {
            reply = error(e.code, e.type, e.getMessage());
        } catch (Throwable e) {
            // any failure still gets an answer, so the app never waits for a timeout
            reply = error(500, "ServerError", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String method, String[] seg, Map<String, String> query, JSONObject body, String token) throws Exception {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean patch = "PATCH".equals(method);
        boolean delete = "DELETE".equals(method);

        if (get && at(seg, "files/*")) {
            return file(seg[1]);
        } else if (post && at(seg, "v1/users/login")) {
            return login(body);
        } else if (post && at(seg, "v1/user")) {
            return register(body);
        } else if (post && at(seg, "v1/users/forgot-password")) {
            User user = getUser(required(body, "email"));
            if (user == null) {
                throw new ApiError(404, "UserNotFound", "No account with this email");
            }
            user.requestPasswordReset();
            return ok(new JSONObject());
        } else if (get && at(seg, "v1/app/version-status")) {
            return versionStatus(query.get("app_version"));
        } else if (get && at(seg, "v1/app/rollout-config")) {
            return ok(new JSONObject().put("_type", "RolloutConfig").put("flags", new JSONObject(rolloutFlags)));
        }

        User user = token != null ? tokens.get(token) : null;
        if (user == null) {
            throw new ApiError(401, "Unauthorized", "Unknown or missing token");
        }

        // Account
        if (get && at(seg, "v1/users/me")) {
            return ok(user.toJson());
        } else if (get && at(seg, "v1/client-permitted")) {
            return ok(new JSONObject().put("login_allowed", user.isLoginAllowed()));
        } else if (get && at(seg, "v1/users/feedback")) {
            return ok(new JSONObject()
                    .put("share", new JSONArray().put("An idea").put("A problem").put("Something I liked").put("Other"))
                    .put("think", new JSONArray().put("Furious").put("Disappointed").put("Not bad not good").put("Like it").put("Love it")));
        } else if (post && at(seg, "v1/users/feedback")) {
            if (body.optString("message").trim().isEmpty()) {
                throw new ApiError(400, "MissingMessage", "Feedback needs a message");
            }
            feedbackPosts.add(new JSONObject(body.put("user_id", user.getId()).toString()));
            return created(new JSONObject().put("id", UUID.randomUUID().toString()));
        } else if (post && at(seg, "v1/users/change-password")) {
            return changePassword(user, body);
        } else if (post && at(seg, "v1/users/sign-terms")) {
            user.signTerms(body.optString("terms_version", "1"));
            return ok(user.toJson());
        }

        // Device
        if (get && at(seg, "v1/devices/firmware-upgrade")) {
            return firmwareUpgrade(query.get("ble_id"));
        } else if (post && at(seg, "v1/devices/firmware-checksums")) {
            return firmwareChecksums(body);
        } else if (get && at(seg, "v1/devices/*/accessories")) {
            Device d = device(seg[2]);
            return ok(new JSONObject().put("_type", "DeviceAccessories").put("device_serial_number", d.serial)
                    .put("cover_serial_number", d.coverSerial).put("solid_holder_serial_number", d.holderSerial));
        } else if (get && at(seg, "v1/devices/*/version")) {
            return ok(new JSONObject().put("_type", "ScioVersion").put("scio_version", device(seg[2]).version));
        } else if (post && at(seg, "v1/devices/*/calibration-validation")) {
            return calibrationValidation(body);
        } else if (get && at(seg, "v1/jobs/*")) {
            Build b = builds.get(seg[2]);
            if (b != null && b.checksLeft-- <= 0) {
                builds.remove(seg[2]);
                b.collection.models.add(b.model);
                jobs.put(seg[2], "completed");
            }
            String status = jobs.get(seg[2]);
            if (status == null) {
                throw new ApiError(404, "JobNotFound", "No job " + seg[2]);
            }
            return ok(new JSONObject().put("_type", "Job").put("status", status));
        }

        // Feeds and scans
        if (get && at(seg, "v2/consumer/feed")) {
            return feed(null);
        } else if (get && at(seg, "v2/consumer/stand-alone-feed")) {
            return feed(query.get("widget_id"));
        } else if (post && at(seg, "v3/consumer/widget/*/analysis-records")) {
            return scan(user, seg[3], body);
        } else if (post && at(seg, "v2/consumer/widget/*/aggregated-result")) {
            return aggregate(user, seg[3], body.optString("batch_id"));
        } else if (post && at(seg, "v2/consumer/spectro-scan")) {
            return spectroScan(user, body);
        } else if (get && at(seg, "v1/consumer/scan/*")) {
            Record r = record(user, seg[3]);
            return ok(new JSONObject().put("_type", "GET widgetonescan").put("record", new JSONObject()
                    .put("record_id", r.id).put("spectrum", StandInFeeds.toJson(r.spectrum))));
        } else if (get && at(seg, "v1/consumer/scans")) {
            return scanLog(user, query);
        } else if (post && at(seg, "v1/widgets/client_scan_log_migration")) {
            return migrate(user, body);
        } else if ((delete && at(seg, "v1/consumer/record/*")) || (delete && at(seg, "v1/consumer/batch/record/*"))) {
            Record r = records.get(seg[seg.length - 1]);
            if (r != null && user.getId().equals(r.userId)) {
                markDeleted(r);
            }
            // A workshop record is a record too: the same call deletes it.
            for (Collection c : collections.values()) {
                if (c.userId.equals(user.getId())) {
                    c.records.remove(seg[seg.length - 1]);
                }
            }
            return ok(new JSONObject());
        } else if (delete && at(seg, "v1/consumer/widget/*/batch/*")) {
            Batch b = batches.get(user.getId() + "/" + seg[5]);
            if (b != null && !b.feedId.equals(seg[3])) {
                throw new ApiError(404, "BatchNotFound", "No batch " + seg[5] + " in " + seg[3]);
            }
            batches.remove(user.getId() + "/" + seg[5]);
            if (b != null) {
                for (Record r : records.values()) {
                    if (user.getId().equals(r.userId) && b.id.equals(r.batchId)) {
                        markDeleted(r);
                    }
                }
            }
            return ok(new JSONObject());
        } else if (post && (at(seg, "v1/consumer/record/*/novelty-feedback") || at(seg, "v1/consumer/record/*/what-did-you-scan-answer")
                || at(seg, "v1/consumer/record/*/produce-quality"))) {
            Record r = record(user, seg[3]);
            r.answers.put(seg[4], body);
            return ok(new JSONObject());
        } else if (at(seg, "v1/consumer/record/*/*") || at(seg, "v1/consumer/widget/*/record/*/*")) {
            Record r = record(user, seg[seg.length - 2]);
            r.seq = ++changeSeq;
            return extras(method, seg[seg.length - 1], r.extras, body, query, "POST consumerscanphoto");
        } else if (at(seg, "v1/consumer/widget/*/batch/*/*")) {
            Batch b = batches.get(user.getId() + "/" + seg[5]);
            if (b == null) {
                throw new ApiError(404, "BatchNotFound", "No batch " + seg[5]);
            }
            if (b.parentId != null) {
                records.get(b.parentId).seq = ++changeSeq;
            }
            return extras(method, seg[6], b.extras, body, query, "POST consumerbatchphoto");
        }

        // Workshop
        if (get && at(seg, "v1/collections")) {
            JSONArray list = new JSONArray();
            for (Collection c : collections.values()) {
                if (c.userId.equals(user.getId()) && (c.workshop || !"1".equals(query.get("workshop_collections")))) {
                    list.put(collectionJson(c));
                }
            }
            return ok(new JSONObject().put("_type", "Collections").put("collections", list));
        } else if (post && at(seg, "v1/collections")) {
            Collection c = new Collection();
            c.userId = user.getId();
            c.name = required(body, "name");
            c.description = body.optString("description", "");
            c.workshop = body.optBoolean("is_workshop_collection", false);
            c.photoUrl = !body.isNull("photo") ? photoUrl(body.getString("photo")) : body.optString("photo_url", null);
            collections.put(c.id, c);
            return created(collectionJson(c));
        } else if (patch && at(seg, "v1/collections/*")) {
            Collection c = collection(user, seg[2]);
            c.name = body.optString("name", c.name);
            if (!body.isNull("photo")) {
                c.photoUrl = photoUrl(body.getString("photo"));
            }
            return ok(collectionJson(c));
        } else if (delete && at(seg, "v1/collections/*")) {
            Collection c = collections.get(seg[2]);
            if (c != null && c.userId.equals(user.getId())) {
                collections.remove(c.id);
            }
            return ok(new JSONObject());
        } else if (post && at(seg, "v1/collections/*/attributes")) {
            Collection c = collection(user, seg[2]);
            JSONObject a = new JSONObject().put("_type", "CollectionAttribute").put("id", UUID.randomUUID().toString())
                    .put("name", required(body, "name")).put("type", required(body, "type")).put("enum_id", body.opt("enum_id"))
                    .put("is_mandatory", body.optBoolean("is_mandatory")).put("is_groupable", body.optBoolean("is_groupable"));
            c.attributes.add(a);
            return created(a);
        } else if (get && at(seg, "v1/collections/*/records")) {
            Collection c = collection(user, seg[2]);
            JSONArray list = new JSONArray();
            for (WorkshopRecord r : c.records.values()) {
                list.put(recordJson(c, r));
            }
            return ok(new JSONObject().put("_type", "Records").put("records", list));
        } else if (post && at(seg, "v1/collections/*/records")) {
            return newRecord(collection(user, seg[2]), body);
        } else if (get && at(seg, "v1/collections/*/models")) {
            JSONArray list = new JSONArray();
            for (Model m : collection(user, seg[2]).models) {
                list.put(new JSONObject().put("model_id", m.id));
            }
            return ok(new JSONObject().put("_type", "Models").put("models", list));
        } else if (post && at(seg, "v1/collections/*/models")) {
            return createModel(collection(user, seg[2]), required(body, "collection_attribute_id"));
        } else if (delete && at(seg, "v1/models/*")) {
            for (Collection c : collections.values()) {
                if (c.userId.equals(user.getId())) {
                    for (Model m : new ArrayList<>(c.models)) {
                        if (m.id.equals(seg[2])) {
                            c.models.remove(m);
                        }
                    }
                }
            }
            return ok(new JSONObject());
        } else if (post && at(seg, "v1/models/test")) {
            return testModel(collection(user, required(body, "collection_id")), body);
        } else if (post && at(seg, "v1/enums")) {
            EnumList e = new EnumList();
            e.userId = user.getId();
            e.name = required(body, "name");
            JSONArray values = body.optJSONArray("values");
            for (int i = 0; values != null && i < values.length(); i++) {
                addItem(e, values.getString(i), null);
            }
            enums.put(e.id, e);
            return created(enumJson(e));
        } else if (get && at(seg, "v1/enums/*")) {
            return ok(enumJson(enumList(user, seg[2])));
        } else if (post && at(seg, "v1/collections/*/enums/*/items")) {
            collection(user, seg[2]);
            EnumList e = enumList(user, seg[4]);
            String name = required(body, "name");
            for (JSONObject item : e.items.values()) {
                if (name.equals(item.getString("name"))) {
                    throw new ApiError(400, "DuplicateItem", "An item named " + name + " exists already");
                }
            }
            return created(addItem(e, name, !body.isNull("photo") ? photoUrl(body.getString("photo")) : null));
        } else if (patch && at(seg, "v1/collections/*/enums/*/items/*")) {
            return editItem(collection(user, seg[2]), enumList(user, seg[4]), seg[6], body);
        } else if (delete && at(seg, "v1/collections/*/enums/*/items/*")) {
            Collection c = collection(user, seg[2]);
            JSONObject item = enumList(user, seg[4]).items.remove(seg[6]);
            if (item != null && "1".equals(query.get("remove_also_related_records"))) {
                for (WorkshopRecord r : new ArrayList<>(c.records.values())) {
                    if (item.getString("name").equals(itemName(r))) {
                        c.records.remove(r.id);
                    }
                }
            }
            return ok(new JSONObject());
        }
        throw new ApiError(404, "NotFound", "No endpoint " + method + " /" + join(seg));
    }

    // ---------------------------------------------------------------------------------------
    // Accounts

    private Reply login(JSONObject body) throws Exception {
        User user = getUser(body.optString("username", ""));
        if (user == null || !user.checkPassword(body.optString("password", null))) {
            throw new ApiError(401, "InvalidCredentials", "Wrong email or password");
        }
        String token = issueToken(user.getEmail());
        return ok(new JSONObject().put("access_token", token).put("token_type", "Token"));
    }

    private Reply register(JSONObject body) throws Exception {
        String email = required(body, "username").trim();
        String password = required(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "InvalidEmail", "The email address is not valid");
        } else if (password.length() < 8) {
            throw new ApiError(400, "PasswordTooShort", "The password needs at least 8 characters");
        } else if (getUser(email) != null) {
            throw new ApiError(400, "UserExists", "An account with this email exists already");
        }
        User user = addUser(email, password).setName(body.optString("first_name", ""), body.optString("last_name", ""));
        if (body.has("terms_version")) {
            user.signTerms(body.getString("terms_version"));
        } else {
            user.setStatus("sign_pending");
        }
        return created(new JSONObject().put("_type", "POST registernewuser").put("user", user.toJson()));
    }

    private Reply changePassword(User user, JSONObject body) throws Exception {
        if (!user.checkPassword(body.optString("old_password", null))) {
            throw new ApiError(400, "WrongPassword", "The current password is wrong");
        }
        String password = required(body, "new_password");
        if (password.length() < 8) {
            throw new ApiError(400, "PasswordTooShort", "The password needs at least 8 characters");
        }
        user.changePassword(password);
        return ok(new JSONObject());
    }

    private Reply versionStatus(String appVersion) throws Exception {
        boolean upgrade = latestVersion != null && compareVersions(appVersion, latestVersion) < 0;
        boolean supported = minimumVersion == null || compareVersions(appVersion, minimumVersion) >= 0;
        return ok(new JSONObject().put("_type", "VersionStatus").put("need_to_upgrade", upgrade).put("supported", supported)
                .put("last_released", latestVersion != null ? latestVersion : appVersion).put("upgrade_promotion", upgradePromotion));
    }

    /** Dotted numbers compared part by part; a missing or non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("[.\\-]");
        String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Devices

    private Device device(String deviceId) throws ApiError {
        Device d = devices.get(deviceId);
        if (d == null) {
            throw new ApiError(404, "DeviceNotFound", "Unknown device " + deviceId);
        }
        return d;
    }

    private Reply firmwareUpgrade(String bleId) throws Exception {
        boolean needed = !firmware.isEmpty() && !upgradedBleIds.contains(bleId);
        JSONObject filesJson = new JSONObject();
        if (needed) {
            for (Map.Entry<FirmwareFiles, byte[]> e : firmware.entrySet()) {
                filesJson.put(e.getKey().name(), Base64.getEncoder().encodeToString(e.getValue()));
            }
        }
        return ok(new JSONObject().put("_type", "FirmwareUpgrade").put("need_upgrade", needed).put("files", filesJson));
    }

    /** Completed when every data file offered has the reported CRC-32; the device is then up to date. */
    private Reply firmwareChecksums(JSONObject body) throws Exception {
        boolean completed = true;
        for (Map.Entry<FirmwareFiles, byte[]> e : firmware.entrySet()) {
            if (e.getKey() == FirmwareFiles.ble) {
                continue;
            }
            CRC32 crc = new CRC32();
            crc.update(e.getValue());
            try {
                completed &= (Long.parseLong(body.optString(e.getKey().name(), "").trim()) & 0xffffffffL) == crc.getValue();
            } catch (NumberFormatException ex) {
                completed = false;
            }
        }
        if (completed) {
            upgradedBleIds.add(body.optString("ble_id"));
        }
        return ok(new JSONObject().put("_type", "FirmwareChecksums").put("update_completed", completed));
    }

    /** A white-target reading is valid when its mean signal is at least 100 counts and under 1 % of points are dark. */
    private Reply calibrationValidation(JSONObject body) throws Exception {
        JSONObject reading = new JSONObject().put("sample", body.optString("sample")).put("sample_dark", body.optString("sample_dark"))
                .put("sample_white", body.optString("sample")).put("sample_white_dark", body.optString("sample_dark"));
        StandInFeeds.Analysis a = StandInFeeds.analyze(reading);
        boolean valid = a.error == null || StandInFeeds.OUTLIER.equals(a.error);
        if (valid) {
            String[] s = body.getString("sample").split(",");
            String[] d = body.getString("sample_dark").split(",");
            int darkPoints = 0;
            for (int i = 0; i < s.length; i++) {
                darkPoints += Double.parseDouble(s[i]) - Double.parseDouble(d[i]) < 1 ? 1 : 0;
            }
            valid = darkPoints * 100 < s.length;
        }
        return ok(new JSONObject().put("_type", "DeviceCalibration").put("valid", valid));
    }

    // ---------------------------------------------------------------------------------------
    // Feeds and scans

    private Reply feed(String widgetId) throws Exception {
        JSONArray list = new JSONArray();
        for (StandInFeeds.Feed f : feeds.values()) {
            if (widgetId == null || widgetId.equals(f.id)) {
                list.put(f.toJson(getBaseUrl()));
            }
        }
        if (widgetId != null && list.length() == 0) {
            throw new ApiError(404, "WidgetNotFound", "No widget " + widgetId);
        }
        return ok(new JSONObject().put("_type", widgetId == null ? "GET widgetfeed2" : "GET widgetstandalonefeed2").put("feed", list));
    }

    private StandInFeeds.Feed scannableFeed(String feedId) throws ApiError {
        StandInFeeds.Feed feed = feeds.get(feedId);
        if (feed == null) {
            throw new ApiError(404, "WidgetNotFound", "No widget " + feedId);
        } else if (!feed.isScannable()) {
            throw new ApiError(400, "WidgetNotScannable", feed.title + " takes no scans");
        }
        return feed;
    }

    private Reply scan(User user, String feedId, JSONObject body) throws Exception {
        StandInFeeds.Feed feed = scannableFeed(feedId);
        StandInFeeds.Analysis a = StandInFeeds.analyze(body);
        if (StandInFeeds.INVALID.equals(a.error)) {
            throw sampleError(a.error);
        }
        Record r = new Record();
        r.userId = user.getId();
        r.feedId = feed.id;
        r.sampledAt = body.optString("sampled_at", now());
        r.spectrum = a.spectrum;
        JSONArray inputs = body.optJSONArray("additional_model_inputs");
        r.bmi = inputs != null && inputs.length() > 0 ? inputs.optDouble(0) : null;
        if (feed.bodyFat && (r.bmi == null || r.bmi.isNaN())) {
            throw new ApiError(400, "MissingModelInputs", "A body-fat scan needs the BMI in additional_model_inputs");
        }
        if (a.error == null && feed.noveltyScans > 0) {
            feed.noveltyScans--;
            a.error = "novelty";
        }
        if (a.error != null) {
            r.errors.put(new JSONObject().put("error_type", a.error));
        } else {
            r.results = StandInFeeds.results(feed, a.spectrum, r.bmi);
        }
        r.extras.attributes = body.optJSONArray("widget_scan_attributes");
        if (!body.optString("photo").isEmpty()) {
            r.extras.photos.add(photoUrl(body.getString("photo")));
        }
        String batchId = body.optString("batch_id");
        if (!batchId.isEmpty()) {
            r.batchId = batchId;
            Batch b = batches.get(user.getId() + "/" + batchId);
            if (b == null) {
                b = new Batch();
                b.id = batchId;
                b.feedId = feed.id;
                batches.put(user.getId() + "/" + batchId, b);
            }
        }
        r.seq = ++changeSeq;
        records.put(r.id, r);
        return created(scanJson("POST widgetscan3", r));
    }

    /** The batch's valid child spectra, point by point median or mean, analysed like one scan. */
    private Reply aggregate(User user, String feedId, String batchId) throws Exception {
        StandInFeeds.Feed feed = scannableFeed(feedId);
        Batch b = batches.get(user.getId() + "/" + batchId);
        if (b == null) {
            throw new ApiError(404, "BatchNotFound", "No batch " + batchId);
        }
        List<double[]> spectra = new ArrayList<>();
        Map<String, Integer> childErrors = new LinkedHashMap<>();
        Record first = null;
        String sampledAt = null;
        for (Record c : records.values()) {
            if (!c.deleted && !c.parent && batchId.equals(c.batchId) && user.getId().equals(c.userId)) {
                sampledAt = c.sampledAt;
                if (c.errors.length() == 0) {
                    spectra.add(c.spectrum);
                    first = first == null ? c : first;
                } else {
                    String type = c.errors.getJSONObject(0).getString("error_type");
                    childErrors.put(type, childErrors.containsKey(type) ? childErrors.get(type) + 1 : 1);
                }
            }
        }
        Record parent = b.parentId != null ? records.get(b.parentId) : null;
        if (parent == null) {
            parent = new Record();
            parent.parent = true;
            parent.userId = user.getId();
            parent.feedId = feed.id;
            parent.batchId = batchId;
            b.parentId = parent.id;
            records.put(parent.id, parent);
        }
        parent.sampledAt = sampledAt != null ? sampledAt : now();
        parent.errors = new JSONArray();
        parent.results = new JSONArray();
        parent.spectrum = null;
        int minValid = 1;
        try {
            minValid = Math.max(1, Integer.parseInt(feed.aggregate.get("min_valid_scans_per_sample")));
        } catch (NumberFormatException e) {
            // no minimum configured
        }
        if (spectra.size() < minValid) {
            String type = "insufficient_scans";
            int most = 0;
            for (Map.Entry<String, Integer> e : childErrors.entrySet()) {
                if (e.getValue() > most) {
                    most = e.getValue();
                    type = e.getKey();
                }
            }
            parent.errors.put(new JSONObject().put("error_type", type));
        } else {
            parent.spectrum = StandInFeeds.aggregate(spectra, !"average".equalsIgnoreCase(feed.aggregate.get("result_algorithm")));
            parent.bmi = first.bmi;
            parent.results = StandInFeeds.results(feed, parent.spectrum, parent.bmi);
        }
        parent.seq = ++changeSeq;
        return ok(scanJson("POST widgetaggregatedscan3", parent));
    }

    /** Only the spectrum; kept for getScan but left out of the scan log (no applet of the app's). */
    private Reply spectroScan(User user, JSONObject body) throws Exception {
        StandInFeeds.Analysis a = StandInFeeds.analyze(body);
        if (a.error != null && !StandInFeeds.OUTLIER.equals(a.error)) {
            throw sampleError(a.error);
        }
        Record r = new Record();
        r.userId = user.getId();
        r.feedId = StandInFeeds.SPECTROMETER_ID;
        r.sampledAt = body.optString("sampled_at", now());
        r.spectrum = a.spectrum;
        records.put(r.id, r);
        return created(scanJson("POST spectroscan3", r));
    }

    private static ApiError sampleError(String error) {
        return new ApiError(422, StandInFeeds.sampleErrorType(error), "The reading could not be analysed: " + error);
    }

    private JSONObject scanJson(String type, Record r) throws JSONException {
        JSONObject o = new JSONObject().put("record_id", r.id).put("widget_id", r.feedId).put("sampled_at", r.sampledAt)
                .put("errors", r.errors).put("results", r.results).put("spectrum", StandInFeeds.toJson(r.spectrum));
        if (r.batchId != null) {
            o.put("batch_id", r.batchId);
        }
        return type != null ? o.put("_type", type) : o;
    }

    private Record record(User user, String recordId) throws ApiError {
        Record r = records.get(recordId);
        if (r == null || r.deleted || !user.getId().equals(r.userId)) {
            throw new ApiError(404, "RecordNotFound", "No record " + recordId);
        }
        return r;
    }

    private void markDeleted(Record r) {
        if (!r.deleted) {
            r.deleted = true;
            r.seq = ++changeSeq;
        }
    }

    /** Note (PATCH), photo (POST, DELETE ?photo_url=) and scan attributes (PATCH) of a record or batch. */
    private Reply extras(String method, String what, Extras extras, JSONObject body, Map<String, String> query, String photoType) throws Exception {
        if ("note".equals(what) && "PATCH".equals(method)) {
            String note = body.optString("note", null);
            extras.note = note == null || note.isEmpty() ? null : note;
            return ok(new JSONObject());
        } else if ("photo".equals(what) && "POST".equals(method)) {
            String url = photoUrl(required(body, "photo"));
            extras.photos.add(url);
            return created(new JSONObject().put("_type", photoType).put("photo_url", url));
        } else if ("photo".equals(what) && "DELETE".equals(method)) {
            extras.photos.remove(query.get("photo_url"));
            return ok(new JSONObject());
        } else if ("scan-attributes".equals(what) && "PATCH".equals(method)) {
            extras.attributes = body.optJSONArray("widget_scan_attributes");
            return ok(new JSONObject());
        }
        throw new ApiError(404, "NotFound", "No endpoint " + method + " " + what);
    }

    /**
     * The user's changes after the cursor {"seq": n}: single scans and batch results, each as it is
     * now but without its spectrum, in change order; deleted ones by id only. Child scans of a batch
     * and spectrometer scans are not listed.
     */
    private Reply scanLog(User user, Map<String, String> query) throws Exception {
        long after = 0;
        if (query.get("prev_data") != null) {
            try {
                after = new JSONObject(query.get("prev_data")).optLong("seq", 0);
            } catch (JSONException e) {
                throw new ApiError(400, "InvalidCursor", "prev_data is not a cursor");
            }
        }
        int pageSize = 50;
        try {
            pageSize = Math.max(1, Integer.parseInt(query.get("page_size")));
        } catch (NumberFormatException e) {
            // default page
        }
        List<Record> changes = new ArrayList<>();
        for (Record r : records.values()) {
            if (user.getId().equals(r.userId) && r.seq > after && (r.batchId == null || r.parent)
                    && !StandInFeeds.SPECTROMETER_ID.equals(r.feedId)) {
                changes.add(r);
            }
        }
        Collections.sort(changes, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return Long.compare(a.seq, b.seq);
            }
        });
        JSONArray scans = new JSONArray();
        JSONArray deleted = new JSONArray();
        long cursor = after;
        for (Record r : changes.subList(0, Math.min(pageSize, changes.size()))) {
            cursor = r.seq;
            if (r.deleted) {
                deleted.put(new JSONObject().put("record_id", r.id));
                continue;
            }
            Extras extras = r.parent ? batches.get(user.getId() + "/" + r.batchId).extras : r.extras;
            JSONObject o = scanJson(null, r);
            o.remove("spectrum");
            if (extras.note != null) {
                o.put("comment", extras.note);
            }
            o.put("photos_url", new JSONArray(extras.photos));
            if (extras.attributes != null) {
                o.put("widget_scan_attributes", extras.attributes);
            }
            scans.put(o);
        }
        return ok(new JSONObject().put("_type", "GET consumerscans").put("curr_data", new JSONObject().put("seq", cursor))
                .put("more_scans", changes.size() > pageSize).put("total_changes", changes.size())
                .put("deleted", deleted).put("scans", scans));
    }

    /** Puts the named scans of the user (made before the scan log) into the next sync; done at once. */
    private Reply migrate(User user, JSONObject body) throws Exception {
        Set<String> ids = new HashSet<>();
        for (String key : new String[] {"record_ids", "batch_ids"}) {
            JSONArray list = body.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                ids.add(list.getString(i));
            }
        }
        for (Record r : records.values()) {
            if (user.getId().equals(r.userId) && !r.deleted && (ids.contains(r.id) || (r.parent && ids.contains(r.batchId)))) {
                r.seq = ++changeSeq;
            }
        }
        String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, "completed");
        return created(new JSONObject().put("_type", "POST scanlogmigration").put("job", new JSONObject().put("id", jobId)));
    }

    // ---------------------------------------------------------------------------------------
    // Workshop

    private Collection collection(User user, String id) throws ApiError {
        Collection c = collections.get(id);
        if (c == null || !c.userId.equals(user.getId())) {
            throw new ApiError(404, "CollectionNotFound", "No collection " + id);
        }
        return c;
    }

    private EnumList enumList(User user, String id) throws ApiError {
        EnumList e = enums.get(id);
        if (e == null || !e.userId.equals(user.getId())) {
            throw new ApiError(404, "EnumNotFound", "No enum " + id);
        }
        return e;
    }

    private JSONObject collectionJson(Collection c) throws JSONException {
        Set<String> samples = new HashSet<>();
        for (WorkshopRecord r : c.records.values()) {
            samples.add(r.batchId != null ? r.batchId : r.id);
        }
        JSONArray attributes = new JSONArray();
        for (JSONObject a : c.attributes) {
            attributes.put(a);
        }
        return new JSONObject().put("_type", "Collection").put("id", c.id).put("name", c.name).put("description", c.description)
                .put("photo_url", c.photoUrl).put("number_of_models", c.models.size()).put("sample_count", samples.size())
                .put("record_count", c.records.size()).put("attributes", attributes);
    }

    private JSONObject recordJson(Collection c, WorkshopRecord r) throws JSONException {
        return new JSONObject().put("_type", "Record").put("id", r.id).put("collection_id", c.id).put("batch_id", r.batchId)
                .put("internal_name", r.internalName).put("sample_name", itemName(r)).put("spectrum", StandInFeeds.toJson(r.spectrum))
                .put("wavelengths", new JSONObject().put("start", r.start).put("steps", r.step)).put("attributes", r.attributes);
    }

    /** The first attribute's value: the item the record is a sample of. */
    private static String itemName(WorkshopRecord r) {
        JSONObject first = r.attributes.optJSONObject(0);
        return first != null ? first.optString("value", "") : "";
    }

    private Reply newRecord(Collection c, JSONObject body) throws Exception {
        StandInFeeds.Analysis a = StandInFeeds.analyze(body);
        if (a.error != null && !StandInFeeds.OUTLIER.equals(a.error)) {
            throw sampleError(a.error);
        }
        JSONArray attributes = body.optJSONArray("attributes");
        if (attributes == null || attributes.length() == 0) {
            throw new ApiError(400, "MissingAttributes", "A record needs its attributes");
        }
        WorkshopRecord r = new WorkshopRecord();
        r.batchId = body.optString("batch_id", null);
        r.internalName = String.valueOf(++c.recordCounter);
        r.spectrum = a.spectrum;
        r.attributes = attributes;
        Matcher m = I2S_WAVELENGTHS.matcher(body.optString("i2s_tag_config"));
        if (m.find()) {
            r.start = Integer.parseInt(m.group(1));
            r.step = Integer.parseInt(m.group(2));
        }
        c.records.put(r.id, r);
        return created(recordJson(c, r));
    }

    /** Each item's mean spectrum over its records; an item is a value of the given attribute. Needs two items. */
    private Reply createModel(Collection c, String attributeId) throws Exception {
        Map<String, List<double[]>> byItem = new LinkedHashMap<>();
        for (WorkshopRecord r : c.records.values()) {
            for (int i = 0; i < r.attributes.length(); i++) {
                JSONObject attr = r.attributes.getJSONObject(i);
                if (attributeId.equals(attr.optString("collection_attribute_id")) && r.spectrum != null) {
                    String item = attr.optString("value");
                    if (!byItem.containsKey(item)) {
                        byItem.put(item, new ArrayList<double[]>());
                    }
                    byItem.get(item).add(r.spectrum);
                }
            }
        }
        String jobId = UUID.randomUUID().toString();
        if (byItem.size() < 2) {
            jobs.put(jobId, "failed");
        } else {
            Model model = new Model();
            for (Map.Entry<String, List<double[]>> e : byItem.entrySet()) {
                model.items.put(e.getKey(), StandInFeeds.aggregate(e.getValue(), false));
            }
            Build b = new Build();
            b.collection = c;
            b.model = model;
            b.checksLeft = buildChecks;
            builds.put(jobId, b);
            jobs.put(jobId, "running");
        }
        return created(new JSONObject().put("_type", "CreateModel").put("job_id", jobId));
    }

    /** The item of the newest model whose mean spectrum lies nearest (Euclidean) to the reading's. */
    private Reply testModel(Collection c, JSONObject body) throws Exception {
        if (c.models.isEmpty()) {
            throw new ApiError(400, "NoModel", "The collection has no model yet");
        }
        StandInFeeds.Analysis a = StandInFeeds.analyze(body);
        if (a.error != null && !StandInFeeds.OUTLIER.equals(a.error)) {
            throw sampleError(a.error);
        }
        Model model = c.models.get(c.models.size() - 1);
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> e : model.items.entrySet()) {
            double d = StandInFeeds.distance(a.spectrum, e.getValue());
            if (d < bestDistance) {
                bestDistance = d;
                best = e.getKey();
            }
        }
        return ok(new JSONObject().put("_type", "TestModelResult").put("spectrum", StandInFeeds.toJson(a.spectrum))
                .put("models", new JSONArray().put(new JSONObject().put("model_id", model.id).put("value", best))));
    }

    private JSONObject enumJson(EnumList e) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : e.items.values()) {
            items.put(item);
        }
        return new JSONObject().put("_type", "Enum").put("id", e.id).put("name", e.name).put("items", items);
    }

    private JSONObject addItem(EnumList e, String name, String photoUrl) throws JSONException {
        JSONObject item = new JSONObject().put("_type", "EnumItem").put("id", UUID.randomUUID().toString())
                .put("enum_id", e.id).put("name", name).put("photo", photoUrl);
        e.items.put(item.getString("id"), item);
        return item;
    }

    /** A new name is carried over to the records of the old one. */
    private Reply editItem(Collection c, EnumList e, String itemId, JSONObject body) throws Exception {
        JSONObject item = e.items.get(itemId);
        if (item == null) {
            throw new ApiError(404, "ItemNotFound", "No item " + itemId);
        }
        String oldName = item.getString("name");
        String name = body.optString("name", oldName);
        for (WorkshopRecord r : c.records.values()) {
            for (int i = 0; i < r.attributes.length(); i++) {
                JSONObject attr = r.attributes.getJSONObject(i);
                if (oldName.equals(attr.optString("value"))) {
                    attr.put("value", name);
                }
            }
        }
        item.put("name", name);
        if (!body.isNull("photo")) {
            item.put("photo", photoUrl(body.getString("photo")));
        }
        return ok(item);
    }

    // ---------------------------------------------------------------------------------------
    // Files: uploaded photos and the feed images

    /** A URL is kept; anything else is Base64 image data, stored and served under /files/. */
    private String photoUrl(String photo) throws ApiError {
        if (photo == null || photo.isEmpty() || photo.startsWith("http")) {
            return photo;
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(photo);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "InvalidPhoto", "The photo is not Base64 data");
        }
        String name = UUID.randomUUID().toString() + (data.length > 3 && data[1] == 'P' && data[2] == 'N' ? ".png" : ".jpg");
        files.put(name, data);
        return getBaseUrl() + "files/" + name;
    }

    private Reply file(String name) throws Exception {
        byte[] data = files.get(name);
        if (data == null && name.startsWith("feed-") && name.endsWith(".png")) {
            StandInFeeds.Feed feed = feeds.get(name.substring(5, name.length() - 4));
            if (feed != null) {
                data = checkerPng(Integer.parseInt(feed.color, 16));
                files.put(name, data);
            }
        }
        if (data == null) {
            throw new ApiError(404, "FileNotFound", "No file " + name);
        }
        return new Reply(200, data, name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    /** A 96 x 96 PNG, squares of the colour and white. */
    private static byte[] checkerPng(int rgb) throws IOException {
        int size = 96;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                int c = (x / 12 + y / 12) % 2 == 0 ? rgb : 0xffffff;
                pixels.write(c >> 16);
                pixels.write(c >> 8);
                pixels.write(c);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(pixels.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        pngChunk(png, "IDAT", zipped.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static boolean at(String[] seg, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != seg.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!"*".equals(p[i]) && !p[i].equals(seg[i])) {
                return false;
            }
        }
        return true;
    }

    private static String required(JSONObject body, String key) throws ApiError {
        String value = body.isNull(key) ? "" : body.optString(key, "");
        if (value.isEmpty()) {
            throw new ApiError(400, "MissingField", "Missing field " + key);
        }
        return value;
    }

    private static Reply ok(JSONObject o) {
        return new Reply(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply created(JSONObject o) {
        return new Reply(201, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int code, String type, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error_type", type).put("message", message).put("error_code", code);
        } catch (JSONException e) {
            // plain strings always fit
        }
        return new Reply(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The time in the app's own date form (offset with a colon), which its scan log reads. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String join(String[] seg) {
        StringBuilder sb = new StringBuilder();
        for (String s : seg) {
            sb.append(sb.length() > 0 ? "/" : "").append(s);
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
