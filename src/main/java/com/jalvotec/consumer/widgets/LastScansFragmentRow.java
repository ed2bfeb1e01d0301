/*
 * Builds one list row for a past scan from values collected by its Builder. The constructor fixes
 * the date formats for the app language, and init copies the builder's fields and inflates the
 * layout. updateUI then fills the time, location, taste icon, main estimated value, a dot tinted
 * by the range that value falls in, and a note indicator. Tapping the row opens
 * ScanMetaDataActivity with request code 1016, and the host must forward onActivityResult. When a
 * returned scan equals this row's scan, the row reloads its attributes from ScanStorage and runs
 * updateUI again.
 */
package com.jalvotec.consumer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.ScanMetaDataActivity;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.applets.ModelUIManager;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ResultParamUtils;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class LastScansFragmentRow extends LinearLayout {


    /**
     * Extra key under which the scan history result carries its list of changed scans.
     */
    private static final String CHANGED = "changed";

    /**
     * Built once per row in the constructor with the locale from getLocale.
     */
    private final SimpleDateFormat TODAY_DATE_FORMAT;
    private final SimpleDateFormat NOT_TODAY_DATE_FORMAT;
    private ScanModel scanModel;
    private BaseActivity activity;
    private String theme;
    private String searchTerm;
    private RelativeLayout note;
    private List<ScanAttributeModel> scanAttributeModels;
    /**
     * Treated as ordered low to high: setupRangeColor uses the first entry's min and the last
     * entry's max as the outer bounds.
     */
    private List<Range> rangeList;

    /**
     * Code 1015 carries a list of changed scans and 1016 a single edited scan; other codes and
     * non-OK results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {
            handleResultOfScanHistoryActivity(data);
        }
        if (requestCode == 1016 && resultCode == Activity.RESULT_OK) {
            handleResultFromMetaDateActivity(data);
        }
    }

    public LastScansFragmentRow(Builder builder) {
        super(builder.activity);

        Locale locale = getLocale(builder.activity);

        TODAY_DATE_FORMAT = new SimpleDateFormat("hh:mm aa", locale);
        NOT_TODAY_DATE_FORMAT = new SimpleDateFormat("MMM dd", locale);

        // Failures in init, such as JSON or model parsing errors, are only printed, leaving a row
        // that may be partly filled.
        try {
            init(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Builder builder) throws JSONException, ModelParserException {
        scanModel = builder.scanModel;
        theme = builder.theme;
        searchTerm = builder.searchTerm;
        activity = builder.activity;
        scanAttributeModels = builder.scanAttributeModels;
        rangeList = builder.rangeList;
        // Inflates into this row before updateUI, which looks up the child views.
        inflate(getContext(), R.layout.list_item_best_results, this);
        updateUI();
    }

    private void updateUI() throws ModelParserException {
        TextView time = ViewUtils.viewById(this, R.id.time);
        TextView value = ViewUtils.viewById(this, R.id.value);
        ImageView type = ViewUtils.viewById(this, R.id.type);
        ImageView taste = ViewUtils.viewById(this, R.id.taste);
        TextView location = ViewUtils.viewById(this, R.id.location);
        note = ViewUtils.viewById(this, R.id.noteIndicator);;
        // Attributes and time are applied before the estimation parsing below, so they are set
        // even if that parsing throws.
        handleScanAttributes(taste, location);
        setupDateTime(time);
        
        // The feed comes from the shared Repository under "feed", not from the scan's own feed id.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        // The stored JSON result is parsed again on every updateUI call, including refreshes after
        // edits.
        AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());
        FacetsModel facetsModel = new FacetsModel(feedModel, analyzeResponseModel);

        MainEstimationAttributesFacetModel mainEstimationModel = FacetsManager.getInstance().getMainEstimationModel(facetsModel);

        // Only the first estimation attribute decides the dot color; the value text is built from
        // the whole main estimation model.
        int position = 0;

        EstimationAttributeModel estimationAttributeModel = (EstimationAttributeModel) mainEstimationModel.getEstimationAttributeModels().get(position);
        value.setText(ModelUIManager.getInstance().getLastScanStringRow(getContext(), feedModel, mainEstimationModel));

        applySearchTerm(value);

        ParameterConfigModel parameterConfigModel = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, estimationAttributeModel.getName());
        // Rounded with the parameter config so the dot color follows the rounded value rather than
        // the raw one; a non-numeric value throws NumberFormatException.
        double mainValue = Double.valueOf(ResultParamUtils.round(Double.valueOf(estimationAttributeModel.getValue()), parameterConfigModel));

        setupRangeColor(type, mainValue);
        updateScanNote();
        handleScanRowClicked();
    }

    private void setupDateTime(TextView time) {
        Date date = DateUtils.toDate(scanModel.getDate());
        // isToday compares with the current day in the device's time zone.
        if (android.text.format.DateUtils.isToday(date.getTime())) { // today - show in hh:mm PM/AM format
            time.setText(TODAY_DATE_FORMAT.format(date));
        } else { // not today - show short month and day
            time.setText(NOT_TODAY_DATE_FORMAT.format(date));
        }
    }

    private void handleScanRowClicked() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getContext(), ScanMetaDataActivity.class);
                // The activity's result must carry the scan back under the same "scan.model" key,
                // where handleResultFromMetaDateActivity reads it.
                intent.putExtra("scan.model", scanModel);
                intent.putExtra("meta.type", 1);
                // Started from the activity, so the result arrives there and reaches this row only
                // through its onActivityResult.
                activity.startActivityForResult(intent, 1016);
                activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });
    }


    private void setupRangeColor(ImageView type, double mainValue) {
        // The dot is first tinted white, so a value that lands in a gap between ranges stays
        // white.
        type.setImageResource(R.drawable.tomato_log_dot_brix_average);
        // mutate lets the tint change this row's drawable without changing other views that loaded
        // the same resource.
        type.getDrawable().mutate();
        DrawableCompat.setTint(type.getDrawable(), getResources().getColor(R.color.white));
        // Half-open ranges [min, max), first match wins; below the first min takes the first
        // color, at or above the last max the last color, so with 0–5 and 5–10 both 10 and 12 get
        // the last color.
        for (Range range : rangeList){
            if (mainValue >= range.getMin() && mainValue < range.getMax()) {
                DrawableCompat.setTint(type.getDrawable(), range.getColor());
                return;
            }
        }

        //handle values outside range
        if(mainValue < rangeList.get(0).getMin())
            DrawableCompat.setTint(type.getDrawable(), rangeList.get(0).getColor());
        else if(mainValue >= rangeList.get(rangeList.size() - 1).getMax())
            DrawableCompat.setTint(type.getDrawable(), rangeList.get(rangeList.size() - 1).getColor());


    }

    /**
     * Location is cleared first because updateUI can run again after an edit; for repeated keys
     * the last entry wins, and with no taste entry the taste image is left as it was.
     */
    private void handleScanAttributes(ImageView taste, TextView location) {
        location.setText("");
        for (ScanAttributeModel scanAttributeModel : scanAttributeModels){
            if(scanAttributeModel.getKey().equals("location")) {
                location.setText(scanAttributeModel.getValue());
            } else if(scanAttributeModel.getKey().equals("taste")) {
                zetupTaste(taste, scanAttributeModel);
            }
        }
    }

    private void zetupTaste(ImageView taste, ScanAttributeModel scanAttributeModel){
        // Values 1 to 5 map to five icons, any other integer shows the good icon, and a
        // non-integer string throws NumberFormatException.
        int value = Integer.parseInt(scanAttributeModel.getValue());
        int drawableResId = R.drawable.taste_good_yellow;
        switch (value){
            case 1:
                drawableResId = R.drawable.taste_yuck_yellow;
                break;
            case 2:
                drawableResId = R.drawable.taste_notgood_yellow;
                break;
            case 3:
                drawableResId = R.drawable.taste_ok_yellow;
                break;
            case 4:
                drawableResId = R.drawable.taste_good_yellow;
                break;
            case 5:
                drawableResId = R.drawable.taste_love_it_yellow;
                break;
        }
        taste.setImageResource(drawableResId);
        // Clearing the tint list shows the taste icon in its own colors.
        DrawableCompat.setTintList(taste.getDrawable(), null);
    }

    /**
     * Returns the first or last range's color only for values outside the ranges and white for
     * anything inside: with a single range 0–10, -2 gives the first color, 10 the last and 5
     * white.
     */
    @ColorInt int getColor(double value, List<Range> rangeList) {

        if (value < rangeList.get(0).getMin()){
            return rangeList.get(0).getColor();
        }

        if (value >= rangeList.get(rangeList.size() - 1).getMax()) {
            return rangeList.get(rangeList.size() - 1).getColor();
        }

        return Color.WHITE;
    }

    private void updateScanNote() {
        boolean hasNote = false;
        boolean hasImage = false;

        // A note counts only if its first entry has a non-empty value, while any image entry
        // counts.
        List<ScanAttributeModel> noteAttributes = scanModel.getAttributeModels().get("note");
        if(noteAttributes != null && !noteAttributes.isEmpty() && !StringUtils.isEmpty(noteAttributes.get(0).getValue())) {
            hasNote = true;
        }
        List<ScanAttributeModel> imageAttributes = scanModel.getAttributeModels().get("image");
        if(imageAttributes != null && !imageAttributes.isEmpty()) {
            hasImage = true;
        }

        if (hasNote || hasImage) {
            note.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space, so row contents stay aligned whether or not
            // it shows.
            note.setVisibility(View.INVISIBLE);
        }
    }

    public void applySearchTerm(TextView textView) {
        // No highlight without a search term; theme must then be a color string beginning with '#'
        // followed by hex digits.
        if (searchTerm != null) {
            Spannable spannable = new SpannableString(textView.getText().toString());
            String titleLowerCase = textView.getText().toString().toLowerCase();
            // Case-insensitive first match; the span length is the term's length.
            int startSpan = titleLowerCase.indexOf(searchTerm.toLowerCase());
            if (startSpan >= 0) {
                spannable.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(theme))), startSpan, startSpan + searchTerm.length(), 0);
                textView.setText(spannable);
            }
        }
    }

    private String getOpacityColor(String color) {
        // Swaps the leading '#' for a fixed alpha prefix, so the highlight uses the theme color
        // with a set alpha.
        String opacityPrefix = "#4C";
        return opacityPrefix + color.substring(1);
    }


    private void handleResultFromMetaDateActivity(Intent data) {
        ScanModel scanModel = (ScanModel) data.getSerializableExtra("scan.model");
        // Matching relies on ScanModel.equals; the returned copy replaces the row's scan so later
        // edits start from it.
        if (scanModel.equals(this.scanModel)) {
            this.scanModel = scanModel;
            ScanStorage scanStorage = StorageManager.getStorage(activity, ScanStorage.class);
            // Re-reads the scan's attributes from storage with a null key rather than a named one
            // such as "age".
            scanAttributeModels = scanStorage.getScanAttributes(activity, this.scanModel.getFeedId(), this.scanModel.getId(), null);
            updateUIElements();
        }
    }

    private void handleResultOfScanHistoryActivity(Intent data) {
        List<ScanModel> modifiedScanModels = (List<ScanModel>) data.getSerializableExtra(CHANGED);
        // Each changed scan equal to this row's scan triggers a reload, so duplicates refresh the
        // row more than once.
        for (ScanModel scanModel : modifiedScanModels) {
            if (scanModel.equals(this.scanModel)) {
                this.scanModel = scanModel;
                ScanStorage scanStorage = StorageManager.getStorage(activity, ScanStorage.class);
                scanAttributeModels = scanStorage.getScanAttributes(activity, this.scanModel.getFeedId(), this.scanModel.getId(), null);
                updateUIElements();
            }
        }
    }

    private void updateUIElements() {
        // Refresh errors are logged to Crashlytics instead of thrown, so the row keeps whatever
        // updateUI set before the failure.
        try {
            updateUI();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @NonNull
    private Locale getLocale(Context context) {
        Prefs prefs = new Prefs(context);
        // Falls back to the first supported language both when nothing is stored and when the
        // stored value is not supported.
        String selectedLanguage = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (!Global.SUPPORTED_LANGUAGES.contains(selectedLanguage)) {
            // Not supported -> set default
            selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
        }
        return new Locale(selectedLanguage);
    }

    /**
     * Fluent builder whose setters return this; build runs the row's constructor, which needs
     * activity as the row's context, and updateUI then reads scanModel, rangeList and
     * scanAttributeModels.
     */
    public static class Builder {
        private ScanModel scanModel;
        private BaseActivity activity;
        private Fragment fragment;
        private String theme;
        private String searchTerm;
        private List<ScanAttributeModel> scanAttributeModels;
        private List<Range> rangeList;

        public Builder () {
        }

        public Builder setScanAttributeModels(List<ScanAttributeModel> scanAttributeModels) {
            this.scanAttributeModels = scanAttributeModels;
            return this;
        }

        public Builder setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder setFragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder setTheme(String theme) {
            this.theme = theme;
            return this;
        }

        public Builder setActivity(BaseActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setRangeList(List<Range> rangeList) {
            this.rangeList = rangeList;
            return this;
        }

        public Builder setScanModel(ScanModel model) {
            scanModel = model;
            return this;
        }

        public LastScansFragmentRow build() {
            return new LastScansFragmentRow(this);
        }
    }

}
