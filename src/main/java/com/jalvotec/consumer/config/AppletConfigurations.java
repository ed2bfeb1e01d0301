/*
 * Reads per-feed settings out of a FeedModel and turns them into values the screens use. Scan
 * counts and the combining algorithm come from the aggregate config map, and parameter display
 * settings and colored or named value ranges come from JSON strings under the applet config's
 * "parameters" entry. A safety-message flag comes from the config's "general" entry. It also sets
 * up shared UI pieces: navigation drawer entries, title bar tint and back button, and the language
 * row of a profile screen. The scan getters read their keys only after isUseConsecutiveScans says
 * yes, while the nested BodyFat class keeps two lazily built tables of body fat ranges by age
 * group and sex.
 */
package com.jalvotec.consumer.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatMyProfileActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.demo.DolphinAlgoScanManipulations;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.settings.NavigationDrawerFactory;
import com.jalvotec.consumer.widgets.TitleBarView;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no instance state. The range builders lock on this
 * class object while BodyFat's getter locks on the nested class, so the two kinds of call do not
 * block each other.
 */
public class AppletConfigurations {
	/**
	 * Builds the drawer entries in display order. Outside single app mode both blocks are skipped
	 * and an empty list is returned, not null. In single app mode the list holds the scans,
	 * settings, sounds and profile entries, then a feedback entry, with divider items between
	 * them.
	 */
	public static List<NavigationDrawerItem> getNavigationItems(BaseScioAwareActivity activity) {
		List<NavigationDrawerItem> res = new ArrayList<NavigationDrawerItem>();
		if(AppletsConstants.isSingleAppMode()){
			res.add(NavigationDrawerFactory.getMyScansNavigationDrawerItem(activity, null));
			res.add(NavigationDrawerFactory.getItemDividerItem());
			res.add(NavigationDrawerFactory.getSectionDividerItem());
			res.add(NavigationDrawerFactory.getScioSettingsItem(activity));
			res.add(NavigationDrawerFactory.getItemDividerItem());
			res.add(NavigationDrawerFactory.getSoundsNavigationItem(activity));
			res.add(NavigationDrawerFactory.getItemDividerItem());
			res.add(NavigationDrawerFactory.getMyProfileItem(activity));
		}
		
		// Feedback follows a section divider so it sits in its own group below the profile entry,
		// and the trailing item divider closes the list.
		if (AppletsConstants.isSingleAppMode()) {
			res.add(NavigationDrawerFactory.getSectionDividerItem());
			res.add(NavigationDrawerFactory.getFeedbackNavigationDrawerItem(activity));
			res.add(NavigationDrawerFactory.getItemDividerItem());
		}
		return res;
	}

	/**
	 * Returns the minimum number of valid scans for one sample, read from
	 * "min_valid_scans_per_sample" in the aggregate config. When consecutive scanning is off the
	 * key is never read and the result is 1.
	 */
	public static int getMinValidScans(FeedModel feed) {
		if (isUseConsecutiveScans(feed)) {
			Map<String, String> statisticsMethodsConfig = feed.getAggregateConfig();
			try {
				// Integer.valueOf throws NumberFormatException for a null (missing key) or
				// non-numeric string. So "3" yields 3, while a missing value or "three" lands in
				// the catch; the Integer is unboxed to the int return.
				return Integer.valueOf(statisticsMethodsConfig.get("min_valid_scans_per_sample"));
			} catch (Exception e) {
				// The failure is reported to Crashlytics instead of being rethrown, so callers
				// still get a count they can use.
				Crashlytics.logException(e);
				// If no min valid scans config, return 1
				return 1;
			}
		}
		// If no min valid scans config, return 1
		return 1;
	}
	
	/**
	 * Follows the same pattern as getMinValidScans but reads "max_scans_per_sample". A missing or
	 * non-numeric value is logged and treated as 1, and the result is also 1 whenever consecutive
	 * scanning is disabled.
	 */
	public static int getMaxScans(FeedModel feed) {
		if (isUseConsecutiveScans(feed)) {
			Map<String, String> statisticsMethodsConfig = feed.getAggregateConfig();
			try {
				return Integer.valueOf(statisticsMethodsConfig.get("max_scans_per_sample"));
			} catch (Exception e) {
				Crashlytics.logException(e);
				// If no max scans, return 1
				return 1;
			}
		}
		// If no max scans, return 1
		return 1;
	}

