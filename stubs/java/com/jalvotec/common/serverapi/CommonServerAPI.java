// Stand-in for the maker's common library: the shared server calls (login, user, device, version,
// workshop) and the HTTP helpers that the app's ServerAPI builds on.
package com.jalvotec.common.serverapi;

/*
 * Endpoints of this class. Every path is relative to ServerPrefs.getSamplesServer(context). Every
 * request carries "Authorization: Token <CommonPrefs token>" (when there is one) and
 * "X-Request-ID: <millis>-<token>"; bodies are JSON. PATCH goes out as POST with
 * "X-HTTP-Method-Override: PATCH" (HttpRequest). A response body is parsed by its "_type" (see
 * ModelParser); a body without "_type" is a success with no model, and "(not parsed)" calls only
 * look at the status. Errors: 401 = unauthorized; other 4xx/5xx with a JSON object body
 * {error_type, message, ...} = BaseErrorModel. "?" marks optional fields.
 *
 * method path                                    request                       -> response
 * POST   /v1/users/login                         {username, password,           -> {access_token}
 *                                                 grant_type:"password",           (401 = wrong
 *                                                 client_id, client_secret,        credentials)
 *                                                 scope}
 * GET    /v1/users/me                                                          -> User
 * POST   /v1/users/change-password               {old_password, new_password}   -> (not parsed) 2xx = changed,
 *                                                                                 and the user's
 *                                                                                 need_to_change_password
 *                                                                                 becomes false; a wrong
 *                                                                                 old password is a 400
 *                                                                                 error body (a 401 would
 *                                                                                 log the app out)
 * POST   /v1/users/forgot-password               {email} (asked before login)   -> (not parsed) 2xx = reset
 *                                                                                 e-mail sent; 4xx error
 *                                                                                 body, e.g. unknown e-mail
 * POST   /v1/users/sign-terms                    {terms_version:"1"}            -> User (status now
 *                                                                                 "active")
 * GET    /v1/users/feedback                                                    -> (not parsed) the body
 *                                                                                 UserFeedbackModel reads
 * POST   /v1/users/feedback                      the caller's JSON              -> (not parsed) 2xx = sent
 * GET    /v1/app/version-status?app_version=V                                  -> VersionStatus
 * GET    /v1/app/rollout-config                                                -> RolloutConfig
 * GET    /v1/jobs/{jobId}                                                      -> Job
 * GET    /v1/devices/firmware-upgrade?ble_id=B&file_versions=F&i2s_tag=T       -> FirmwareUpgrade
 * POST   /v1/devices/firmware-checksums          {i2s_tag, ble_id, bins,         -> FirmwareChecksums
 *                                                 centers, dead_pixels_indices,
 *                                                 n_pixels_per_bin} (strings)
 * GET    /v1/devices/{deviceId}/accessories                                    -> DeviceAccessories
 * GET    /v1/devices/{deviceId}/version                                        -> ScioVersion
 * POST   /v1/devices/{deviceId}/calibration-validation                         -> DeviceCalibration
 *                                                {sampled_at, sample, sample_dark,
 *                                                 sample_gradient, i2s_tag_config}
 * DELETE /v1/consumer/record/{recordId}                                        -> (not parsed)
 * GET    /v1/collections                         (the app's ServerAPI adds ?workshop_collections=1)
 *                                                                              -> Collections
 * POST   /v1/collections                         {name, description,            -> Collection
 *                                                 is_workshop_collection, photo? (base64),
 *                                                 photo_url?, device_id}
 * POST   /v1/collections/{cid}/attributes        {name, type, enum_id,          -> CollectionAttribute
 *                                                 is_mandatory, is_groupable}
 * GET    /v1/collections/{cid}/records                                         -> Records
 * POST   /v1/collections/{cid}/records           the caller's JSON: batch_id,   -> Record
 *                                                 device_id, sample fields, collection_id,
 *                                                 attributes:[{collection_attribute_id, value}]
 * GET    /v1/collections/{cid}/models                                          -> Models
 * POST   /v1/collections/{cid}/models            {collection_attribute_id}      -> CreateModel
 * DELETE /v1/models/{modelId}                                                  -> (not parsed)
 * POST   /v1/models/test                         the caller's JSON (sample      -> TestModelResult
 *                                                 fields, collection_id)
 * POST   /v1/enums                               {name, values?:[name]}         -> Enum
 * GET    /v1/enums/{enumId}                                                    -> Enum
 *
 * Response "_type"s and the fields read (ModelParser):
 * User              {id, first_name?, last_name?, status? ("active"|"sign_pending"), type?,
 *                    need_to_change_password?, is_internal?, is_automation?, birthday?, gender?,
 *                    height?, height_unit?, weight?, weight_unit?,
 *                    organization: {name, internal_name, site_url?, logo?, is_b2b?} (send it:
 *                    some screens read it without a null check),
 *                    locations?: {<field>: [{id, plant}]}}
 * VersionStatus     {need_to_upgrade?, supported? (default true), last_released?, upgrade_promotion?}
 * RolloutConfig     {flags: {<key>: bool}}   (the app reads "calibration_validation")
 * Job               {status: "queued"|"running"|"completed"|"failed"}
 * FirmwareUpgrade   {need_upgrade, files?: {<FirmwareFiles name, e.g. "ble", "bins">: <Base64 image>}}
 * FirmwareChecksums {update_completed}
 * DeviceAccessories {device_serial_number?, cover_serial_number?, solid_holder_serial_number?}
 * ScioVersion       {scio_version}
 * DeviceCalibration {valid}
 * Collections       {collections: [<Collection>]}
 * Collection        {id, name, photo_url?, number_of_models?, sample_count?, record_count?,
 *                    attributes: [<CollectionAttribute>]}  (attributes[0] holds the item names)
 * CollectionAttribute {id, name, type ("Enumeration"|"Boolean"|"Numeric"|"Date"|"Datetime"|..),
 *                    enum_id?, is_mandatory?, is_groupable?}
 * Enum              {id, name, items: [{id, enum_id?, name, photo?}]}
 * EnumItem          {id, enum_id, name, photo?}
 * Records           {records: [<Record>]}
 * Record            {id, collection_id, batch_id?, internal_name (shown as the record number),
 *                    sample_name? (item name; default: the first attribute's value),
 *                    spectrum?: [float], wavelengths?: {start, steps},
 *                    attributes: [{collection_attribute_id, value}]}
 * Models            {models: [{model_id}]}
 * CreateModel       {job_id}
 * TestModelResult   {spectrum?: [float], models: [{value}]}  (value = the item name found)
 * Nested objects need no "_type"; the ones above may also stand alone (e.g. POST /v1/collections
 * answers {"_type":"Collection", ...}).
 */

