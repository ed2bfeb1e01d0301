/*
 * Builds the consumer app's REST calls for feeds, registration, scans, collections, enum items and
 * scan attributes, and wraps each raw HttpCodeAndStream in a ServerAPIResponse. Every POST from
 * this class ends in the seven-argument post, which puts the samples server in front of relative
 * paths, attaches a token from Prefs, tags the request with an X-Request-ID and hands timing and
 * content to logRequest. GET, PATCH and DELETE come from CommonServerAPI. The scan and aggregate
 * calls pass through handleInvalidScan, which turns a 422 InvalidScan error into a 200 response
 * with an empty result. Note and photo calls pick a record URL or a batch URL depending on whether
 * the scan has children.
 */
package com.jalvotec.consumer.serverapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.HttpRequest;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.serverapi.CommonServerAPI;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.utils.ImageUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI extends CommonServerAPI {

	/**
	 * Class-wide logger at level 1; post sends each URL to it before any other work.
	 */
	private static final Logger log = Logger.getLogger(ServerAPI.class).setLogLevel(1);
	private static final String TAG = ServerAPI.class.getSimpleName();
	
	public ServerAPI(ModelParser modelParser) {
		super(modelParser);
	}

	/**
	 * Default POST path: no custom timeout (0) and disableExpirationCheck false, which post only
	 * forwards to logRequest.
	 */
	@Override
    protected HttpCodeAndStream post(Context context, String url, JSONObject data, boolean fullUrl, boolean useOldToken) {
        return post(context, url, data, fullUrl, useOldToken, false, 0);
    }

    /**
     * Like the five-argument form, but a non-zero timeout replaces the request's default timeouts.
     */
    protected HttpCodeAndStream post(Context context, String url, JSONObject data, boolean fullUrl, boolean useOldToken, int timeout) {
        return post(context, url, data, fullUrl, useOldToken, false, timeout);
    }


    /**
     * All POSTs end here; it returns the raw response, or null when execute yields none, after
     * stamping it with the request id, URL and body so that later steps such as handleInvalidScan
     * can copy them.
     */
    protected HttpCodeAndStream post(Context context, String url, JSONObject data, boolean fullUrl, boolean useOldToken, boolean disableExpirationCheck, int timeout) {
        // Start time for the round-trip value given to logRequest, so the measured time includes
        // building and executing the request.
        long beforeServer = new Date().getTime();

        log.d(url);

        // Any URL not starting with "http" is treated as a path: "/v1/user" becomes the samples
        // server from ServerPrefs followed by "/v1/user".
        if (!url.startsWith("http")) {
            url = ServerPrefs.getSamplesServer(context) + url;
        }

		Prefs prefs = new Prefs(context);
		// fullUrl is used only as the ignore-redirects flag, and useOldToken chooses between the
		// old and the current token.
		HttpRequest request = HttpRequest.create(context, HttpRequest.Method.POST, url)
                .setDebugEnabled(false)
                .setData(data)
                .setToken(useOldToken ? prefs.getOldToken() : prefs.getToken())
                .setIgnoreRedirects(fullUrl);

		// The id is the current time in milliseconds, a dash and the current token; the current
		// token is used even when the request was signed with the old one.
		String xRequestId = String.valueOf(System.currentTimeMillis()) + "-" + prefs.getToken();
		request.getExtraHeaders().put("X-Request-ID", xRequestId);

        HttpCodeAndStream response;
        // A timeout of 0 means the default execute; any other value is passed as both timeout
        // arguments.
        if (timeout != 0) {
            response = request.execute(timeout, timeout);
        } else {
            response = request.execute();
        }

        // Metadata is set only on a non-null response; a null result is still logged below, with
        // empty content.
        if (response != null) {
            response.xRequestId = xRequestId;
            response.url = url;
            response.data = data.toString();
        }
		long afterServer = new Date().getTime();
		// Logging errors are swallowed, so a logging failure never changes what the caller
		// receives.
		try {
            String content = response != null ? response.asString() : "";
			logRequest(context, url, "POST", xRequestId, data.toString(), content, afterServer - beforeServer, disableExpirationCheck);
		} catch (Exception e) {
			//discard
		}

		return response;
	}

	/**
	 * The device id is added to the query without URL encoding.
	 */
	public BaseServerResponse getFeed(Context context, String deviceId) {
		
		HttpCodeAndStream response = get(context, "/v2/consumer/feed?device_id=" + deviceId);
		return new ServerAPIResponse(response);
	}

	public BaseServerResponse getStandaloneWidget(Context context, String deviceId, String feedId) {
		
		HttpCodeAndStream response = get(context, "/v2/consumer/stand-alone-feed?device_id=" + deviceId + "&widget_id=" + feedId);
		return new ServerAPIResponse(response);
	}
	
	/**
	 * Creates a basic user; returns null when the JSON body can't be built.
	 */
	public BaseServerResponse register(Context context, String email, String fname, String lname, String password) {
		
		JSONObject data = new JSONObject();
		ServerAPIResponse apiResponse = null;
		try {
			data.put("username", email);
			data.put("password", password);
			data.put("user_type", "basic");
			data.put("first_name", fname);
			data.put("last_name", lname);
            data.put("terms_version", "1");

			// First attempt uses Config's quick connection and socket timeouts.
			apiResponse = new ServerAPIResponse(post(context, "/v1/user", data, false, false,  Config.QUICK_HTTP_CONNECTION_TIMEOUT, Config.QUICK_HTTP_SOCKET_TIMEOUT));
			// On a timeout the cloud platform is set to "Amazon_US" and the same body is posted
			// once more; if that also times out, the platform goes back to "Default" and a
			// response wrapping null is returned.
			if (apiResponse.isTimeOut()) {
				new ServerPrefs(context).setCloudPlatform("Amazon_US");
				apiResponse = new ServerAPIResponse(post(context, "/v1/user", data, false, false, Config.QUICK_HTTP_CONNECTION_TIMEOUT, Config.QUICK_HTTP_SOCKET_TIMEOUT));
				if (apiResponse.isTimeOut()) {
					new ServerPrefs(context).setCloudPlatform("Default");
					apiResponse = new ServerAPIResponse(null);
				}
			}
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		
		return apiResponse;
	}

	/**
	 * App id, secret and scopes are read from ServerApiConfig for the CommonServerAPI parent.
	 */
	@Override
	public String getAppId() {
		return ServerApiConfig.APP_ID;
	}

	@Override
	public String getAppSecret() {
		return ServerApiConfig.APP_SECRET;
	}

	@Override
	public String getScopes() {
		return ServerApiConfig.SCOPES;
	}


    /**
     * Returns null only when the JSON body can't be built; otherwise it returns the wrapped POST
     * result.
     */
    public BaseServerResponse noveltyFeedback(Context context, String recordId, String feedback) {

        BaseServerResponse response = null;
        JSONObject data = new JSONObject();
        try {
            data.put("feedback", feedback);

            HttpCodeAndStream httpCodeAndStream = post(context, "/v1/consumer/record/" + recordId + "/novelty-feedback", data, false, false);
            response = new ServerAPIResponse(httpCodeAndStream, null);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return response;
    }
    
    /**
     * The record id comes from the scan model; the score is sent as a JSON number.
     */
    public BaseServerResponse produceQuality(Context context, ScanModel scanModel, String produceType, int qualityScore) {

        BaseServerResponse response = null;
        JSONObject data = new JSONObject();
        try {
            data.put("produce_type", produceType);
            data.put("quality_score", qualityScore);

            HttpCodeAndStream httpCodeAndStream = post(context, "/v1/consumer/record/" + scanModel.getRecordId() + "/produce-quality", data, false, false);
            response = new ServerAPIResponse(httpCodeAndStream, null);

        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return response;
    }

    /**
     * Same shape as noveltyFeedback: one field posted to a record sub-path, and null on a JSON
     * error.
     */
    public BaseServerResponse whatDidYouScan(Context context, String recordId, String answer) {

        BaseServerResponse response = null;
        JSONObject data = new JSONObject();
        try {
            data.put("answer", answer);

            HttpCodeAndStream httpCodeAndStream = post(context, "/v1/consumer/record/" + recordId + "/what-did-you-scan-answer", data, false, false);
            response = new ServerAPIResponse(httpCodeAndStream, null);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return response;
    }
    
    /**
     * Posts scan data to the v3 analysis-records endpoint of the widget; an InvalidScan rejection
     * comes back as an empty success.
     */
    public BaseServerResponse scan(Context context, String feedId, JSONObject data) {

    	String url = "/v3/consumer/widget/" + feedId + "/analysis-records";
        HttpCodeAndStream response = post(context, url, data, false, false);

        ServerAPIResponse modelResponse = new ServerAPIResponse(response);

        return handleInvalidScan(response, modelResponse);
    }
    
    /**
     * Same as the other scan, with the timeout forwarded to post.
     */
    public BaseServerResponse scan(Context context, String feedId, JSONObject data, int timeout) {

        String url = "/v3/consumer/widget/" + feedId + "/analysis-records";
        HttpCodeAndStream response = post(context, url, data, false, false, timeout);

        ServerAPIResponse modelResponse = new ServerAPIResponse(response);

        return handleInvalidScan(response, modelResponse);
    }
    
    /**
     * Any exception while building the body returns null before a request is made; the result gets
     * the same invalid-scan rewrite as scan.
     */
    public BaseServerResponse aggregateResult(Context context, String feedId, String deviceId, String batchId) {

    	JSONObject data = null;
    	try {
			data = new JSONObject();
			data.put("device_id", deviceId);
			data.put("batch_id", batchId);
		} catch (Exception e) {
			return null;
		}
    	
        String url = "/v2/consumer/widget/" + feedId + "/aggregated-result";
        HttpCodeAndStream response = post(context, url, data, false, false);

        ServerAPIResponse modelResponse = new ServerAPIResponse(response);

        return handleInvalidScan(response, modelResponse);
    }

    /**
     * Unlike scan, no invalid-scan rewrite is applied, so a 422 InvalidScan reaches the caller as
     * an error.
     */
    public BaseServerResponse scanSpectroscan(Context context, JSONObject data) {
        
        HttpCodeAndStream response = post(context, "/v2/consumer/spectro-scan", data, false, false);
        ServerAPIResponse modelResponse = new ServerAPIResponse(response);

        return modelResponse;
    }

    /**
     * The enum id comes from the model; returns null on a JSON error.
     */
    public BaseServerResponse addEnumItem(Context context, String collectionId, EnumModel enumModel, String name, String photo) {

        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("photo", photo);

            HttpCodeAndStream response = post(context, "/v1/collections/" + collectionId + "/enums/" + enumModel.getId() + "/items", data, false, false);
            return new ServerAPIResponse(response);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Empty ids are dropped and an empty array leaves its key out, so recordIds ["a", ""] with
     * batchIds [] send {"record_ids":["a"]}, and all-empty lists send {}.
     */
    public BaseServerResponse markClientScanLogMigration(Context context, List<String> recordIds, List<String> batchIds) {

        try {
            JSONObject data = new JSONObject();

            JSONArray recordIdsArr = new JSONArray();
            for (String recordId : recordIds) {
                if (!StringUtils.isEmpty(recordId)) {
                    recordIdsArr.put(recordId);
                }
            }

            JSONArray batchIdsArr = new JSONArray();
            for (String batchId : batchIds) {
                if (!StringUtils.isEmpty(batchId)) {
                    batchIdsArr.put(batchId);
                }
            }

            if (recordIdsArr.length() > 0) {
                data.put("record_ids", recordIdsArr);
            }
            if (batchIdsArr.length() > 0) {
                data.put("batch_ids", batchIdsArr);
            }

            // Passes disableExpirationCheck true, which post forwards only to logRequest, with the
            // default timeout.
            HttpCodeAndStream response = post(context, "/v1/widgets/client_scan_log_migration", data, false, false, true, 0);
            return new ServerAPIResponse(response);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return null;
    }




    /**
     * Deletes through the item's enum id and its own id, and asks the server to remove related
     * records as well.
     */
    public BaseServerResponse deleteEnumItem(Context context, String collectionId, EnumItemModel enumItemModel) {
        HttpCodeAndStream httpCodeAndStream = delete(context, "/v1/collections/" + collectionId + "/enums/" + enumItemModel.getEnumId() + "/items/" + enumItemModel.getId() + "?remove_also_related_records=1");
        return new ServerAPIResponse(httpCodeAndStream, null);
    }
    
    public BaseServerResponse deleteRecord(Context context, String recordId) {
    	
		HttpCodeAndStream httpCodeAndStream = null;
		
    	httpCodeAndStream = delete(context, "/v1/consumer/batch/record/" +  recordId);
        
        return new ServerAPIResponse(httpCodeAndStream, null);
    }
    
    /**
     * Writes the batch id to Logcat before deleting the batch under the given widget.
     */
    public BaseServerResponse deleteBatch(Context context, String widgetId, String batchId) {
		Log.d(TAG, "TESTING: onDeleteBatch.  batchId =  " + batchId);
		
		HttpCodeAndStream httpCodeAndStream = null;
		
    	httpCodeAndStream = delete(context, "/v1/consumer/widget/" + widgetId + "/batch/" +  batchId);
                    	
        return new ServerAPIResponse(httpCodeAndStream, null);
    }

    /**
     * Overrides the parent's collection fetch to add workshop_collections=1.
     */
    @Override
    public BaseServerResponse getCollections(Context context) {
        HttpCodeAndStream httpCodeAndStream = get(context, "/v1/collections?workshop_collections=1");
        return new ServerAPIResponse(httpCodeAndStream);
    }

    public BaseServerResponse deleteCollection(Context context, String collectionId) {
        HttpCodeAndStream httpCodeAndStream = delete(context, "/v1/collections/" + collectionId);
        return new ServerAPIResponse(httpCodeAndStream, null);
    }

    public BaseServerResponse getScan(Context context, String recordId) {
    	HttpCodeAndStream httpCodeAndStream = get(context, "/v1/consumer/scan/" + recordId);
    	return new ServerAPIResponse(httpCodeAndStream);
    }
    
    /**
     * Requests one page of 50 scans, using lastUpdate as the encoded prev_data cursor.
     */
    public BaseServerResponse getIncrementalRecords(Context context, String lastUpdate) {
    	
    	String prevData = null;
		try {
			// A null lastUpdate makes encode throw; the failure is logged and the request goes out
			// without prev_data.
			prevData = URLEncoder.encode(lastUpdate, "utf-8");
		} catch (Exception e) {
			Crashlytics.log("Can't encode lastUpdate " + lastUpdate);
		}
		
		HttpCodeAndStream httpCodeAndStream = get(context, "/v1/consumer/scans?" + "page_size=50" +
        										(prevData != null? "&prev_data=" + prevData : ""));
    	return new ServerAPIResponse(httpCodeAndStream);
    }
	/**
	 * Returns a one-element JSON array text such as [{"hook_api_name":"x"}]; with a null hookApi,
	 * org.json's put drops the key and the result is [{}].
	 */
	private static String buildErrorHeaderJson(String hookApi) {
		
		JSONArray jsonArray = new JSONArray();
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("hook_api_name", hookApi);
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		
		jsonArray.put(jsonObject);
		
		String json = jsonArray.toString();
		return json;
	}

    /**
     * The photo is sent only when photoUrl is non-null, so a null photoUrl patches the name alone.
     */
    public BaseServerResponse editCollection(Context context, String collectionId, String updatedName, String photoUrl) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", updatedName);
            if (photoUrl != null) {
                data.put("photo", photoUrl);
            }
            HttpCodeAndStream httpCodeAndStream = patch(context, "/v1/collections/" + collectionId, data);
            return new ServerAPIResponse(httpCodeAndStream);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return null;
    }





    /**
     * Patches an enum item, with the same rule as editCollection for a null photoUrl.
     */
    public BaseServerResponse editEnumItem(Context context, String collectionId, EnumItemModel enumItemModel, String name, String photoUrl) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            if (photoUrl != null) {
                data.put("photo", photoUrl);
            }
            HttpCodeAndStream httpCodeAndStream = patch(context, "/v1/collections/" + collectionId + "/enums/" + enumItemModel.getEnumId() + "/items/" + enumItemModel.getId(), data);
            return new ServerAPIResponse(httpCodeAndStream);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return null;
    }
    
    /**
     * Only an error whose model is a BaseErrorModel with code 422 and type InvalidScan is
     * rewritten; every other response, including successes, is returned unchanged.
     */
    private ServerAPIResponse handleInvalidScan(HttpCodeAndStream response, ServerAPIResponse modelResponse) {
        
    	if (modelResponse != null && modelResponse.isError()) {
            BaseErrorModel model = (BaseErrorModel) modelResponse.getModel();
            if (model != null && model.getErrorCode() == 422 &&
                    ServerConsts.SAMPLE_INVALID_SCAN.equals(model.getErrorType())) {

            	HttpCodeAndStream svrErrCode = new HttpCodeAndStream();
                
            	// An invalid scan is turned into a successful response with an empty result
            	svrErrCode.code = 200;
            	
            	// Headers, URL and request id are copied from the original response so the
            	// replacement still carries them.
            	svrErrCode.headers 		= response.headers;
            	svrErrCode.url 			= response.url;
            	svrErrCode.xRequestId 	= response.xRequestId;

                try {
                    // The replacement body holds an InvalidScan entry in errors, a null record_id
                    // and an empty res list.
                    String empty_invalid = "{\"_type\":\"POST widgetscan\",\"errors\":[{\"error_type\":\"InvalidScan\"}],\"record_id\":null,\"res\":[]}";
					svrErrCode.inputStream = new ByteArrayInputStream(empty_invalid.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Crashlytics.logException(e);
				}
                modelResponse = new ServerAPIResponse(svrErrCode);
            }
        }

        return modelResponse;
    }

    /**
     * The liquid flag chooses the scenario "liquids" or "solids".
     */
    public BaseServerResponse badBatchDetection(Context context, String collectionId, boolean liquid) {
        try {
            JSONObject data = new JSONObject();
            data.put("collection_id", collectionId);
            data.put("scenario", liquid ? "liquids" : "solids");
            HttpCodeAndStream httpCodeAndStream = post(context, "/v1/sdk/bad-batch-detection", data, false, false);
            return new ServerAPIResponse(httpCodeAndStream);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return null;
    }
    
    /**
     * Chooses the handler from the attribute key: "note" patches the note, "image" uploads a
     * photo, any other key returns null, and a null key throws from the string switch.
     */
    public BaseServerResponse addScanAttribute(Context context, ScanModel scanModel, ScanAttributeModel scanAttribute) {

        switch (scanAttribute.getKey()) {
            case "note":
                return updateScanNote(context, scanModel, scanAttribute);

            case "image":
                return addScanPhoto(context, scanModel, scanAttribute);


            default:
                return null;
        }
    }

    /**
     * Deleting a note is a PATCH carrying the value of a new ScanAttributeModel, not a DELETE;
     * images go to deleteScanImage; other keys return null.
     */
    public BaseServerResponse deleteScanAttribute(Context context, ScanModel scanModel, ScanAttributeModel scanAttribute) {

        switch (scanAttribute.getKey()) {
            case "note":
                return updateScanNote(context, scanModel, new ScanAttributeModel());

            case "image":
                return deleteScanImage(context, scanModel, scanAttribute);

            default:
                return null;
        }
    }

    /**
     * The attribute value is read as a file path; the image is decoded, scaled to a maximum size
     * of 800 and sent as unwrapped Base64.
     */
    private BaseServerResponse addScanPhoto(Context context, ScanModel scanModel, ScanAttributeModel image) {

        JSONObject data = new JSONObject();
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(image.getValue());
            bitmap = ImageUtils.scaleBitmapToServerWithMaxSize(bitmap, 800);

            String base64Image = ImageUtils.encodeTobase64(bitmap, Base64.NO_WRAP);
            data.put("photo", base64Image);
        } catch (JSONException e) {
        }

        String addPhotoUrl;
        // A scan with no children is a single record; otherwise the photo belongs to the batch
        // under the scan's feed.
        if (scanModel.getChildren().isEmpty()) {
            addPhotoUrl = "/v1/consumer/record/" + scanModel.getRecordId() + "/photo";
        } else {
            addPhotoUrl = "/v1/consumer/widget/" + scanModel.getFeedId() + "/batch/" + scanModel.getBatchId() + "/photo";
        }

        return new ServerAPIResponse(post(context, addPhotoUrl, data, false, false));
    }

    /**
     * A null note value is removed by org.json's put, so the PATCH body is then {}.
     */
    private BaseServerResponse updateScanNote(Context context, ScanModel scanModel, ScanAttributeModel note) {

        JSONObject data = new JSONObject();
        try {
            data.put("note", note.getValue());
        } catch (JSONException e) {
        }

        String addNoteUrl;
        if (scanModel.getChildren().isEmpty()) {
            addNoteUrl = "/v1/consumer/record/" + scanModel.getRecordId() + "/note";
        } else {
            addNoteUrl = "/v1/consumer/widget/" + scanModel.getFeedId() + "/batch/" + scanModel.getBatchId() + "/note";
        }
        // Uses the same record-or-batch rule as addScanPhoto.
        return new ServerAPIResponse(patch(context, addNoteUrl, data), null);
    }


    private BaseServerResponse deleteScanImage(Context context, ScanModel scanModel, ScanAttributeModel image) {

        // An image with no server value gets no request and returns null.
        if (StringUtils.isEmpty(image.getServerValue())) {
            return null;
        }

        // The one-argument encode uses the platform's default charset.
        String urlEncodedImageUrl = URLEncoder.encode(image.getServerValue());

        String addNoteUrl;
        if (scanModel.getChildren().isEmpty()) {
            addNoteUrl = "/v1/consumer/record/" + scanModel.getRecordId() + "/photo?photo_url=" + urlEncodedImageUrl;
        } else {
            addNoteUrl = "/v1/consumer/widget/" + scanModel.getFeedId() + "/batch/" + scanModel.getBatchId() + "/photo?photo_url=" + urlEncodedImageUrl;
        }
        return new ServerAPIResponse(delete(context, addNoteUrl), null);
    }



    public BaseServerResponse getOrganizations(Context context) {
        HttpCodeAndStream httpCodeAndStream = get(context, "/v1/client-permitted");
        return new ServerAPIResponse(httpCodeAndStream);
    }

    /**
     * parsedRequest isn't passed to getRequestLogline, so the line sent to LogglyProvider holds no
     * request body.
     */
    @Override
    protected void logglyRequest(Context context, String fullUrl, String httpMethod, String xRequestId, String parsedRequest, String response, long roundTripTime) {
        String logline = getRequestLogline(context, fullUrl, httpMethod, xRequestId,  response, roundTripTime);
        LogglyProvider.d(logline);
    }

    /**
     * Every attribute is cast to UserTaggingModel, so any other subtype throws ClassCastException.
     */
    public BaseServerResponse editScanAttributes(Context context, String consumeDeviceId, String batchId, String recordId, List<ScanAttributeModel> scanAttributes) {


        JSONObject data = new JSONObject();
        List<Map<String, Object>> scanAttrs = new ArrayList<>();
        for (ScanAttributeModel attr : scanAttributes) {
            
            Map<String, Object> map = new HashMap<>();
            UserTaggingModel userTaggingModel = (UserTaggingModel) attr;
            
			// Skip empty selections
			if (2 == userTaggingModel.getType() && "".equals(attr.getValue())) {
				continue;
			}
            
			map.put("id", ((UserTaggingModel) attr).getScanAttributeId());
            map.put("value", attr.getValue());

            scanAttrs.add(map);
        }

        try {
            // On a JSON error the stack trace is printed and the PATCH is still sent, without the
            // attribute list.
            data.put("widget_scan_attributes", new JSONArray(scanAttrs));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpCodeAndStream httpCodeAndStream = null;
        // An empty batchId patches the record's attributes; otherwise it patches the batch's, with
        // consumeDeviceId as the widget path segment.
        if(StringUtils.isEmpty(batchId)) {
            httpCodeAndStream = patch(context, "/v1/consumer/widget/" + consumeDeviceId + "/record/" + recordId + "/scan-attributes", data);
        }else {
            httpCodeAndStream = patch(context, "/v1/consumer/widget/" + consumeDeviceId + "/batch/" + batchId + "/scan-attributes", data);
        }

        return new ServerAPIResponse(httpCodeAndStream);
    }

}