	/**
	 * Names the algorithm used to combine consecutive scans, or returns null when consecutive
	 * scanning is off. Callers must therefore handle null apart from a real algorithm name.
	 */
	public static String getAlgo(FeedModel feed) {
		if (isUseConsecutiveScans(feed)) {
			String resultAlgorithm = feed.getAggregateConfig().get("result_algorithm");
			// MEDIAN is preset so it remains the result if the lookup below fails.
			DolphinAlgoScanManipulations.Algorithm algo = DolphinAlgoScanManipulations.Algorithm.MEDIAN;
			try {
				// The config text is upper-cased before valueOf, so "median" matches MEDIAN. A
				// missing key makes toUpperCase throw NullPointerException, and text with no
				// matching constant makes valueOf throw IllegalArgumentException; both are caught
				// and MEDIAN is kept.
				algo = DolphinAlgoScanManipulations.Algorithm.valueOf(resultAlgorithm.toUpperCase());
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			// Returns the constant's name, so the result is an exact enum name such as "MEDIAN"
			// rather than the raw config text.
			return algo.name();
		}
		
		return null;
	}
	
	/**
	 * Acts as the gate for the three scan getters above. It is true only when the feed and its
	 * aggregate config exist and "use_consecutive_scans" holds the string "true".
	 */
	public static boolean isUseConsecutiveScans(FeedModel feed) {
		boolean isFirstConsecutive = false;
		if (feed != null && feed.getAggregateConfig() != null) {
			Map<String, String> statisticsMethodsConfig = feed.getAggregateConfig();
			// The comparison is case sensitive, so "TRUE" or "True" count as false, as does a
			// missing key.
			if (statisticsMethodsConfig != null && statisticsMethodsConfig.get("use_consecutive_scans") != null &&
					statisticsMethodsConfig.get("use_consecutive_scans").equals("true")) {
				isFirstConsecutive = true;
			}
		}
		return isFirstConsecutive;
	}
	
	/**
	 * Tints the hamburger, contextual settings and back arrow icons with the same primary color.
	 * Resources.getColor(int) is deprecated on newer Android levels, hence the suppression, and a
	 * null title bar is ignored so screens without one can still call this.
	 */
	@SuppressWarnings("deprecation")
	public static void configureTitleBarColors(Context context, TitleBarView titleBar) {
		if (titleBar != null) {
			titleBar.setHamburgerColor(context.getResources().getColor(R.color.primary_color));
			titleBar.setContexctualSettingsColor(context.getResources().getColor(R.color.primary_color));
			titleBar.setBackArrowColor(context.getResources().getColor(R.color.primary_color));
		}	
	}

	/**
	 * Only ever turns the back button off. Outside single app mode the title bar keeps whatever
	 * back state it already had, and a null title bar is ignored.
	 */
	public static void configureTitleBar(Context context, TitleBarView titleBar) {
		if (titleBar == null) {
			return;
		}
		
		if (AppletsConstants.isSingleAppMode()) {
			titleBar.setBackEnabled(false);
		}
	}

	/**
	 * Contextual settings are set up only in single app mode.
	 */
	public static boolean isSetupContextualSettings() {
		if (AppletsConstants.isSingleAppMode()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Fills the language row of a profile screen. With no list of supported languages, or only
	 * one, the row's wrapper is hidden and nothing else is set, since there is nothing to choose
	 * between. Otherwise it shows the saved language, falling back to the first supported one. The
	 * lint suppression covers the TextView cast of the findViewById result.
	 */
	@SuppressLint("WrongViewCast")
	public static void setupProfileScreen(final BaseActivity activity) {
		if (Global.SUPPORTED_LANGUAGES == null || Global.SUPPORTED_LANGUAGES.size() < 2) {
			activity.findViewById(R.id.languageWrapper).setVisibility(View.GONE);
			return;
		}
		
		TextView languageEt = (TextView) activity.findViewById(R.id.languageText);
		
		// The saved choice is read under "selected.language", with the first supported language as
		// the default when nothing is stored.
		String selectedLanguage = activity.getPrefs().get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
		// A saved value that is not in the supported list is replaced by the first entry, so the
		// row never shows an unsupported language.
		if (!Global.SUPPORTED_LANGUAGES.contains(selectedLanguage)) {
			selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
		}
		// The shown text is whatever StringUtils.getString returns for the language value, not the
		// raw stored value.
		languageEt.setText(StringUtils.getString(activity, selectedLanguage));

	}

	/**
	 * True only when the applet config's "general" entry holds "show_safety_message" equal to the
	 * exact string "true". That entry is cast to a string-to-string map without a runtime check.
	 */
	public static boolean isShowSafetyMessage(FeedModel feed) {
		if (feed.getAppletConfig()!=null && feed.getAppletConfig().get("general") != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> generalConfig = (Map<String, String>)feed.getAppletConfig().get("general");
			if (generalConfig.get("show_safety_message") != null && generalConfig.get("show_safety_message").equals("true")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Answers whether the feed's parameters define "value_ranges". It checks only the first value
	 * the parameters map yields, so which parameter that is depends on the map's iteration order.
	 */
	public static boolean hasRanges(FeedModel feed) {
		if (feed == null) {
			return false;
		}
		final Object paramsMapObj = feed.getAppletConfig().get("parameters");
		if (paramsMapObj == null) {
			return false;
		}

		@SuppressWarnings("unchecked")
		Map<String, String> paramsMap = (Map<String, String>)paramsMapObj;

		// Values are JSON strings, one per parameter. An empty map gives no first value, and the
		// method returns false.
		Object[] values = paramsMap.values().toArray();
		final String firstParamConfig = values.length > 0 ? (String)values[0] : null;
		if (firstParamConfig == null) {
			return false;
		}

		// true when the first parameter defines value ranges
		try {
			JSONObject range = new JSONObject(firstParamConfig);
			// isNull is true both when the key is absent and when it holds JSON null, so either
			// case falls through to false.
			if (!range.isNull("value_ranges")) {
				return true;
			}
		} catch (JSONException e) {
			return false;
		}

		return false;
	}

	/**
	 * Builds the display settings for one named parameter from its JSON string under "parameters".
	 * It returns null for a null feed, no parameters entry, an unknown name or unparsable JSON.
	 */
	public static ParameterConfigModel getParameterConfiguration(Context context, FeedModel feed, String paramName) {
		if (feed == null) {
			return null;
		}
		final Object paramsMapObj = feed.getAppletConfig().get("parameters");
		if (paramsMapObj == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Map<String, String> paramsMap = (Map<String, String>)paramsMapObj;

		boolean found = false;
		String rangesJson = null;
		Set<String> bodyFatRanges = paramsMap.keySet();
		// Walks the key set for an exact, case-sensitive match with paramName. The found flag
		// separates a missing key from a key that is present.
		for (String key : bodyFatRanges) {
			if (key.equals(paramName)) {
				found = true;
				rangesJson = paramsMap.get(key);
				break;
			}
		}

		if (!found) {
			return null;
		}

		try {
			JSONObject range = new JSONObject(rangesJson);

			ParameterConfigModel config = new ParameterConfigModel();
			// Missing fields take org.json defaults: is_hidden becomes false, text fields become
			// empty strings, optDouble fields become NaN and displayed_precision becomes 0.
			// Callers need isNaN, not a zero check, to spot an absent number.
			config.setHide(range.optBoolean("is_hidden", false));
			config.setDisplayName(range.optString("display_name"));
			config.setUnits(range.optString("units_display"));
			config.setMinValue(range.optDouble("min_value"));
			config.setMinValueText(range.optString("min_value_text"));
			config.setMaxValue(range.optDouble("max_value"));
			config.setMaxValueText(range.optString("max_value_text"));
			config.setRoundingStep(range.optDouble("rounding_step"));
			config.setPrecision(range.optInt("displayed_precision"));
			config.setDailyIntake(range.optDouble("daily_intake"));

			return config;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Turns the first parameter's "value_ranges" boundary list into consecutive colored ranges,
	 * where each pair of neighbouring boundaries forms one range, so n boundaries give n-1 ranges.
	 * It returns null when there is no feed, no parameters, no first value, no value_ranges or a
	 * JSON error. An array of zero or one boundary gives an empty list.
	 */
	public static List<Range> getFourValueRanges(Context context, FeedModel feed) {
		// The whole body runs under the outer class lock, so concurrent calls to this and
		// getRanges run one at a time.
		synchronized (AppletConfigurations.class) {
			if (feed == null) {
				return null;
			}

			List<Range> ranges = new ArrayList<Range>();

			final Object paramsMapObj = feed.getAppletConfig().get("parameters");
			if (paramsMapObj == null) {
				return null;
			}

			@SuppressWarnings("unchecked")
			Map<String, String> paramsMap = (Map<String, String>)paramsMapObj;

			// As in hasRanges, only the first value in the map's iteration order is consulted.
			Object[] values = paramsMap.values().toArray();
			final String firstParamConfig = values.length > 0 ? (String)values[0] : null;
			if (firstParamConfig == null) {
				return null;
			}

			// if a range for the value is available return that range
			try {
				JSONObject range = new JSONObject(firstParamConfig);
				if (range.isNull("value_ranges")) {
					return null;
				}

				JSONArray rangesBoundaries = range.getJSONArray("value_ranges");
				// The bound stops one short of the end because each step also reads index i+1. For
				// [0, 10, 20, 30, 40] this yields 0-10, 10-20, 20-30 and 30-40.
				for (int i = 0; i < rangesBoundaries.length() - 1; i++) {
					// getDouble throws JSONException for a non-numeric entry, which makes the
					// whole call return null rather than a partial list.
					float from = (float)rangesBoundaries.getDouble(i);
					float till = (float)rangesBoundaries.getDouble(i + 1);
					int color = 0;
					// Colors follow the range's position: the first four ranges get
					// tomato_log_range_1 to _4, and any fifth or later range reuses _4.
					switch (i) {
					case 0:
						color = context.getResources().getColor(R.color.tomato_log_range_1);
						break;
					case 1:
						color = context.getResources().getColor(R.color.tomato_log_range_2);
						break;
					case 2:
						color = context.getResources().getColor(R.color.tomato_log_range_3);
						break;
					case 3:
						color = context.getResources().getColor(R.color.tomato_log_range_4);
						break;
					default:
						color = context.getResources().getColor(R.color.tomato_log_range_4);
					}
					Range colorRange = new Range(from, till, color);
					ranges.add(colorRange);
				}

				return ranges;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * Builds named ranges for one parameter from its "named_value_ranges" array of objects, each
	 * with a "from" bound and an optional "name". Each range runs from one entry's "from" to the
	 * next entry's "from" and takes the first entry's name, so the last entry only supplies an
	 * upper bound. It returns null on the same missing-data and JSON-error cases as
	 * getFourValueRanges.
	 */
	public static List<Range> getRanges(Context context, FeedModel feed, String paramName) {
		synchronized (AppletConfigurations.class) {
			if (feed == null) {
				return null;
			}

			List<Range> ranges = new ArrayList<Range>();

			final Object paramsMapObj = feed.getAppletConfig().get("parameters");
			if (paramsMapObj == null) {
				return null;
			}

			@SuppressWarnings("unchecked")
			Map<String, String> paramsMap = (Map<String, String>)paramsMapObj;

			boolean found = false;
			String rangesJson = null;
			Set<String> bodyFatRanges = paramsMap.keySet();
			for (String key : bodyFatRanges) {
				if (key.equals(paramName)) {
					found = true;
					rangesJson = paramsMap.get(key);
					break;
				}
			}
			
			if (!found) {
				return null;
			}
			
			try {
				JSONObject range = new JSONObject(rangesJson);
				if (range.isNull("named_value_ranges")) {
					return null;
				}

				JSONArray rangesBoundaries = range.getJSONArray("named_value_ranges");
				// Example: [{"from":0,"name":"low"},{"from":5,"name":"mid"},{"from":9}] gives
				// (0,5,"low") and (5,9,"mid"). A single entry gives an empty list.
				for (int i = 0; i < rangesBoundaries.length() - 1; i++) {
					JSONObject fromJson = rangesBoundaries.getJSONObject(i);
					JSONObject tillJson = rangesBoundaries.getJSONObject(i + 1);
					float from = (float)fromJson.getDouble("from");
					float till = (float)tillJson.getDouble("from");

					// These ranges get Integer.MIN_VALUE in the color slot instead of a resource
					// color. A missing "name" becomes null rather than an empty string because of
					// the explicit fallback.
					Range colorRange = new Range(from, till, Integer.MIN_VALUE, fromJson.optString("name", null));
					ranges.add(colorRange);
				}

				return ranges;
			} catch (JSONException e) {
				return null;
			}
		}
	}
	
	/**
	 * Holds fixed body fat percentage bands for nine age groups per sex. Each list has four
	 * adjacent ranges tinted body_fat_range_1 to _4.
	 */
	public static class BodyFat {
		/**
		 * Both tables stay null until the first getBodyFatRanges call. After that they map
		 * age-group keys 1 to 9 to range lists; they are created together and never cleared.
		 */
		private static Map<Integer, List<Range>> BODY_FAT_RANGES_FEMALE;
		private static Map<Integer, List<Range>> BODY_FAT_RANGES_MALE;
		
		/**
		 * Returns the four bands for the given age and sex. Because the method is synchronized on
		 * the class, only one thread builds the tables, and later calls take the early return.
		 * Colors are resolved with the context of the first call, and the returned list is the
		 * stored instance, so changes a caller makes to it are seen by every later caller.
		 */
		public static synchronized List<Range> getBodyFatRanges(Context context, int age, boolean isMale) {
			int ageKey = 0;
			
			// This is the fast path once the tables exist. They are only ever created as a pair,
			// so checking the one for the requested sex is enough.
			if (BODY_FAT_RANGES_FEMALE != null && !isMale) {
				ageKey = getBodyFatKey(age);
				return BODY_FAT_RANGES_FEMALE.get(ageKey);
			} else if (BODY_FAT_RANGES_MALE != null && isMale){
				ageKey = getBodyFatKey(age);
				return BODY_FAT_RANGES_MALE.get(ageKey);
			}
			
			// The maps are created before the setup calls because each setupAgeGroup method puts
			// its lists straight into them.
			BODY_FAT_RANGES_FEMALE = new HashMap<Integer, List<Range>>();
			BODY_FAT_RANGES_MALE = new HashMap<Integer, List<Range>>();
			
			setupAgeGroup1(context);
			setupAgeGroup2(context);
			setupAgeGroup3(context);
			setupAgeGroup4(context);
			setupAgeGroup5(context);
			setupAgeGroup6(context);
			setupAgeGroup7(context);
			setupAgeGroup8(context);
			setupAgeGroup9(context);
			
			// Example: a 33-year-old male maps to key 4 and receives 5-13, 13-17, 17-25 and 25-28.
			if (isMale) {
				ageKey = getBodyFatKey(age);
				return BODY_FAT_RANGES_MALE.get(ageKey);
			} else {
				ageKey = getBodyFatKey(age);
				return BODY_FAT_RANGES_FEMALE.get(ageKey);
			}
		}
		
		/**
		 * Age group 1 covers ages up to 20. Female bands run from 11 to 35 and male bands from 2
		 * to 25, and within each list every range's upper bound equals the next range's lower
		 * bound.
		 */
		private static void setupAgeGroup1(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(11.0f, 18.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(18.0f, 23.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(23.0f, 30.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(30.0f, 35.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(1, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(2.0f, 8.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(8.0f, 14.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(14.0f, 21.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(21.0f, 25.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(1, maleRanges);
		}
		
		/**
		 * Group 2 covers ages 21 to 25, with female bands from 12 to 35 and male bands from 3 to
		 * 26.
		 */
		private static void setupAgeGroup2(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(12.0f, 19.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(19.0f, 24.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(24.0f, 30.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(30.0f, 35.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(2, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(3.0f, 10.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(10.0f, 15.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(15.0f, 22.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(22.0f, 26.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(2, maleRanges);
		}
		
		/**
		 * Group 3 covers ages 26 to 30, with female bands from 13 to 36 and male bands from 4 to
		 * 27.
		 */
		private static void setupAgeGroup3(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(13.0f, 20.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(20.0f, 25.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(25.0f, 31.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(31.0f, 36.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(3, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(4.0f, 11.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(11.0f, 16.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(16.0f, 21.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(21.0f, 27.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(3, maleRanges);
		}
		
		/**
		 * Group 4 covers ages 31 to 35, with female bands from 13 to 36 and male bands from 5 to
		 * 28.
		 */
		private static void setupAgeGroup4(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(13.0f, 21.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(21.0f, 26.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(26.0f, 33.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(33.0f, 36.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(4, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(5.0f, 13.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(13.0f, 17.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(17.0f, 25.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(25.0f, 28.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(4, maleRanges);
		}
		
		/**
		 * Group 5 covers ages 36 to 40, with female bands from 14 to 37 and male bands from 6 to
		 * 29.
		 */
		private static void setupAgeGroup5(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(14.0f, 22.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(22.0f, 27.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(27.0f, 34.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(34.0f, 37.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(5, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(6.0f, 15.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(15.0f, 20.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(20.0f, 26.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(26.0f, 29.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(5, maleRanges);
		}
		
		/**
		 * Group 6 covers ages 41 to 45, with female bands from 14 to 38 and male bands from 7 to
		 * 30.
		 */
		private static void setupAgeGroup6(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(14.0f, 23.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(23.0f, 28.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(28.0f, 35.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(35.0f, 38.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(6, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(7.0f, 16.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(16.0f, 22.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(22.0f, 27.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(27.0f, 30.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(6, maleRanges);
		}
		
		/**
		 * Group 7 covers ages 46 to 50, with female bands from 15 to 38 and male bands from 8 to
		 * 31.
		 */
		private static void setupAgeGroup7(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(15.0f, 24.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(24.0f, 30.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(30.0f, 36.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(36.0f, 38.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(7, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(8.0f, 17.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(17.0f, 23.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(23.0f, 29.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(29.0f, 31.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(7, maleRanges);
		}
		
		/**
		 * Group 8 covers ages 51 to 55, with female bands from 16 to 39 and male bands from 9 to
		 * 33.
		 */
		private static void setupAgeGroup8(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(16.0f, 26.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(26.0f, 31.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(31.0f, 36.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(36.0f, 39.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(8, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(9.0f, 19.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(19.0f, 25.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(25.0f, 30.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(30.0f, 33.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(8, maleRanges);
		}
		
		/**
		 * Group 9 covers ages 56 and over, with female bands from 16 to 40 and male bands from 10
		 * to 34.
		 */
		private static void setupAgeGroup9(Context context) {
			List<Range> femaleRanges = new ArrayList<Range>();
			Range range1 = new Range(16.0f, 27.0f, context.getResources().getColor(R.color.body_fat_range_1));
			Range range2 = new Range(27.0f, 32.0f, context.getResources().getColor(R.color.body_fat_range_2));
			Range range3 = new Range(32.0f, 37.0f, context.getResources().getColor(R.color.body_fat_range_3));
			Range range4 = new Range(37.0f, 40.0f, context.getResources().getColor(R.color.body_fat_range_4));
			femaleRanges.add(range1);
			femaleRanges.add(range2);
			femaleRanges.add(range3);
			femaleRanges.add(range4);

			BODY_FAT_RANGES_FEMALE.put(9, femaleRanges);

			List<Range> maleRanges = new ArrayList<Range>();
			range1 = new Range(10.0f, 21.0f, context.getResources().getColor(R.color.body_fat_range_1));
			range2 = new Range(21.0f, 26.0f, context.getResources().getColor(R.color.body_fat_range_2));
			range3 = new Range(26.0f, 31.0f, context.getResources().getColor(R.color.body_fat_range_3));
			range4 = new Range(31.0f, 34.0f, context.getResources().getColor(R.color.body_fat_range_4));
			maleRanges.add(range1);
			maleRanges.add(range2);
			maleRanges.add(range3);
			maleRanges.add(range4);

			BODY_FAT_RANGES_MALE.put(9, maleRanges);
		}
		
		/**
		 * Maps an age to group keys 1 to 9 in five-year steps. Anything up to 20, including zero
		 * or negative ages, is group 1, and 56 or more is group 9. For example, 40 gives 5 and 41
		 * gives 6.
		 */
		private static int getBodyFatKey(int age) {
			if (age <= 20) {
				return 1;
			} else if (age >= 21 && age <= 25) {
				return 2;
			} else if (age >= 26 && age <= 30) {
				return 3;
			} else if (age >= 31 && age <= 35) {
				return 4;
			} else if (age >= 36 && age <= 40) {
				return 5;
			} else if (age >= 41 && age <= 45) {
				return 6;
			} else if (age >= 46 && age <= 50) {
				return 7;
			} else if (age >= 51 && age <= 55) {
				return 8;
			} else if (age >= 56) {
				return 9;
			}
			
			return 1;
		}
	}

	public static void setupBodyFatProfileScreen(BodyFatMyProfileActivity bodyFatMyProfileActivity) { }
}