import android.content.Context;
import android.content.pm.PackageManager;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.HttpRequest;
import com.jalvotec.android.serverconnection.ResponseParser;
import com.jalvotec.common.logging.CommonLogglyProvider;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.utils.CommonPrefs;
import com.jalvotec.common.utils.ServerPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class CommonServerAPI {

    /**
     * Outcome of postLogin: the token, or why there is none.
     */
    public static class LoginResponse {

        private boolean noConnection;
        private boolean unAuthorized;
        private boolean failed;
        private String token;
        private BaseErrorModel baseErrorModel;

        LoginResponse(HttpCodeAndStream hcs) {
            if (hcs == null || hcs.code == HttpCodeAndStream.CODE_CONNECTION_ERROR) {
                noConnection = true;
                return;
            }
            JSONObject body = null;
            try {
                body = new JSONObject(hcs.asString());
            } catch (JSONException e) {
                // no JSON body
            }
            if (hcs.code >= 200 && hcs.code < 300) {
                token = body != null && !body.isNull("access_token") ? body.optString("access_token") : null;
                failed = token == null || token.length() == 0;
                return;
            }
            failed = true;
            unAuthorized = hcs.code == 401;
            if (body != null && hcs.code > 0) {
                baseErrorModel = new BaseErrorModel(hcs.code, body);
            }
        }

        public boolean isNoConnection() {
            return noConnection;
        }

        public boolean isUnAuthorized() {
            return unAuthorized;
        }

        /** Any outcome without a token other than no connection (unauthorized included). */
        public boolean isFailed() {
            return failed;
        }

        public String getToken() {
            return token;
        }

        public BaseErrorModel getBaseErrorModel() {
            return baseErrorModel;
        }

        @Override
        public String toString() {
            return "LoginResponse{noConnection=" + noConnection + ", unAuthorized=" + unAuthorized
                    + ", failed=" + failed + ", error=" + baseErrorModel + "}";
        }
    }

    /**
     * A response whose body is parsed with this API's ModelParser. With a second argument, that
     * parser is used instead; null means the body is not parsed.
     */
    public class ServerAPIResponse extends BaseServerResponse {

        public ServerAPIResponse(HttpCodeAndStream hcs) {
            super(hcs, CommonServerAPI.this.responseParser);
        }

        public ServerAPIResponse(HttpCodeAndStream hcs, ResponseParser parser) {
            super(hcs, parser);
        }
    }

    protected final ModelParser modelParser;

    private final ResponseParser responseParser;

    public CommonServerAPI(ModelParser modelParser) {
        this.modelParser = modelParser;
        this.responseParser = new ResponseParser() {
            @Override
            public BaseModel parse(String body) throws Exception {
                // A body without "_type" carries no model (e.g. {"login_allowed": true}).
                JSONObject json = body == null || body.trim().length() == 0 ? null : new JSONObject(body);
                if (json == null || !json.has("_type")) {
                    return null;
                }
                return CommonServerAPI.this.modelParser.parse(json);
            }
        };
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getScopes();

    // ---------------------------------------------------------------------------------------
    // Endpoints

    public LoginResponse postLogin(Context context, String email, String password) {
        JSONObject data = new JSONObject();
        try {
            data.put("username", email);
            data.put("password", password);
            data.put("grant_type", "password");
            data.put("client_id", getAppId());
            data.put("client_secret", getAppSecret());
            data.put("scope", getScopes());
        } catch (JSONException e) {
            return new LoginResponse(null);
        }
        return new LoginResponse(post(context, "/v1/users/login", data, false, false));
    }

    public BaseServerResponse userMe(Context context) {
        return new ServerAPIResponse(get(context, "/v1/users/me"));
    }

    public BaseServerResponse changePassword(Context context, String oldPassword, String newPassword) {
        JSONObject data = new JSONObject();
        try {
            data.put("old_password", oldPassword);
            data.put("new_password", newPassword);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/users/change-password", data, false, false), null);
    }

    public BaseServerResponse forgotPassword(Context context, String email) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/users/forgot-password", data, false, false), null);
    }

    public BaseServerResponse signTerms(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("terms_version", "1");
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/users/sign-terms", data, false, false));
    }

    public BaseServerResponse getUserFeedback(Context context) {
        return new ServerAPIResponse(get(context, "/v1/users/feedback"), null);
    }

    public boolean postUserFeedback(Context context, JSONObject feedback) {
        return new ServerAPIResponse(post(context, "/v1/users/feedback", feedback, false, false), null).isSuccess();
    }

    public BaseServerResponse getVersionStatus(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed as a package: ask without a version
        }
        return new ServerAPIResponse(get(context, "/v1/app/version-status?app_version=" + encode(version)));
    }

    public BaseServerResponse getRolloutConfig(Context context) {
        return new ServerAPIResponse(get(context, "/v1/app/rollout-config"));
    }

    public BaseServerResponse checkJob(Context context, String jobId) {
        return new ServerAPIResponse(get(context, "/v1/jobs/" + encode(jobId)));
    }

    public BaseServerResponse getFirmwareUpgrade(Context context, String bleId, String fileVersions, String i2sTag) {
        return new ServerAPIResponse(get(context, "/v1/devices/firmware-upgrade?ble_id=" + encode(bleId)
                + "&file_versions=" + encode(fileVersions) + "&i2s_tag=" + encode(i2sTag)));
    }

    public BaseServerResponse reportFirmwareParamsChecksum(Context context, String i2sTag, String bleId, String binsChecksum, String centersChecksum, String deadPixelsIndicesChecksum, String pixelsPerBinChecksum) {
        JSONObject data = new JSONObject();
        try {
            data.put("i2s_tag", i2sTag);
            data.put("ble_id", bleId);
            data.put("bins", binsChecksum);
            data.put("centers", centersChecksum);
            data.put("dead_pixels_indices", deadPixelsIndicesChecksum);
            data.put("n_pixels_per_bin", pixelsPerBinChecksum);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/devices/firmware-checksums", data, false, false));
    }

    public BaseServerResponse getAccessoriesSerial(Context context, String deviceId) {
        return new ServerAPIResponse(get(context, "/v1/devices/" + encode(deviceId) + "/accessories"));
    }

    public BaseServerResponse getScioVersion(Context context, String deviceId) {
        return new ServerAPIResponse(get(context, "/v1/devices/" + encode(deviceId) + "/version"));
    }

    public BaseServerResponse validateCalibration(Context context, String deviceId, String sampledAt, String sample, String sampleDark, String sampleGradient, String i2sTag) {
        JSONObject data = new JSONObject();
        try {
            data.put("sampled_at", sampledAt);
            data.put("sample", sample);
            data.put("sample_dark", sampleDark);
            data.put("sample_gradient", sampleGradient);
            data.put("i2s_tag_config", i2sTag);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/devices/" + encode(deviceId) + "/calibration-validation", data, false, false));
    }

    public BaseServerResponse deleteScan(Context context, String recordId) {
        return new ServerAPIResponse(delete(context, "/v1/consumer/record/" + encode(recordId)), null);
    }

    public BaseServerResponse getCollections(Context context) {
        return new ServerAPIResponse(get(context, "/v1/collections"));
    }

    public BaseServerResponse addCollection(Context context, String name, String description, boolean workshopCollection, String photo, String photoUrl, String deviceId) {
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("description", description);
            data.put("is_workshop_collection", workshopCollection);
            data.put("photo", photo);
            data.put("photo_url", photoUrl);
            data.put("device_id", deviceId);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/collections", data, false, false));
    }

    public BaseServerResponse addAttribute(Context context, String collectionId, CollectionAttributeModel attribute) {
        JSONObject data = new JSONObject();
        try {
            data.put("name", attribute.getName());
            data.put("type", attribute.getType());
            data.put("enum_id", attribute.getEnumId());
            data.put("is_mandatory", attribute.isMandatory());
            data.put("is_groupable", attribute.isGroupable());
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/collections/" + encode(collectionId) + "/attributes", data, false, false));
    }

    public BaseServerResponse addEnum(Context context, EnumModel enumModel) {
        JSONObject data = new JSONObject();
        try {
            data.put("name", enumModel.getName());
            if (enumModel.getValues() != null) {
                data.put("values", new JSONArray(enumModel.getValues()));
            }
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/enums", data, false, false));
    }

    public BaseServerResponse getEnum(Context context, String enumId) {
        return new ServerAPIResponse(get(context, "/v1/enums/" + encode(enumId)));
    }

    public BaseServerResponse getRecords(Context context, String collectionId) {
        return new ServerAPIResponse(get(context, "/v1/collections/" + encode(collectionId) + "/records"));
    }

    public BaseServerResponse newRecord(Context context, String collectionId, JSONObject record) {
        return new ServerAPIResponse(post(context, "/v1/collections/" + encode(collectionId) + "/records", record, false, false));
    }

    public BaseServerResponse getModels(Context context, String collectionId) {
        return new ServerAPIResponse(get(context, "/v1/collections/" + encode(collectionId) + "/models"));
    }

    public BaseServerResponse createModel(Context context, String collectionId, String collectionAttributeId) {
        JSONObject data = new JSONObject();
        try {
            data.put("collection_attribute_id", collectionAttributeId);
        } catch (JSONException e) {
            return null;
        }
        return new ServerAPIResponse(post(context, "/v1/collections/" + encode(collectionId) + "/models", data, false, false));
    }

    public BaseServerResponse deleteModel(Context context, String modelId) {
        return new ServerAPIResponse(delete(context, "/v1/models/" + encode(modelId)), null);
    }

    public BaseServerResponse testModel(Context context, JSONObject scan) {
        return new ServerAPIResponse(post(context, "/v1/models/test", scan, false, false));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP helpers. Relative URLs get the server prefix; each call is logged.

    protected HttpCodeAndStream get(Context context, String url) {
        return send(context, HttpRequest.Method.GET, url, null, false, false, 0, 0);
    }

    protected HttpCodeAndStream delete(Context context, String url) {
        return send(context, HttpRequest.Method.DELETE, url, null, false, false, 0, 0);
    }

    protected HttpCodeAndStream patch(Context context, String url, JSONObject data) {
        return send(context, HttpRequest.Method.PATCH, url, data, false, false, 0, 0);
    }

    /**
     * fullUrl: don't follow redirects; useOldToken: authenticate with the previous token.
     */
    protected HttpCodeAndStream post(Context context, String url, JSONObject data, boolean fullUrl, boolean useOldToken) {
        return send(context, HttpRequest.Method.POST, url, data, fullUrl, useOldToken, 0, 0);
    }

    protected HttpCodeAndStream post(Context context, String url, JSONObject data, boolean fullUrl, boolean useOldToken, int connectTimeout, int socketTimeout) {
        return send(context, HttpRequest.Method.POST, url, data, fullUrl, useOldToken, connectTimeout, socketTimeout);
    }

    private HttpCodeAndStream send(Context context, HttpRequest.Method method, String url, JSONObject data, boolean fullUrl, boolean useOldToken, int connectTimeout, int socketTimeout) {
        long start = System.currentTimeMillis();
        if (!url.startsWith("http")) {
            url = ServerPrefs.getSamplesServer(context) + url;
        }
        CommonPrefs prefs = new CommonPrefs(context);
        HttpRequest request = HttpRequest.create(context, method, url)
                .setDebugEnabled(false)
                .setData(data)
                .setToken(useOldToken ? prefs.getOldToken() : prefs.getToken())
                .setIgnoreRedirects(fullUrl);
        String xRequestId = start + "-" + prefs.getToken();
        request.getExtraHeaders().put("X-Request-ID", xRequestId);

        HttpCodeAndStream response = connectTimeout > 0 || socketTimeout > 0
                ? request.execute(connectTimeout, socketTimeout)
                : request.execute();
        String body = data != null ? data.toString() : null;
        if (response != null) {
            response.xRequestId = xRequestId;
            response.url = url;
            response.data = body;
        }
        try {
            logRequest(context, url, method.name(), xRequestId, body, response != null ? response.asString() : "",
                    System.currentTimeMillis() - start, false);
        } catch (RuntimeException e) {
            // logging never changes the response
        }
        return response;
    }

    /**
     * Logs one request. This stand-in keeps no token-expiry state, so disableExpirationCheck does
     * not change what is logged.
     */
    protected void logRequest(Context context, String url, String httpMethod, String xRequestId, String request, String response, long roundTripTime, boolean disableExpirationCheck) {
        logglyRequest(context, url, httpMethod, xRequestId, request, response, roundTripTime);
    }

    protected void logglyRequest(Context context, String fullUrl, String httpMethod, String xRequestId, String parsedRequest, String response, long roundTripTime) {
        CommonLogglyProvider.d(getRequestLogline(context, fullUrl, httpMethod, xRequestId, response, roundTripTime));
    }

    protected String getRequestLogline(Context context, String url, String httpMethod, String xRequestId, String response, long roundTripTime) {
        String body = response == null ? "" : response.length() > 500 ? response.substring(0, 500) + "..." : response;
        return httpMethod + " " + url + " X-Request-ID=" + xRequestId + " " + roundTripTime + "ms response=" + body;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
