// Part of the stand-in for the app's cloud server (see CloudStandInServer): the applet feeds it
// serves and the plain computation that takes the place of the cloud's trained models.
package com.jalvotec.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds and analysis.
 *
 * A reading is the one the simulated device writes: "sample", "sample_dark", "sample_white" and
 * "sample_white_dark" each hold N comma-separated raw counts (N = 331 on the simulated device;
 * gradients are not used). The spectrum is r[i] = (sample - dark) / (white - white dark); points
 * whose white signal is below 1 count are left out. The checks, in order:
 * - INVALID: a field is missing, not numbers, or the lengths differ;
 * - "low_signal": the white reference's mean signal is under 100 counts, or mean(r) < 0.01;
 * - "high_ambient": the sample's dark counts exceed the white reference's dark counts by more than
 *   a quarter of the white signal (light reaching the sensor with the lamp off);
 * - "outlier": mean(r) is above 1.5 (far brighter than the white target).
 *
 * Results from a spectrum, per feed parameter: value = min + (max - min) * clamp(mean of r over
 * the parameter's band, 0, 1), rounded to rounding_step. The body-fat parameter is instead
 * 1.2 * BMI - 5.4 + 20 * (0.5 - mean(r)), clamped into its range. A classifier with n labels picks
 * label floor(clamp(mean(r), 0, 0.999) * n). Confidence is 1 - 10 * the mean step between
 * neighbouring points, clamped to 0..1.
 */
final class StandInFeeds {

    static final String INVALID = "invalid";
    static final String LOW_SIGNAL = "low_signal";
    static final String HIGH_AMBIENT = "high_ambient";
    static final String OUTLIER = "outlier";

    static final String SPECTROMETER_ID = "spectrometer";

    private static final String CREATED_AT = "2019-01-01T00:00:00.000Z";
    private static final String ABOUT_TEMPLATE = "<html><body></body></html>\n";

    /** One estimated parameter of a feed. */
    static final class Param {
        final String name;
        final String displayName;
        final String units;
        final double min;
        final double max;
        final double step;
        final double from;
        final double to;
        double[] ranges;

        Param(String name, String displayName, String units, double min, double max, double step, double from, double to) {
            this.name = name;
            this.displayName = displayName;
            this.units = units;
            this.min = min;
            this.max = max;
            this.step = step;
            this.from = from;
            this.to = to;
        }
    }

    /** One applet. Package-private fields: the server reads them to analyse its scans. */
    static final class Feed {
        final String id;
        final String title;
        final String internalName;
        String subtitle = "";
        String color = "32b9cd";
        String status = "active";
        String badge = "none";
        boolean front = true;
        boolean bodyFat;
        int noveltyScans;
        final List<Param> params = new ArrayList<>();
        String classifier;
        String[] labels;
        final JSONArray facets = new JSONArray();
        final List<String> children = new ArrayList<>();
        final JSONArray scanAttributes = new JSONArray();
        final Map<String, String> aggregate = new LinkedHashMap<>();

        Feed(String id, String title, String internalName) {
            this.id = id;
            this.title = title;
            this.internalName = internalName;
        }

        /**
         * Parents only list their children; coming-soon feeds have no model yet. The spectrometer
         * feed takes scans but has no parameters: its answer is the spectrum alone.
         */
        boolean isScannable() {
            return children.isEmpty() && !"coming_soon".equals(status);
        }

        JSONObject toJson(String baseUrl) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("_type", "Widget");
            o.put("id", id);
            o.put("title", title);
            o.put("subtitle", subtitle);
            o.put("internal_name", internalName);
            o.put("created_at", CREATED_AT);
            o.put("updated_at", CREATED_AT);
            o.put("image_url", baseUrl + "files/feed-" + id + ".png");
            o.put("scan_image_url", baseUrl + "files/feed-" + id + ".png");
            o.put("feed_front", front);
            o.put("is_custom", false);
            o.put("status", status);
            o.put("badge", badge);
            o.put("theme", new JSONObject().put("_type", "WidgetTheme").put("color", color));
            o.put("portion_size", new JSONObject().put("_type", "WidgetPortionSize").put("default", 0)
                    .put("options", new JSONArray()
                            .put(new JSONObject().put("_type", "PortionSizeValue").put("name", "100 g").put("size", 100))
                            .put(new JSONObject().put("_type", "PortionSizeValue").put("name", "1 cup").put("size", 240))));
            o.put("scan_attributes", scanAttributes);
            o.put("result_facets", facets);
            o.put("child_widgets", new JSONArray(children));
            o.put("about", new JSONObject().put("template", ABOUT_TEMPLATE).put("fields", new JSONArray()
                    .put(new JSONArray().put("about").put("<p>" + title + ": " + subtitle + "</p>"))
                    .put(new JSONArray().put("scanning").put("<p>Hold the device flat against the sample and press the button.</p>"))));

            JSONObject parameters = new JSONObject();
            for (Param p : params) {
                JSONObject c = new JSONObject().put("display_name", p.displayName).put("units_display", p.units)
                        .put("min_value", p.min).put("max_value", p.max).put("rounding_step", p.step)
                        .put("displayed_precision", p.step < 1 ? 1 : 0).put("is_hidden", false);
                if (p.ranges != null) {
                    JSONArray ranges = new JSONArray();
                    for (double r : p.ranges) {
                        ranges.put(r);
                    }
                    c.put("value_ranges", ranges);
                }
                // read back as text by the app, so sent as JSON text
                parameters.put(p.name, c.toString());
            }
            JSONObject config = new JSONObject();
            config.put("parameters", parameters);
            config.put("facets", new JSONObject().put("estimation_facet_units_display", params.isEmpty() ? "" : params.get(0).units));
            config.put("general", new JSONObject().put("show_safety_message", "false"));
            o.put("widget_config", config);
            if (!aggregate.isEmpty()) {
                o.put("aggregate_config", new JSONObject(aggregate));
            }
            return o;
        }
    }

    /** The feeds every user gets, in home-screen order. */
    static Map<String, Feed> createFeeds() {
        try {
            Map<String, Feed> feeds = new LinkedHashMap<>();

            Feed f = add(feeds, new Feed(SPECTROMETER_ID, "Spectrometer", "spectrometer"));
            f.subtitle = "Raw reflectance spectrum";
            f.facets.put(spectrumFacet());

            f = add(feeds, new Feed("food-analyzer", "Food Analyzer", "food-analyzer"));
            f.subtitle = "Calories and nutrients";
            f.color = "f5a623";
            f.params.add(new Param("calories", "Calories", "kcal", 0, 900, 1, 0, 1));
            f.params.add(new Param("protein", "Protein", "g", 0, 40, 0.1, 0, 0.33));
            f.params.add(new Param("fat", "Fat", "g", 0, 100, 0.1, 0.5, 0.7));
            f.params.add(new Param("carbohydrates", "Carbohydrates", "g", 0, 100, 0.1, 0.7, 1));
            f.facets.put(estimationFacet("calories", "Energy per 100 g"))
                    .put(new JSONObject().put("_type", "FoodTableFacet").put("table_asterisks", "* per 100 g").put("results", new JSONArray()))
                    .put(new JSONObject().put("_type", "AddANoteFacet"))
                    .put(new JSONObject().put("_type", "TemperatureFacet"))
                    .put(spectrumFacet());

            f = add(feeds, new Feed("fruit-sweetness", "Fruit Sweetness", "fruit-sweetness"));
            f.subtitle = "Sugar content, three scans per fruit";
            f.color = "e74c3c";
            f.badge = "new";
            Param sweetness = new Param("sweetness", "Sweetness", "Brix", 0, 25, 0.5, 0, 1);
            sweetness.ranges = new double[] {0, 6, 12, 18, 25};
            f.params.add(sweetness);
            f.aggregate.put("use_consecutive_scans", "true");
            f.aggregate.put("min_valid_scans_per_sample", "2");
            f.aggregate.put("max_scans_per_sample", "3");
            f.aggregate.put("result_algorithm", "median");
            f.facets.put(estimationFacet("sweetness", "Sugar content"))
                    .put(spectrumFacet())
                    .put(new JSONObject().put("_type", "TemperatureDateFacet"))
                    .put(new JSONObject().put("_type", "AddANoteFacet"));

            f = add(feeds, new Feed("plant-moisture", "Plant Moisture", "plant-moisture"));
            f.subtitle = "Water content of leaves, tagged before scanning";
            f.color = "27ae60";
            f.badge = "beta";
            f.params.add(new Param("moisture", "Moisture", "%", 0, 100, 1, 0.6, 0.8));
            f.params.add(new Param("dry_matter", "Dry matter", "%", 0, 100, 1, 0, 0.4));
            f.scanAttributes.put(scanAttribute("variety", true, "Variety", "String"))
                    .put(scanAttribute("field", false, "Field", "Location"))
                    .put(scanAttribute("organic", false, "Organic", "Boolean"));
            f.facets.put(estimationFacet("moisture", "Water content"))
                    .put(new JSONObject().put("_type", "ScanAttributesFacet"))
                    .put(new JSONObject().put("_type", "TableFacet").put("table_asterisks", "").put("results", new JSONArray()))
                    .put(new JSONObject().put("_type", "InaccurateAnswerFacet").put("message",
                            "Leaves that are wet or dusty read wrong. <a href=\"https://help.example.com/moisture\">Read why</a>"));

            f = add(feeds, new Feed("body-fat", "Body Fat", "body-fat-bmi"));
            f.subtitle = "Body fat percentage";
            f.color = "8e44ad";
            f.bodyFat = true;
            f.params.add(new Param("body_fat", "Body fat", "%", 3, 50, 0.1, 0, 1));
            f.facets.put(estimationFacet("body_fat", "Body fat percentage"));

            f = add(feeds, new Feed("dairy", "Dairy", "dairy"));
            f.subtitle = "Milk, cheese and yogurt";
            f.color = "3498db";
            f.children.addAll(Arrays.asList("milk-fat", "cheese-type", "yogurt"));

            f = add(feeds, child(new Feed("milk-fat", "Milk Fat", "milk-fat")));
            f.params.add(new Param("fat", "Fat", "%", 0, 10, 0.1, 0.5, 0.65));
            f.facets.put(estimationFacet("fat", "Fat content")).put(spectrumFacet());

            f = add(feeds, child(new Feed("cheese-type", "Cheese Type", "cheese-type")));
            f.classifier = "cheese_type";
            f.labels = new String[] {"Soft", "Semi-hard", "Hard"};
            f.params.add(new Param("moisture", "Moisture", "%", 30, 70, 1, 0.6, 0.8));
            f.facets.put(new JSONObject().put("_type", "MainClassificationAttributesFacet").put("classifier_name", "cheese_type"))
                    .put(new JSONObject().put("_type", "TableFacet").put("table_asterisks", "").put("results", new JSONArray()));

            f = add(feeds, child(new Feed("yogurt", "Yogurt", "yogurt")));
            f.status = "coming_soon";
            f.params.add(new Param("protein", "Protein", "g", 0, 15, 0.1, 0, 0.33));
            f.facets.put(estimationFacet("protein", "Protein per 100 g"));

            f = add(feeds, new Feed("skincare", "Skin Care", "skincare"));
            f.subtitle = "Skin type and condition";
            f.color = "fc7874";
            f.children.addAll(Arrays.asList("skin-type", "skin-condition"));

            f = add(feeds, child(new Feed("skin-type", "Skin Type", "skin_type")));
            f.classifier = "skin_type";
            f.labels = new String[] {"Dry", "Normal", "Oily"};
            f.facets.put(new JSONObject().put("_type", "MainClassificationAttributesFacet").put("classifier_name", "skin_type"));

            f = add(feeds, child(new Feed("skin-condition", "Skin Condition", "skin_condition")));
            f.params.add(new Param("hydration", "Hydration", "%", 0, 100, 1, 0.6, 0.8));
            f.facets.put(estimationFacet("hydration", "Skin hydration"));

            f = add(feeds, new Feed("pill-verification", "Pill Verification", "verification-pills"));
            f.subtitle = "Check a tablet against its reference";
            f.color = "282828";
            f.children.add("pill-check");

            f = add(feeds, child(new Feed("pill-check", "Pill Check", "verification-pills-ces-handheld")));
            f.classifier = "pill_match";
            f.labels = new String[] {"Unrecognized", "Reference"};
            f.facets.put(new JSONObject().put("_type", "MainClassificationAttributesFacet").put("classifier_name", "pill_match"));

            f = add(feeds, new Feed("banknotes", "Banknotes", "banknotes"));
            f.subtitle = "Check a banknote";
            f.color = "ffffff";
            f.children.addAll(Arrays.asList("note-20-usd", "note-50-eur"));

            for (String[] note : new String[][] {{"note-20-usd", "20 USD", "20_usd_kba_handheld"}, {"note-50-eur", "50 EUR", "50_euro_kba_handheld"}}) {
                f = add(feeds, child(new Feed(note[0], note[1], note[2])));
                f.classifier = "authenticity";
                f.labels = new String[] {"Suspect", "Genuine"};
                f.facets.put(new JSONObject().put("_type", "MainClassificationAttributesFacet").put("classifier_name", "authenticity"));
            }

            f = add(feeds, new Feed("produce", "Produce", "produce"));
            f.subtitle = "Ripeness of fruit and vegetables";
            f.color = "d35400";
            f.children.add("tomato");

            f = add(feeds, child(new Feed("tomato", "Tomato", "tomato-produce-child")));
            Param brix = new Param("brix", "Brix", "Brix", 0, 12, 0.1, 0, 1);
            brix.ranges = new double[] {0, 3, 5, 7, 12};
            f.params.add(brix);
            f.facets.put(estimationFacet("brix", "Sugar content"));
            return feeds;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Feed add(Map<String, Feed> feeds, Feed feed) {
        feeds.put(feed.id, feed);
        return feed;
    }

    private static Feed child(Feed feed) {
        feed.front = false;
        return feed;
    }

    private static JSONObject estimationFacet(String name, String description) throws JSONException {
        return new JSONObject().put("_type", "MainEstimationAttributesFacet").put("main_attribute_name", name)
                .put("main_attribute_description", description);
    }

    private static JSONObject spectrumFacet() throws JSONException {
        return new JSONObject().put("_type", "SpectrumFacet").put("title", "Spectrum").put("values", new JSONArray())
                .put("x_label", "Wavelength (nm)").put("y_label", "Reflectance");
    }

    private static JSONObject scanAttribute(String id, boolean mandatory, String name, String type) throws JSONException {
        return new JSONObject().put("id", id).put("is_mandatory", mandatory).put("name", name).put("type", type);
    }

    // ---------------------------------------------------------------------------------------
    // Analysis

    /** The spectrum of a reading and the first check it failed (null when it passed them all). */
    static final class Analysis {
        double[] spectrum;
        String error;
    }

    static Analysis analyze(JSONObject reading) {
        Analysis a = new Analysis();
        double[] sample = counts(reading.optString("sample", null));
        double[] dark = counts(reading.optString("sample_dark", null));
        double[] white = counts(reading.optString("sample_white", null));
        double[] whiteDark = counts(reading.optString("sample_white_dark", null));
        int n = sample != null ? sample.length : -1;
        if (n <= 0 || dark == null || white == null || whiteDark == null
                || dark.length != n || white.length != n || whiteDark.length != n) {
            a.error = INVALID;
            return a;
        }
        double[] r = new double[n];
        int m = 0;
        double whiteSignal = 0;
        for (int i = 0; i < n; i++) {
            double denominator = white[i] - whiteDark[i];
            whiteSignal += denominator / n;
            if (denominator >= 1) {
                r[m++] = (sample[i] - dark[i]) / denominator;
            }
        }
        a.spectrum = Arrays.copyOf(r, m);
        double mean = mean(a.spectrum, 0, 1);
        if (whiteSignal < 100 || m == 0 || mean < 0.01) {
            a.error = LOW_SIGNAL;
        } else if (mean(dark, 0, 1) - mean(whiteDark, 0, 1) > whiteSignal / 4) {
            a.error = HIGH_AMBIENT;
        } else if (mean > 1.5) {
            a.error = OUTLIER;
        }
        return a;
    }

    /** The error_type of a 422 answer for a reading that failed a check. */
    static String sampleErrorType(String error) {
        if (LOW_SIGNAL.equals(error)) {
            return "InvalidScan";
        } else if (HIGH_AMBIENT.equals(error)) {
            return "SampleHighAmbient";
        }
        return "SampleInvalid";
    }

    /** The feed's results for a spectrum; bmi is used by the body-fat parameter only. */
    static JSONArray results(Feed feed, double[] r, Double bmi) throws JSONException {
        JSONArray results = new JSONArray();
        double mean = mean(r, 0, 1);
        double confidence = confidence(r);
        for (Param p : feed.params) {
            double value;
            if (feed.bodyFat) {
                value = clamp(1.2 * (bmi != null ? bmi : 0) - 5.4 + 20 * (0.5 - mean), p.min, p.max);
            } else {
                value = p.min + (p.max - p.min) * clamp(mean(r, p.from, p.to), 0, 1);
            }
            value = Math.round(value / p.step) * p.step;
            value = Math.round(value * 1000) / 1000.0;
            results.put(result(feed.id + "." + p.name, p.name, "estimation", "", value, p.units, confidence));
        }
        if (feed.classifier != null) {
            int index = (int) Math.floor(clamp(mean, 0, 0.999) * feed.labels.length);
            results.put(result(feed.id + "." + feed.classifier, feed.classifier, "classification", feed.labels[index], index, "", confidence));
        }
        return results;
    }

    private static JSONObject result(String id, String name, String type, String label, double value, String units, double confidence) throws JSONException {
        return new JSONObject().put("_type", "WidgetOutputResult").put("parameter_id", id).put("parameter_name", name)
                .put("parameter_type", type).put("label", label).put("value", value).put("units", units)
                .put("confidence", confidence).put("text", "").put("image_url", "").put("info_page_url", "").put("subtitle", "");
    }

    /** Point by point median or mean of spectra, over their common length. */
    static double[] aggregate(List<double[]> spectra, boolean median) {
        int n = Integer.MAX_VALUE;
        for (double[] s : spectra) {
            n = Math.min(n, s.length);
        }
        double[] out = new double[n];
        double[] column = new double[spectra.size()];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < column.length; k++) {
                column[k] = spectra.get(k)[i];
            }
            if (median) {
                Arrays.sort(column);
                int h = column.length / 2;
                out[i] = column.length % 2 == 1 ? column[h] : (column[h - 1] + column[h]) / 2;
            } else {
                out[i] = mean(column, 0, 1);
            }
        }
        return out;
    }

    /** Euclidean distance over the common length. */
    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }

    static JSONArray toJson(double[] values) throws JSONException {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (double v : values) {
                array.put(Math.round(v * 100000) / 100000.0);
            }
        }
        return array;
    }

    /** Mean over the fraction [from, to) of the array (at least one point). */
    private static double mean(double[] values, double from, double to) {
        if (values == null || values.length == 0) {
            return 0;
        }
        int start = Math.min(values.length - 1, (int) (from * values.length));
        int end = Math.max(start + 1, Math.min(values.length, (int) Math.round(to * values.length)));
        double sum = 0;
        for (int i = start; i < end; i++) {
            sum += values[i];
        }
        return sum / (end - start);
    }

    private static double confidence(double[] r) {
        if (r.length < 2) {
            return 0;
        }
        double step = 0;
        for (int i = 1; i < r.length; i++) {
            step += Math.abs(r[i] - r[i - 1]);
        }
        return Math.round(clamp(1 - 10 * step / (r.length - 1), 0, 1) * 1000) / 1000.0;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Comma-separated numbers, or null. */
    private static double[] counts(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.split(",");
        double[] values = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Double.parseDouble(parts[i].trim());
                if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }
}
