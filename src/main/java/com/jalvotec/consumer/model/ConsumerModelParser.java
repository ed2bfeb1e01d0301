/*
 * Registers named parse handlers on a shared GenericModelParser so server JSON can be turned into
 * the app's feed, scan, facet and result models. Keys are either request names such as "POST
 * widgetscan2" or nested object names such as "Widget" or "TableFacet". Container handlers pass
 * nested JSON objects back to the generic parser and cast what it returns, so a feed list, a scan
 * response and the facets inside it are each built by separate handlers working together. The
 * private helpers below fill one model from one JSON object, some failing on missing keys and some
 * logging the problem and carrying on. A single lazily created instance wraps the generic parser's
 * own singleton.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.utils.JSONUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.widgets.ScanAttributesFacetModel;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ModelParser, whose genericParser and log fields are used below without being declared
 * here.
 */
public class ConsumerModelParser extends ModelParser {

	/**
	 * Lazily created by getInstance and kept as the base type ModelParser.
	 */
	private static ModelParser instance;

	/**
	 * The generic parser handed to the base class is the registry that inflateGenericParser adds
	 * handlers to.
	 */
	public ConsumerModelParser(GenericModelParser parser) {
		super(parser);
	}

	/**
	 * Internal names a custom feed must have to survive the widgetfeed2 filter. addAll copies the
	 * elements of the Global list once, when the class loads, so later changes to that list are
	 * not seen here.
	 */
	private final static List<String> validCustomFeedsInternalName = new ArrayList<>();

	static {
		validCustomFeedsInternalName.addAll(Global.VALID_CUSTOM_WIDGET_INTERNAL_NAME);
	}

	/**
	 * Synchronized so two threads making the first call cannot both build an instance. The
	 * instance always wraps GenericModelParser.getInstance(), so every caller shares that one
	 * registry.
	 */
	public static synchronized ModelParser getInstance() {
		if (instance == null) {
			instance = new ConsumerModelParser(GenericModelParser.getInstance());
		}

		return instance;
	}

	/**
	 * Only registers handlers and calls none of them. addAlias, chained on the value returned by
	 * addParser, makes an extra key reach the same handler object.
	 */
	@Override
	public void inflateGenericParser() {

		// A photo upload response becomes one "image" attribute holding only the server URL.
		// getString throws JSONException if photo_url is missing. The batch photo request shares
		// this handler through its alias.
		genericParser.addParser("POST consumerscanphoto", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser genericParser, JSONObject jObj) throws JSONException {
				ScanAttributeModel model = new ScanAttributeModel();
				model.setKey("image");
				model.setServerValue(jObj.getString("photo_url"));
				return model;
			}
		}).addAlias("POST consumerbatchphoto");

		// Unwraps the "user" object and lets the generic parser build the model. The returned type
		// depends on what the generic parser makes of that object.
		genericParser.addParser("POST registernewuser", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {
				return parser.parse(jObj.getJSONObject("user"));
			}
		});

		// A feed is kept only when it parses to non-null, is non-custom or has a whitelisted
		// internal name, is not "tomato", and, if it is a produce selector, has ranges. The alias
		// shares this parser.
		genericParser.addParser("GET widgetfeed2", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Built in two passes: first filter and collect the feeds, then flag child
				// widgets. The flagging must run after filtering so it only sees feeds that were
				// kept.
				FeedsModel feedsModel = new FeedsModel();
				JSONArray feedsJArr = jObj.getJSONArray("feed");

				for (int i = 0; i < feedsJArr.length(); i++) {
					JSONObject feedJO = feedsJArr.getJSONObject(i);
					// Each element of "feed" is expected to parse to a FeedModel, normally through
					// the "Widget" handler. A null result is dropped by the check that follows.
					FeedModel feedModel = (FeedModel) parser.parse(feedJO);
					if (feedModel != null) {
						if (!feedModel.isCustom() || validCustomFeedsInternalName.contains(feedModel.getInternalName())) {
							if (!"tomato".equals(feedModel.getInternalName())) {
								if (!AppletsConstants.isProduceSelector(feedModel.getInternalName()) || AppletConfigurations.hasRanges(feedModel)) {
									feedsModel.add(feedModel);
								}
							}
						}
					}
				}

				// For each kept feed, every id in its child list flags the kept feed with that id.
				// For example, if feed A lists ["7"] and feed B has id "7", B gets
				// setChildWidget(true). A child that was filtered out in the first pass is simply
				// not found, and each lookup scans the whole kept list.
				for (FeedModel feedModel : feedsModel.getFeeds()) {
					if (!feedModel.getChildWidgets().isEmpty()) {
						for (String childWidget : feedModel.getChildWidgets()) {
							for (FeedModel xFeedModel : feedsModel.getFeeds()) {
								if (xFeedModel.getId().equals(childWidget)) {
									xFeedModel.setChildWidget(true);
								}
							}
						}
					}
				}

				return feedsModel;
			}
		}).addAlias("GET widgetstandalonefeed2");

		genericParser.addParser("GET widgetonescan", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Reads from the nested "record" object, which getJSONObject requires. A missing
				// record_id becomes null, not the empty string.
				AnalyzeResponseModel analyzeResponse = new AnalyzeResponseModel();
				JSONObject record = jObj.getJSONObject("record");

				analyzeResponse.setRecordId(record.optString("record_id", null));

				// isNull is true for both an absent key and JSON null, so in either case
				// setSpectrum is never called and the model keeps whatever it starts with. Each
				// value is read as a double and narrowed to float.
				if (!record.isNull("spectrum")) {
					ArrayList<Float> spectrum = new ArrayList<>();
					JSONArray spectrumJArr = record.getJSONArray("spectrum");
					if (spectrumJArr != null) {
						int len = spectrumJArr.length();
						for (int i = 0; i < len; i++) {
							float val = (float) spectrumJArr.getDouble(i);
							spectrum.add(val);
						}
					}
					analyzeResponse.setSpectrum(spectrum);
				}

				return analyzeResponse;
			}
		});

		genericParser.addParser("GET consumerscans", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// One page of the scan sync. curr_data is required and kept as its JSON text. A
				// missing more_scans reads as false.
				AnalyzeScansModel analyzeScansModel = new AnalyzeScansModel();
				analyzeScansModel.setLastUpdate(jObj.getJSONObject("curr_data").toString());
				analyzeScansModel.setHasMoreScans(jObj.optBoolean("more_scans"));

				// total_changes is set only when it is present and not JSON null. getInt then
				// still throws if the value cannot be read as a number.
				if (!jObj.isNull("total_changes")) {
					analyzeScansModel.setTotalChanges(jObj.getInt("total_changes"));
				}

				ArrayList<String> deletedIDs = new ArrayList<>();
				// "deleted" is required. Each element must be an object carrying record_id, and
				// only that id is kept.
				JSONArray deletedArr = jObj.getJSONArray("deleted");

				for (int i = 0; i < deletedArr.length(); i++) {
					deletedIDs.add(deletedArr.getJSONObject(i).getString("record_id"));
				}
				analyzeScansModel.setDeletedScanIDs(deletedIDs);
				
				ArrayList<ScanModel> scanModels = new ArrayList<>();
				JSONArray jArr = jObj.getJSONArray("scans");

				// Each scan becomes a ScanModel that holds a ScanResultModel; record_id,
				// widget_id, sampled_at and errors are all required here, while a missing batch_id
				// becomes "".
				for (int i = 0; i < jArr.length(); i++) {
					ScanModel scanModel = new ScanModel();
					JSONObject scanResultJO = jArr.getJSONObject(i);
					log.d("Scan: " + scanResultJO.toString());
					scanModel.setRecordId(scanResultJO.getString("record_id"));
					scanModel.setBatchId(scanResultJO.optString("batch_id"));
					scanModel.setFeedId(scanResultJO.getString("widget_id"));
					scanModel.setDate(scanResultJO.getString("sampled_at"));
					
					// Status 1 when the scan's errors array is empty, otherwise 3. The array
					// itself must exist.
					if (scanResultJO.getJSONArray("errors").length() == 0) {
						scanModel.setStatus(1);
					} else {
						scanModel.setStatus(3);
					}

					ScanResultModel scanResultModel = new ScanResultModel();
					
					scanResultModel.setDate(scanResultJO.getString("sampled_at"));
					scanResultModel.setFeedId(scanResultJO.getString("widget_id"));
					scanResultModel.setRead(false);
					// Mutates the scan JSON before it is serialised, so the stored text carries
					// _type "POST widgetscan2", the key the widgetscan2 handler is registered
					// under. Moving this below setJson would store the JSON without that tag.
					scanResultJO.put("_type", "POST widgetscan2");
					scanResultModel.setJson(scanResultJO.toString());
					
					scanModel.setScanResultModel(scanResultModel);
		
					// Added to the list before its attributes are filled. This is fine because the
					// same object is changed afterwards.
					scanModels.add(scanModel);

					// has() is also true when comment is JSON null, and optString then yields the
					// text "null". The check below skips that case, as well as a comment whose
					// literal text is "null".
					if (scanResultJO.has("comment")) {
						ScanAttributeModel scanAttributeModel = new ScanAttributeModel();
						String comment = scanResultJO.optString("comment");
						if (!"null".equals(comment)) {
							scanAttributeModel.setValue(comment);
							scanAttributeModel.setFeedId(scanModel.getFeedId());
							scanAttributeModel.setKey("note");
							scanAttributeModel.setStatus(1);
							
							List<ScanAttributeModel> attributeModels = new ArrayList<>();
							attributeModels.add(scanAttributeModel);

							scanModel.getAttributeModels().put("note", attributeModels);
						}
					}

					// Each URL in photos_url becomes an "image" attribute whose value and server
					// value are the same string. Status is 1 and the feed id is copied from the
					// scan. When the key is present it must hold an array.
					if (scanResultJO.has("photos_url")) {
						JSONArray photosUrlJArr = scanResultJO.getJSONArray("photos_url");

						List<ScanAttributeModel> attributeModels = new ArrayList<>();
						
						for (int j = 0; j < photosUrlJArr.length(); j++) {
							ScanAttributeModel scanAttributeModel = new ScanAttributeModel();
							scanAttributeModel.setValue(photosUrlJArr.getString(j));
							scanAttributeModel.setServerValue(photosUrlJArr.getString(j));
							scanAttributeModel.setFeedId(scanModel.getFeedId());
							scanAttributeModel.setKey("image");
							scanAttributeModel.setStatus(1);

							attributeModels.add(scanAttributeModel);
						}

						scanModel.getAttributeModels().put("image", attributeModels);
					}

					// Each element must be a JSON object with "value" and "id". It becomes a
					// user_tagging attribute whose value and server value are both "value".
					if (scanResultJO.has("widget_scan_attributes") && !scanResultJO.isNull("widget_scan_attributes")) {
						JSONArray photosUrlJArr = scanResultJO.getJSONArray("widget_scan_attributes");

						List<ScanAttributeModel> attributeModels = new ArrayList<>();
						
						for (int j = 0; j < photosUrlJArr.length(); j++) {
							JSONObject jsonObject = (JSONObject) photosUrlJArr.get(j);
							UserTaggingModel userTaggingModel = new UserTaggingModel();
							userTaggingModel.setValue(jsonObject.getString("value"));
							userTaggingModel.setServerValue(jsonObject.getString("value"));
							userTaggingModel.setFeedId(scanModel.getFeedId());
							userTaggingModel.setKey("user_tagging");
							userTaggingModel.setStatus(1);
							userTaggingModel.setScanAttributeId(jsonObject.getString("id"));

							attributeModels.add(userTaggingModel);

						}

						scanModel.getAttributeModels().put("user_tagging", attributeModels);
					}
				}
				
				analyzeScansModel.setScanModelList(scanModels);
				return analyzeScansModel;
			}
		});

		genericParser.addParser("Widget", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {
				// Builds one feed. title, created_at, id, image_url, scan_image_url, feed_front,
				// portion_size, scan_attributes and result_facets are required, and a missing one
				// throws JSONException. is_custom defaults to false, subtitle to "" and updated_at
				// to null.
				FeedModel feedModel = new FeedModel();
				feedModel.setCustom(jObj.optBoolean("is_custom", false));
				feedModel.setSubtitle(jObj.optString("subtitle"));
				feedModel.setTitle(jObj.getString("title"));
				feedModel.setCreatedAt(jObj.getString("created_at"));
				feedModel.setUpdatedAt(jObj.optString("updated_at", null));
				handleChildWidgets(jObj, feedModel);
				handleDefaultAbout(jObj, feedModel);
				handleLocalizedFields(jObj, feedModel);
				feedModel.setId(jObj.getString("id"));
				feedModel.setImage(jObj.getString("image_url"));
				feedModel.setScanImageUrl(jObj.getString("scan_image_url"));
				feedModel.setIsFeedFront(jObj.getBoolean("feed_front"));
				// The type is set to WIDGET before handleInternalName runs, because that call may
				// override it with SPECTROMETER. Swapping the two steps would lose the override.
				feedModel.setType(FeedModel.Type.WIDGET);
				handleBadge(jObj, feedModel);
				handleStatus(jObj, feedModel);
				handleInternalName(jObj, feedModel);
				// The portion_size object is parsed by the generic parser and cast, normally
				// through the "WidgetPortionSize" handler.
				feedModel.setPortionSize((WidgetPortionSizeModel) parser.parse(jObj.getJSONObject("portion_size")));
				handleTheme(parser, jObj, feedModel);

				// Both configs are parsed only when present and not JSON null. Otherwise the
				// feed's config maps are left as they start.
				if (!jObj.isNull("widget_config")) {
					parseWidgetConfig(jObj, feedModel);
				}

				if (!jObj.isNull("aggregate_config")) {
					parseAggregateConfig(jObj, feedModel);
				}
				
				List<UserTaggingModel> userTaggingModelList = new ArrayList<>();
				JSONArray jArr = jObj.getJSONArray("scan_attributes");

				for (int i = 0; i < jArr.length(); i++) {
					UserTaggingModel userTaggingModel = new UserTaggingModel();
					JSONObject jsonObject = jArr.getJSONObject(i);
					userTaggingModel.setScanAttributeId(jsonObject.getString("id"));
					userTaggingModel.setMandatory(jsonObject.getBoolean("is_mandatory"));
					userTaggingModel.setName(jsonObject.getString("name"));
					// Maps the attribute type text to a code: Location 2, Boolean 1, String 0,
					// anything else 3. For example, a "Boolean" attribute gets code 1 and is then
					// left out by the filter below.
					String temp = jsonObject.getString("type");
					switch (temp) {
						case "Location":
							userTaggingModel.setType(2);
							break;
						case "Boolean":
							userTaggingModel.setType(1);
							break;
						case "String":
							userTaggingModel.setType(0);
							break;
						default:
							userTaggingModel.setType(3);
							break;
					}
					// only String and Location attributes are offered for tagging
					if (userTaggingModel.getType() == 0
							|| userTaggingModel.getType() == 2)
						userTaggingModelList.add(userTaggingModel);
				}
				feedModel.setUserTaggingModels(userTaggingModelList);
				feedModel.setResultFacets(jObj.getString("result_facets"));
				return feedModel;
			}
		});

		genericParser.addParser("WidgetTheme", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {
				WidgetThemeModel model = new WidgetThemeModel();
				// color is required. An empty color falls back to "777777", and the value is
				// always prefixed with "#", so "ff0000" becomes "#ff0000".
				String theme = jObj.getString("color");
				theme = (theme == null || theme.equals("") ? "777777" : theme);
				theme = "#" + theme;
				model.setTheme(theme);

				return model;
			}
		});

		genericParser.addParser("WidgetPortionSize", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {
				WidgetPortionSizeModel model = new WidgetPortionSizeModel();
				// The default is read as an int. Each entry of the required "options" array is
				// parsed by the generic parser and cast to PortionSizeValueModel before being
				// added.
				model.setDefaultPortionSize(jObj.getInt("default"));
				JSONArray optionsJArr = jObj.getJSONArray("options");

				for (int i = 0; i < optionsJArr.length(); i++) {
					JSONObject option = optionsJArr.getJSONObject(i);
					model.addPortionSizeValue((PortionSizeValueModel) parser.parse(option));
				}

				return model;
			}
		});

		genericParser.addParser("PortionSizeValue", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {
				// Both name and size are required; size is read as an int.
				PortionSizeValueModel model = new PortionSizeValueModel();
				model.setName(jObj.getString("name"));
				model.setSize(jObj.getInt("size"));

				return model;
			}
		});
		
		genericParser.addParser("POST widgetscan", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Error facets are added before the result facets. As a result, an error facet,
				// and for a novelty error also a question facet, come first in the list. Entries
				// of "res" that parse to null are skipped.
				FacetsModel facetsModel = new FacetsModel();
				FacetModel facetModel;
				facetsModel.setRecordId(jObj.optString("record_id", null));
				
				handleErrorFacet(jObj, facetsModel);

				JSONArray jArr = jObj.getJSONArray("res");
				
				for (int i = 0; i < jArr.length(); i++) {
					facetModel = (FacetModel) parser.parse(jArr.getJSONObject(i));
					
					if (facetModel != null)
						facetsModel.add(facetModel);
				}

				return facetsModel;
			}
		}).addAlias("POST spectroscan").addAlias("POST widgetaggregatedscan");
		
		genericParser.addParser("POST widgetscan2", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Errors are collected as plain error type strings, not facets. results and
				// spectrum are both optional, and each is skipped when absent or JSON null.
				AnalyzeResponseModel analyzeResponse = new AnalyzeResponseModel();
				analyzeResponse.setRecordId(jObj.optString("record_id", null));
				
				handleErrorFacet(jObj, analyzeResponse);
				
				if (!jObj.isNull("results")) {
					JSONArray resultsJArr = jObj.getJSONArray("results");
					for (int i = 0; i < resultsJArr.length(); i++) {
						WidgetOutputResultModel result = (WidgetOutputResultModel) parser.parse(resultsJArr.getJSONObject(i));
						if (result != null)
							analyzeResponse.add(result);
					}
				}
				
				if (!jObj.isNull("spectrum")) {
					ArrayList<Float> spectrum = new ArrayList<>();
					JSONArray spectrumJArr = jObj.getJSONArray("spectrum");
					if (spectrumJArr != null) {
						int len = spectrumJArr.length();
						for (int i = 0; i < len; i++) {
							float val = (float) spectrumJArr.getDouble(i);
							spectrum.add(val);
						}
					}
					analyzeResponse.setSpectrum(spectrum);
				}

				return analyzeResponse;
			}
		}).addAlias("POST spectroscan2").addAlias("POST widgetaggregatedscan2");

		genericParser.addParser("POST widgetscan3", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Same steps as the widgetscan2 handler, registered under its own key with its own
				// two aliases.
				AnalyzeResponseModel analyzeResponse = new AnalyzeResponseModel();
				analyzeResponse.setRecordId(jObj.optString("record_id", null));

				handleErrorFacet(jObj, analyzeResponse);

				if (!jObj.isNull("results")) {
					JSONArray resultsJArr = jObj.getJSONArray("results");
					for (int i = 0; i < resultsJArr.length(); i++) {
						WidgetOutputResultModel result = (WidgetOutputResultModel) parser.parse(resultsJArr.getJSONObject(i));
						if (result != null)
							analyzeResponse.add(result);
					}
				}

				if (!jObj.isNull("spectrum")) {
					ArrayList<Float> spectrum = new ArrayList<>();
					JSONArray spectrumJArr = jObj.getJSONArray("spectrum");
					if (spectrumJArr != null) {
						int len = spectrumJArr.length();
						for (int i = 0; i < len; i++) {
							float val = (float) spectrumJArr.getDouble(i);
							spectrum.add(val);
						}
					}
					analyzeResponse.setSpectrum(spectrum);
				}

				return analyzeResponse;
			}
		}).addAlias("POST spectroscan3").addAlias("POST widgetaggregatedscan3");

		genericParser.addParser("WidgetOutputResult", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Only _type is required. A missing or non-numeric value falls back to
				// Double.MIN_VALUE, the smallest positive double, not a negative number. A missing
				// confidence becomes NaN, and each missing text field becomes "".
				WidgetOutputResultModel result = new WidgetOutputResultModel();
				result.setType(jObj.getString("_type"));
				result.setParameterId(jObj.optString("parameter_id"));
				result.setParameterName(jObj.optString("parameter_name"));
				result.setParameterType(jObj.optString("parameter_type"));
				result.setLabel(jObj.optString("label"));
				result.setValue(jObj.optDouble("value", Double.MIN_VALUE));
				result.setUnit(jObj.optString("units"));
				result.setImageUrl(jObj.optString("image_url"));
				result.setText(jObj.optString("text"));
				result.setInfoPageUrl(jObj.optString("info_page_url"));
				result.setConfidence(jObj.optDouble("confidence"));
				result.setSubtitle(jObj.optString("subtitle"));
				return result;
			}
		});

		genericParser.addParser("TableFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// table_asterisks is required. The "results" format is checked first, so JSON
				// carrying both results and result_labels takes the new path. JSON with neither
				// gets no table items set.
				TableFacetModel tableFacetModel = new TableFacetModel();

				tableFacetModel.setType(jObj.getString("_type"));
				tableFacetModel.setTableAsterisks(jObj.getString("table_asterisks"));
				
				if (isNewFoodTableFacet(jObj)) {
					handleNewTableFacet(jObj, tableFacetModel);
				} else if (isOldFoodTableFacet(jObj)) {
					handleOldTableFacet(jObj, tableFacetModel);
				}
				return tableFacetModel;
			}
		});

		genericParser.addParser("FoodTableFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Uses the same format detection as TableFacet but the food variants. The old food
				// variant catches failures row by row instead of failing the whole facet.
				TableFacetModel tableFacetModel = new TableFacetModel();

				tableFacetModel.setType(jObj.getString("_type"));
				tableFacetModel.setTableAsterisks(jObj.getString("table_asterisks"));
				
				if (isNewFoodTableFacet(jObj)) {
					handleNewFoodTableFacet(jObj, tableFacetModel);
				} else if (isOldFoodTableFacet(jObj)) {
					handleOldFoodTableFacet(jObj, tableFacetModel);
				}
				return tableFacetModel;
			}
		});
		
		genericParser.addParser("AddANoteFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {
				// The JSON body is ignored, and a fresh empty model is returned.
				return new ScanNoteFacetModel();
			}
		});
		

		genericParser.addParser("TemperatureDateFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Only _type is read.
				TemperatureTimeFacetModel temperatureTimeFacetModel = new TemperatureTimeFacetModel();
				temperatureTimeFacetModel.setType(jObj.getString("_type"));

				return temperatureTimeFacetModel;
			}
		});
		
		genericParser.addParser("ClassificationAttributeResult", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {
				
				// Every field is required except subtitle, which defaults to null rather than "".
				ClassificationAttributeResultModel classificationAttributeResultModel = new ClassificationAttributeResultModel();
				classificationAttributeResultModel.setType(jObj.getString("_type"));
				classificationAttributeResultModel.setImageUrl(jObj.getString("image_url"));
				classificationAttributeResultModel.setName(jObj.getString("name"));
				classificationAttributeResultModel.setPageUrl(jObj.getString("info_page_url"));
				classificationAttributeResultModel.setText(jObj.getString("text"));
				classificationAttributeResultModel.setSubtitle(jObj.optString("subtitle", null));
				
				return classificationAttributeResultModel;
			}
		});
		
		genericParser.addParser("MainEstimationAttributesFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {
				
				// image_url is optional and is skipped when absent or JSON null.
				MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel = new MainEstimationAttributesFacetModel();
				mainEstimationAttributesFacetModel.setType(jObj.getString("_type"));
				
				if (!jObj.isNull("image_url")) {
					mainEstimationAttributesFacetModel.setImageUrl(jObj.getString("image_url"));
				}
				
				// different type of modelperser
				if (isNewMainEstimationFormat(jObj)) {
					// main_result wins whenever it is non-null. Otherwise main_attribute_name
					// together with main_attribute_result picks the old parser, and
					// main_attribute_name alone picks the name-only parser. The last test is
					// weaker than the old-format test, so it must stay after it; otherwise
					// old-format JSON would lose its values. JSON matching none of the three gets
					// no estimation attributes.
					parseNewEstimationFacet(jObj, mainEstimationAttributesFacetModel);
				} else if (isOldMainEstimationFormat(jObj)) {
					parseOldEstimationFacet(jObj, mainEstimationAttributesFacetModel);
				} else if (isNewFacetResultSeperationForamt(jObj)) {
					parseNewFacvetResultSeperationEstimationFacet(jObj, mainEstimationAttributesFacetModel);
				}
				
				return mainEstimationAttributesFacetModel;
			}
		});
		
		genericParser.addParser("MainClassificationAttributesFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {
				
				// A missing classifier_name becomes "". Each entry of "results" is parsed by the
				// generic parser and cast, normally through the "ClassificationAttributeResult"
				// handler.
				MainClassificationAttributesFacetModel mainClassificationAttributesFacetModel = new MainClassificationAttributesFacetModel();
				mainClassificationAttributesFacetModel.setType(jObj.getString("_type"));
				mainClassificationAttributesFacetModel.setClassifierName(jObj.optString("classifier_name"));
				
				if (!jObj.isNull("results")) {
					JSONArray classificationAttributeResultsArr = jObj.getJSONArray("results");
					for (int i = 0; i < classificationAttributeResultsArr.length(); i++) {
						JSONObject jsonObject = classificationAttributeResultsArr.getJSONObject(i);
						ClassificationAttributeResultModel classificationAttributeResultModel = (ClassificationAttributeResultModel) parser.parse(jsonObject);
						mainClassificationAttributesFacetModel.getClassificationAttributeModels().add(classificationAttributeResultModel);
					}
				}
				
				return mainClassificationAttributesFacetModel;
			}
		});

		genericParser.addParser("POST predictionapi", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException, ModelParserException {

				// Builds the same model as MainClassificationAttributesFacet, but reads the array
				// from "result" (singular) and sets no classifier name.
				MainClassificationAttributesFacetModel model = new MainClassificationAttributesFacetModel();
				model.setType(jObj.getString("_type"));

				if (!jObj.isNull("result")) {
					JSONArray classificationAttributeResultsArr = jObj.getJSONArray("result");
					for (int i = 0; i < classificationAttributeResultsArr.length(); i++) {
						JSONObject jsonObject = classificationAttributeResultsArr.getJSONObject(i);
						ClassificationAttributeResultModel classificationAttributeResultModel = (ClassificationAttributeResultModel) parser.parse(jsonObject);
						model.getClassificationAttributeModels().add(classificationAttributeResultModel);
					}
				}

				return model;
			}
		});

		genericParser.addParser("TemperatureFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Only _type is read.
				TemperatureFacetModel temperatureFacetModel = new TemperatureFacetModel();
				temperatureFacetModel.setType(jObj.getString("_type"));

				return temperatureFacetModel;
			}
		});
		
		genericParser.addParser("InaccurateAnswerFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// A missing message becomes "".
				InaccurateAnswerFacetModel inaccurateAnswerFacetModel = new InaccurateAnswerFacetModel();
				inaccurateAnswerFacetModel.setType(jObj.getString("_type"));
				inaccurateAnswerFacetModel.setMessage(jObj.optString("message"));

				return inaccurateAnswerFacetModel;
			}
		});

		genericParser.addParser("SpectrumFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// The values array is converted to floats by JSONUtils.toFloatArr. x_label,
				// y_label and title are all required.
				SpectrumFacetModel spectrumFacetModel = new SpectrumFacetModel();
				spectrumFacetModel.setSpectrumReflectance(JSONUtils.toFloatArr(jObj.getJSONArray("values")));
				spectrumFacetModel.setType(jObj.getString("_type"));
				spectrumFacetModel.setXLabel(jObj.getString("x_label"));
				spectrumFacetModel.setYLabel(jObj.getString("y_label"));
				spectrumFacetModel.setTitle(jObj.getString("title"));

				return spectrumFacetModel;
			}
		});

		genericParser.addParser("POST scanlogmigration", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Both the job object and its id are required. Only that id is kept.
				MigrateDataModel migrateDataModel = new MigrateDataModel();

				migrateDataModel.setJobId(jObj.getJSONObject("job").getString("id"));

				return migrateDataModel;

			}
		});

		genericParser.addParser("ScanAttributesFacet", new GenericModelParser.ParseMethod<BaseModel>() {
			public BaseModel parse(GenericModelParser parser, JSONObject jObj) throws JSONException {

				// Only _type is read. The model class comes from the widgets package.
				ScanAttributesFacetModel scanAttributesFacetModel = new ScanAttributesFacetModel();
				scanAttributesFacetModel.setType(jObj.getString("_type"));

				return scanAttributesFacetModel;
			}
		});
	}

	/**
	 * Appends each id to the feed's existing child list rather than replacing it. An absent or
	 * JSON null child_widgets adds nothing, and each element is read as a string.
	 */
	private void handleChildWidgets(JSONObject jObj, FeedModel feedModel) throws JSONException {
		if (!jObj.isNull("child_widgets")) {
			JSONArray childWidgetsJArr = jObj.getJSONArray("child_widgets");
			if (childWidgetsJArr.length() > 0) {
				for (int x = 0; x < childWidgetsJArr.length(); x++) {
					feedModel.getChildWidgets().add(childWidgetsJArr.getString(x));
				}
			}
		}
	}

	/**
	 * A theme object goes through the generic parser, normally the "WidgetTheme" handler, which
	 * already adds the "#". An absent or JSON null theme gets "#777777", the same value that
	 * handler gives an empty color.
	 */
	private void handleTheme(GenericModelParser parser, JSONObject jObj, FeedModel feedModel) throws ModelParserException, JSONException {
		String theme;
		if (!jObj.isNull("theme")) {
			WidgetThemeModel widgetThemeModel = (WidgetThemeModel) parser.parse(jObj.getJSONObject("theme"));
			theme = widgetThemeModel.getTheme();
		} else {
			theme = "#777777";
		}
		feedModel.setTheme(theme);
	}

	/**
	 * A missing internal_name becomes an empty string. Only the exact lowercase "spectrometer"
	 * switches the type.
	 */
	private void handleInternalName(JSONObject jObj, FeedModel feedModel) {
		String internalName = jObj.optString("internal_name", "");
		feedModel.setInternalName(internalName);
		if (!StringUtils.isEmpty(feedModel.getInternalName())) {
			if (feedModel.getInternalName().equals("spectrometer")) {
				feedModel.setType(FeedModel.Type.SPECTROMETER);
			}

		}
	}

	private void handleStatus(JSONObject jObj, FeedModel feedModel) {
		// A missing status becomes "active" and is upper-cased with Locale.ROOT, so the result
		// does not depend on the device locale. A value that names no enum constant makes valueOf
		// throw. The exception is caught and logged, and the feed's status is left unchanged.
		String statusKey = jObj.optString("status", "active").toUpperCase(Locale.ROOT);
		if (!StringUtils.isEmpty(statusKey)) {
			try {
				FeedModel.Status status = FeedModel.Status.valueOf(statusKey);
				feedModel.setStatus(status);
			} catch (Exception ignored) {
				LogglyProvider.e("invalid status: " + statusKey);
			}
		}
	}

	private void handleBadge(JSONObject jObj, FeedModel feedModel) {
		// Same steps as handleStatus: a missing badge becomes "NONE", and an unknown badge is
		// logged and leaves the badge unchanged.
		String badgeKey = jObj.optString("badge", "none").toUpperCase(Locale.ROOT);
		if (!StringUtils.isEmpty(badgeKey)) {
			try {
				FeedModel.Badge badge = FeedModel.Badge.valueOf(badgeKey);
				feedModel.setBadge(badge);
			} catch (Exception ignored) {
				LogglyProvider.e("invalid badge: " + badgeKey);
			}
		}
	}

	/**
	 * Stored as JSON text. If the value is not an object, getJSONObject throws; the exception is
	 * reported to Crashlytics and the field stays unset.
	 */
	private void handleLocalizedFields(JSONObject jObj, FeedModel feedModel) {
		if (!jObj.isNull("localized_fields")) {
			try {
				JSONObject localizedFields = jObj.getJSONObject("localized_fields");
				feedModel.setLocalizedFields(localizedFields.toString());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Every failure here, including a missing "about", is caught and reported, so the feed is
	 * still built, just without Info. Info is set only after the whole fields loop succeeds, so a
	 * bad entry discards it entirely.
	 */
	private void handleDefaultAbout(JSONObject jObj, FeedModel feedModel) {
		try {
			JSONObject about = jObj.getJSONObject("about");

			if (!about.isNull("template")) {
				FeedModel.Info info = new FeedModel.Info();

				info.template = about.optString("template", null);
				info.fields = new ArrayList<>();

				JSONArray fieldsJArr = about.getJSONArray("fields");
				for (int i = 0; i < fieldsJArr.length(); i++) {
					// Each field entry must itself be an array whose second element is the name.
					// For example, [["x","calories"]] yields the field "calories".
					String fieldName = fieldsJArr.getJSONArray(i).getString(1);
					info.fields.add(fieldName);
				}

				feedModel.setInfo(info);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Builds a two-level map: each top-level key must map to an object, and its values are read as
	 * strings. For example, {"a":{"b":"1"}} becomes a -> {b -> "1"}. Any failure throws before
	 * putAll, so nothing partial is merged. Existing keys in the feed's applet config are
	 * overwritten.
	 */
	private void parseWidgetConfig(JSONObject jObj, FeedModel feedModel) throws JSONException {
		Map<String, Map<String, String>> widgetConfig = new HashMap<>();
		JSONObject configJsonObj = jObj.getJSONObject("widget_config");

		for (Iterator<String> it = configJsonObj.keys(); it.hasNext(); ) {
			String key = it.next();
			Map<String, String> map = new HashMap<>();

			widgetConfig.put(key, map);

			JSONObject valsJsonObj = configJsonObj.getJSONObject(key);
			for (Iterator<String> it2 = valsJsonObj.keys(); it2.hasNext(); ) {
				String fieldName = it2.next();
				String fieldVal = valsJsonObj.getString(fieldName);
				map.put(fieldName, fieldVal);
			}
		}

		feedModel.getAppletConfig().putAll(widgetConfig);
	}

	/**
	 * Flattens aggregate_config into string values, skipping keys whose value is JSON null, then
	 * merges the result into the feed's existing map.
	 */
	private void parseAggregateConfig(JSONObject jObj, FeedModel feedModel) throws JSONException {
		Map<String, String> aggregateConfig = new HashMap<>();
		JSONObject configJsonObj = jObj.getJSONObject("aggregate_config");

		for (Iterator<String> it = configJsonObj.keys(); it.hasNext(); ) {
			String key = it.next();
			if (!configJsonObj.isNull(key)) {
				aggregateConfig.put(key, configJsonObj.getString(key));
			}
		}

		feedModel.getAggregateConfig().putAll(aggregateConfig);
	}

	/**
	 * Called only when result_labels is an array, and its length sets the row count. Values and
	 * units are looked up by the same index but are used only when their arrays are non-null and
	 * non-empty; otherwise the row gets "". There is no per-row catch here, so a failing row
	 * throws out of the whole facet.
	 */
	private void handleOldTableFacet(JSONObject jObj, TableFacetModel tableFacetModel) throws JSONException {
		JSONArray resultLabels = jObj.optJSONArray("result_labels");
		JSONArray resultUnits = jObj.optJSONArray("result_units");
		JSONArray resultValues = jObj.optJSONArray("result_values");

		List<TableItemModel> tableItemModels = new ArrayList<>();

		for (int i = 0; i < resultLabels.length(); i++) {
			TableItemModel tableItemModel = new TableItemModel();
			tableItemModel.setName(resultLabels.getString(i));
			tableItemModel.setValue(resultValues != null && resultValues.length() > 0 ? resultValues.getString(i) : "");
			tableItemModel.setUnit(resultUnits != null && resultUnits.length() > 0 ? resultUnits.getString(i) : "");

			tableItemModels.add(tableItemModel);
		}
		tableFacetModel.setTableItems(tableItemModels);

	}

	/**
	 * Rows are built the same way as in handleOldTableFacet, but a failing row is reported to
	 * Crashlytics and skipped while the other rows are kept.
	 */
	private void handleOldFoodTableFacet(JSONObject jObj, TableFacetModel tableFacetModel) throws JSONException {

		JSONArray resultLabels = jObj.optJSONArray("result_labels");
		JSONArray resultUnits = jObj.optJSONArray("result_units");
		JSONArray dailyIntakeUnits = jObj.optJSONArray("daily_intake_units");
		JSONArray dailyIntakeValues = jObj.optJSONArray("daily_intake_values");
		JSONArray resultValues = jObj.optJSONArray("result_values");

		List<TableItemModel> tableItemModels = new ArrayList<>();

		for (int i = 0; i < resultLabels.length(); i++) {
			try {
				TableItemModel tableItemModel = new TableItemModel();
				tableItemModel.setName(resultLabels.getString(i));
				tableItemModel.setValue(resultValues != null && resultValues.length() > 0 ? resultValues.getString(i) : "");
				tableItemModel.setUnit(resultUnits != null && resultUnits.length() > 0 ? resultUnits.getString(i) : "");

				tableItemModels.add(tableItemModel);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		tableFacetModel.setTableItems(tableItemModels);

	}

	/**
	 * Each entry of "results" must be an object with label, value, name and units. value is read
	 * as a double and turned to text, so 5 becomes "5.0". An empty label is replaced by the name,
	 * and a failing row is reported and skipped. When results is not an array, no table items are
	 * set.
	 */
	private void handleNewFoodTableFacet(JSONObject jObj, TableFacetModel tableFacetModel) throws JSONException {
		JSONArray jArrResults = jObj.optJSONArray("results");
		if (jArrResults != null) {
			List<TableItemModel> tableItemModels = new ArrayList<>();
			for (int k = 0; k < jArrResults.length(); k++) {
				try {
					JSONObject tempJObj = jArrResults.getJSONObject(k);
					TableItemModel tableItemModel = new TableItemModel();
					tableItemModel.setLabel(tempJObj.getString("label"));
					tableItemModel.setValue(String.valueOf(tempJObj.getDouble("value")));
					tableItemModel.setName(tempJObj.getString("name"));
					if (StringUtils.isEmpty(tableItemModel.getLabel()))
						tableItemModel.setLabel(tableItemModel.getName());
					tableItemModel.setUnit(tempJObj.getString("units"));

					tableItemModels.add(tableItemModel);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
			tableFacetModel.setTableItems(tableItemModels);

		}
	}

	/**
	 * Same steps as handleNewFoodTableFacet: rows from "results" objects, value rendered as double
	 * text, empty label replaced by the name, and failing rows reported and skipped.
	 */
	private void handleNewTableFacet(JSONObject jObj, TableFacetModel tableFacetModel) throws JSONException {
		JSONArray jArrResults = jObj.optJSONArray("results");
		if (jArrResults != null) {
			List<TableItemModel> tableItemModels = new ArrayList<>();
			for (int k = 0; k < jArrResults.length(); k++) {
				try {
					JSONObject tempJObj = jArrResults.getJSONObject(k);
					TableItemModel tableItemModel = new TableItemModel();
					tableItemModel.setLabel(tempJObj.getString("label"));
					tableItemModel.setValue(String.valueOf(tempJObj.getDouble("value")));
					tableItemModel.setName(tempJObj.getString("name"));
					if (StringUtils.isEmpty(tableItemModel.getLabel()))
						tableItemModel.setLabel(tableItemModel.getName());
					tableItemModel.setUnit(tempJObj.getString("units"));

					tableItemModels.add(tableItemModel);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
			tableFacetModel.setTableItems(tableItemModels);

		}
	}

	/**
	 * optJSONArray returns null both when the key is missing and when its value is not an array,
	 * so either case counts as "not this format".
	 */
	private boolean isOldFoodTableFacet(JSONObject jObj) {
		return jObj.optJSONArray("result_labels") != null;
	}

	private boolean isNewFoodTableFacet(JSONObject jObj) {
		return jObj.optJSONArray("results") != null;
	}

	/**
	 * Adds up to two attributes, main then secondary, each only when its result object is
	 * non-null. Names and descriptions come from the top level, while value, units and label come
	 * from the nested result, where they are required.
	 */
	private void parseNewEstimationFacet(JSONObject jObj, MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel) throws JSONException {
		if (!jObj.isNull("main_result")) {
			EstimationAttributeModel estimationAttributeModel = new EstimationAttributeModel();

			estimationAttributeModel.setDescription(jObj.optString("main_attribute_description"));

			JSONObject mainResualt = jObj.getJSONObject("main_result");
			estimationAttributeModel.setName(jObj.getString("main_attribute_name"));
			estimationAttributeModel.setValue(mainResualt.getString("value"));
			estimationAttributeModel.setUnits(mainResualt.getString("units"));
			estimationAttributeModel.setLabel(mainResualt.getString("label"));

			mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(estimationAttributeModel);
		}

		if (!jObj.isNull("secondary_result")) {

			EstimationAttributeModel estimationAttributeModel = new EstimationAttributeModel();

			estimationAttributeModel.setDescription(jObj.optString("secondary_attribute_description"));

			JSONObject secondaryResualt = jObj.getJSONObject("secondary_result");
			estimationAttributeModel.setName(jObj.getString("secondary_attribute_name"));
			estimationAttributeModel.setValue(secondaryResualt.getString("value"));
			estimationAttributeModel.setUnits(secondaryResualt.getString("units"));
			estimationAttributeModel.setLabel(secondaryResualt.getString("label"));

			mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(estimationAttributeModel);
		}
	}

	/**
	 * The main attribute is always added, and its name and main_attribute_result are required. The
	 * nested result's description is set after the top-level one and replaces it. A secondary
	 * attribute is added only when both its name and its result are non-null.
	 */
	private void parseOldEstimationFacet(JSONObject jObj, MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel) throws JSONException {
		EstimationAttributeModel estimationAttributeModel = new EstimationAttributeModel();

		estimationAttributeModel.setName(jObj.getString("main_attribute_name"));
		estimationAttributeModel.setDescription(jObj.optString("main_attribute_description"));

		JSONObject mainAttributeResult = jObj.getJSONObject("main_attribute_result");
		estimationAttributeModel.setDescription(mainAttributeResult.getString("description"));
		estimationAttributeModel.setUnits(mainAttributeResult.getString("units"));
		estimationAttributeModel.setValue(mainAttributeResult.getString("value"));

		mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(estimationAttributeModel);

		if (!jObj.isNull("secondary_attribute_name")) {
			if (!jObj.isNull("secondary_attribute_result")) {

				EstimationAttributeModel secondaryEstimationAttributeModel = new EstimationAttributeModel();

				secondaryEstimationAttributeModel.setName(jObj.getString("secondary_attribute_name"));
				secondaryEstimationAttributeModel.setDescription(jObj.optString("secondary_attribute_description"));

				JSONObject secondaryAttributeResult = jObj.getJSONObject("secondary_attribute_result");
				secondaryEstimationAttributeModel.setDescription(secondaryAttributeResult.getString("description"));
				secondaryEstimationAttributeModel.setUnits(secondaryAttributeResult.getString("units"));
				secondaryEstimationAttributeModel.setValue(secondaryAttributeResult.getString("value"));

				mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(secondaryEstimationAttributeModel);
			}
		}
	}

	/**
	 * Adds attributes with only a name and description and no value, units or label. The secondary
	 * attribute is added when its name is non-null.
	 */
	private void parseNewFacvetResultSeperationEstimationFacet(JSONObject jObj, MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel) throws JSONException {
		EstimationAttributeModel estimationAttributeModel = new EstimationAttributeModel();

		estimationAttributeModel.setName(jObj.getString("main_attribute_name"));
		estimationAttributeModel.setDescription(jObj.optString("main_attribute_description"));

		mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(estimationAttributeModel);

		if (!jObj.isNull("secondary_attribute_name")) {
			EstimationAttributeModel secondaryEstimationAttributeModel = new EstimationAttributeModel();
			secondaryEstimationAttributeModel.setName(jObj.getString("secondary_attribute_name"));
			secondaryEstimationAttributeModel.setDescription(jObj.optString("secondary_attribute_description"));

			mainEstimationAttributesFacetModel.getEstimationAttributeModels().add(secondaryEstimationAttributeModel);
		}
	}

	/**
	 * True only when both the name and the result object are present and not JSON null.
	 */
	private boolean isOldMainEstimationFormat(JSONObject jObj) {
		return !jObj.isNull("main_attribute_name") && !jObj.isNull("main_attribute_result");
	}

	private boolean isNewMainEstimationFormat(JSONObject jObj) {
		return !jObj.isNull("main_result");
	}

	private boolean isNewFacetResultSeperationForamt(JSONObject jObj) {
		return !jObj.isNull("main_attribute_name");
	}

    /**
     * errors is required. Only the first error becomes an ErrorFacetModel, and any others are
     * ignored. For errors [{"error_type":"novelty"}, ...], the facet list gets the error facet and
     * then a QuestionFacetModel built from record_id, which must be present in that case.
     */
    private void handleErrorFacet(JSONObject jObj, FacetsModel facetsModel) throws JSONException {
        JSONArray errorsJArr = jObj.getJSONArray("errors");

        if (errorsJArr.length() > 0) {
            JSONObject error = errorsJArr.getJSONObject(0);
            ErrorFacetModel errorFacetModel = new ErrorFacetModel();
            errorFacetModel.setErrorType(error.getString("error_type"));
            facetsModel.add(errorFacetModel);

            if (errorFacetModel.getErrorType().equals("novelty")) {
                facetsModel.add(new QuestionFacetModel(jObj.getString("record_id")));
            }
        }
    }
	
	/**
	 * Calls that pass an AnalyzeResponseModel reach this overload. errors is optional here, and
	 * every entry's error_type is appended to the response's error list.
	 */
	private void handleErrorFacet(JSONObject jObj, AnalyzeResponseModel analyzeResponse) throws JSONException {
		if (!jObj.isNull("errors")) {		
			JSONArray errorsJArr = jObj.getJSONArray("errors");
			
			if (errorsJArr.length() > 0) {
				for (int i = 0; i < errorsJArr.length(); i++) {
					JSONObject error = errorsJArr.getJSONObject(i);
					analyzeResponse.getErrors().add(error.getString("error_type"));
				}
			}
		} 
	}

	/**
	 * Reads the type from "_type", not "type" as the Widget handler does. There is no default
	 * branch, so an unrecognised type leaves the model's type unset, and unlike the Widget handler
	 * nothing is filtered out. A JSONException stops the loop, and the entries parsed so far are
	 * returned.
	 */
	public List<UserTaggingModel> getScanAttributes(JSONArray jArr) {
		List<UserTaggingModel> tempList = new ArrayList<>();
		try {
			for (int i = 0; i < jArr.length(); i++) {
				UserTaggingModel model = new UserTaggingModel();
				JSONObject json = jArr.getJSONObject(i);
				model.setValue(json.getString("value"));
				model.setScanAttributeId(json.getString("id"));
				String temp = json.getString("_type");
				switch (temp) {
					case "Location":
						model.setType(2);
						break;
					case "Boolean":
						model.setType(1);
						break;
					case "String":
						model.setType(0);
						break;
				}
				tempList.add(model);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
}
