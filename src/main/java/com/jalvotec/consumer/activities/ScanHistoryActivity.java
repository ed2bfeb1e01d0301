/*
 * Loads the stored scans of the current feed off the main thread, newest first, and lists them
 * with a time, an estimation value whose dot is tinted by range, and a panel that expands to show
 * a note and image. onCreate reads the feed and the scan passed in the intent and chooses the
 * range list and guest-scan flag by feed kind; fetchRecords then fills scanModels and installs the
 * adapter, which reads that shared list directly. Tapping a row toggles its panel, and tapping the
 * panel opens AddScanNoteActivity with request code 1014. onActivityResult writes the returned
 * note and images into currentScanModel and records it in changed, which onBackPressed hands back
 * as the result.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.applets.AppletsConstants;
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
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ResultParamUtils;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScanHistoryActivity extends BaseScioAwareActivity {

    /**
     * Counter text when a scan has exactly one image, so the counter shows nothing.
     */
    private static final String NO_IMAGES = "";
    /**
     * Counter prefix; with three images the counter reads "1/3".
     */
    private static final String ONE_OUT_OF = "1/";
    /**
     * Border width in dp, converted to pixels through toDp before the stroke is set.
     */
    private static final int SCAN_IMAGE_BORDER_WIDTH = 2;

    private static final String TAG = "ScanHistoryActivity";
    /**
     * Animation length passed to ViewUtils.expand and collapse for the row panels.
     */
    private static final int DURATION = 250;

    private AnalyticsPrefs analyticsPrefs;

    private ListView list;
    /**
     * Scan passed in the intent; its feed id selects which scans are listed, and for body fat its
     * age and gender attributes select the ranges.
     */
    private ScanModel scanModel;
    /**
     * Filled in onPostExecute and read directly by the adapter, so the adapter can only be created
     * after the load finishes.
     */
    private List<ScanModel> scanModels;
    private ScanHistoryAdapter scanHistoryAdapter;
    /**
     * Scan whose note editor was opened last; onActivityResult writes the edited note and images
     * into it.
     */
    private ScanModel currentScanModel;
    /**
     * Open state per scan; getView unboxes this lookup, so every listed scan needs an entry, which
     * onPostExecute puts in as false.
     */
    private Map<ScanModel, Boolean> scanDetailsExpanded = new HashMap<>();
    //  this is for analytics kept once and never removed in a scanHistory use
    private List<ScanModel> scanDetailsExpandedOnce = new ArrayList<>();

    /**
     * Feed color string; it is parsed with Color.parseColor and its text after the first character
     * is prefixed with an alpha, so it is read as a "#RRGGBB" value.
     */
    private String theme;
    /**
     * Scans whose note was edited, returned on back press; a scan edited twice is added twice.
     */
    private List<ScanModel> changed = new ArrayList<>();

    /**
     * Set in onCreate only for produce-selector-child and body fat feeds; setupRangeColor reads it
     * for every row.
     */
    private List<Range> rangeList = null;
    /**
     * Passed to the storage query; body fat feeds turn it off.
     */
    private boolean isAllowGuestScans = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(AppletsConstants.getTheme(feedModel.getInternalName()));
        analyticsPrefs = new AnalyticsPrefs(this);
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");

        theme = feedModel.getTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_history);

        list = (ListView) viewById(R.id.list);
        if (AppletsConstants.isProduceSelectorChild(feedModel.getInternalName())) {
            rangeList = AppletConfigurations.getFourValueRanges(this, feedModel);
        } else if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            ScanStorage storage = StorageManager.getStorage(this, ScanStorage.class);
            // Age is the first "age" attribute of the passed scan parsed as an int; gender is true
            // only when the first "gender" value is exactly "MALE".
            int age = Integer.valueOf(storage.getScanAttributes(this, feedModel.getId(), scanModel.getId(), "age").get(0).getValue());
            boolean gender = storage.getScanAttributes(this, feedModel.getId(), scanModel.getId(), "gender").get(0)
                    .getValue().equals("MALE");
            rangeList = AppletConfigurations.BodyFat.getBodyFatRanges(this, age, gender);
            isAllowGuestScans = false;
        }

        fetchRecords();

    }

    /**
     * Marks the screen busy and shows loading until the background query returns and the adapter
     * is in place.
     */
    private void fetchRecords() {
        setWorking(true);
        showLoading(true);

        ServerAsyncTask.execute(new SimpleAsyncTask<List<ScanModel>>(){
            @Override
            protected List<ScanModel> doInBackground(Void... args) {
                ScanStorage storage = StorageManager.getStorage(ScanHistoryActivity.this, ScanStorage.class);
                // Sorting by scan date descending puts the newest scan in the first row.
                return storage.getScans(ScanHistoryActivity.this, scanModel.getFeedId(), null, storage.getSortByScanDate() + " desc", -1, isAllowGuestScans, false, getPrefs().isAllowDemoData(), 1);
            }

            @Override
            protected void onPostExecute(List<ScanModel> scans) {
                super.onPostExecute(scans);

                scanModels = scans;
                // Every scan starts collapsed, which also gives getView the map entry it unboxes.
                for (ScanModel model : scans) {
                    scanDetailsExpanded.put(model, false);
                }

                scanHistoryAdapter = new ScanHistoryAdapter(getLayoutInflater());
                list.setAdapter(scanHistoryAdapter);

                showLoading(false);
                setWorking(false);

            }
        });
    }


    /**
     * Binds a row's note area: rows with neither note text nor images use the emptyNote panel, the
     * others use notEmptyNote with note text, thumbnail and image counter. It also sets the row
     * click listener that toggles whichever panel applies and records the state in
     * scanDetailsExpanded, and the panel click listener that opens the note editor.
     */
    private void updateScanNote(final View parent, final ScanModel scanModel,  final ScanHistoryAdapter.ViewHolder viewHolder) {

        String noteValue;
        List<ScanAttributeModel> scanAttributeModels =  scanModel.getAttributeModels().get("note");
        if(scanAttributeModels == null || scanAttributeModels.isEmpty()){
            noteValue = "";
        } else {
            noteValue = scanAttributeModels.get(0).getValue();
        }

        List<ScanAttributeModel> images = scanModel.getAttributeModels().get("image");

        // An empty string and a missing "note" attribute are treated alike, so a row counts as
        // empty only if it also has no images.
        if(StringUtils.isEmpty(noteValue) && (images == null || images.isEmpty())) {
            viewHolder.note.setVisibility(View.INVISIBLE);
            // Swapping only when the other panel is open keeps a recycled expanded row expanded
            // when it is bound to a scan of the other kind.
            if(viewHolder.notEmptyNote.getVisibility() == View.VISIBLE) {
                viewHolder.emptyNote.setVisibility(View.VISIBLE);
                viewHolder.notEmptyNote.setVisibility(View.GONE);
            }

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewHolder.emptyNote.getVisibility() == View.GONE) {
                        scanDetailsExpanded.put(scanModel, true);
                        ViewUtils.expand(viewHolder.emptyNote, DURATION);
                        // The analytics counter rises once per scan per screen visit, no matter
                        // how often the row is reopened.
                        if(!scanDetailsExpandedOnce.contains(scanModel)) {
                            analyticsPrefs.incProduceSelectorScanLogClicked(1);
                            scanDetailsExpandedOnce.add(scanModel);
                        }
                    } else {
                        scanDetailsExpanded.put(scanModel, false);
                        ViewUtils.collapse(viewHolder.emptyNote, DURATION);
                    }
                }
            });
            viewHolder.emptyNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), AddScanNoteActivity.class);
                    intent.putExtra("theme", theme);
                    intent.putExtra("feed.id", scanModel.getFeedId());
                    intent.putExtra("scan.id", scanModel.getId());
                    intent.putExtra("scan.model", scanModel);
                    // Remembered so the result of the editor can be written back to this exact
                    // scan.
                    currentScanModel = scanModel;
                    // Request code 1014 is the one onActivityResult matches.
                    getActivity().startActivityForResult(intent, 1014);
                }
            });

        } else{
            viewHolder.note.setVisibility(View.VISIBLE);
            if(viewHolder.emptyNote.getVisibility() == View.VISIBLE) {
                viewHolder.notEmptyNote.setVisibility(View.VISIBLE);
                viewHolder.emptyNote.setVisibility(View.GONE);
            }

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewHolder.notEmptyNote.getVisibility() == View.GONE) {
                        scanDetailsExpanded.put(scanModel, true);
                        ViewUtils.expand(viewHolder.notEmptyNote, DURATION);
                        if(!scanDetailsExpandedOnce.contains(scanModel)) {
                            analyticsPrefs.incProduceSelectorScanLogClicked(1);
                            scanDetailsExpandedOnce.add(scanModel);
                        }
                    } else {
                        scanDetailsExpanded.put(scanModel, false);
                        ViewUtils.collapse(viewHolder.notEmptyNote, DURATION);
                    }
                }
            });
            ImageView imageView = (ImageView) com.jalvotec.android.common.utils.ViewUtils.viewById(parent, R.id.image);
            TextView imageCount = (TextView) com.jalvotec.android.common.utils.ViewUtils.viewById(parent, R.id.imageCount);
            TextView noteText = (TextView) com.jalvotec.android.common.utils.ViewUtils.viewById(parent, R.id.note);
            View editScanNote = com.jalvotec.android.common.utils.ViewUtils.viewById(parent, R.id.editNote);
            // The edit control is hidden in this list; editing starts by tapping the panel.
            editScanNote.setVisibility(View.GONE);

            noteText.setText(noteValue);

            GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
            // The thumbnail background must be a GradientDrawable for this cast; its border takes
            // the feed color.
            drawable.setStroke(com.jalvotec.android.common.utils.ViewUtils.toDp(getActivity(), SCAN_IMAGE_BORDER_WIDTH), Color.parseColor(theme));

            if(images != null && !images.isEmpty()) {
                // Without a server value the local file is decoded directly; inSampleSize 4
                // shrinks each side to a quarter, so a 4000x3000 photo decodes to 1000x750.
                if(StringUtils.isEmpty(images.get(0).getServerValue())) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(images.get(0).getValue(), options));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    // The locally decoded bitmap becomes Glide's error image, so a failed download
                    // still shows the local copy.
                    Bitmap tmpImage = BitmapFactory.decodeFile(images.get(0).getValue(), options);
                    BitmapDrawable placeHolder = new BitmapDrawable(getResources(), tmpImage);
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.error(placeHolder);
                    Glide.with(this).setDefaultRequestOptions(requestOptions).load(images.get(0).getServerValue()).into(imageView);
                }
                // Clears any tint left on the recycled ImageView by the no-image branch below.
                if(imageView.getDrawable() != null) {
                    DrawableCompat.setTintList(imageView.getDrawable(), null);
                }
                imageCount.setVisibility(View.VISIBLE);
                if(images.size() > 1) {
                    // Only more than one image shows a counter, for example "1/4" for four images.
                    imageCount.setText(ONE_OUT_OF +images.size());
                } else {
                    imageCount.setText(NO_IMAGES);
                }
            } else {
                // With a note but no images, a white square is tinted with the feed color at alpha
                // 0x4C, so a theme of "#FF0000" becomes "#4CFF0000".
                imageView.setImageResource(R.drawable.white_square);
                DrawableCompat.setTint(imageView.getDrawable(),
                        Color.parseColor("#4C"  +theme.substring(1)));
                imageCount.setVisibility(View.GONE);
            }

            // Opens the same editor as the empty panel, passing the scan so existing note and
            // images can be shown.
            viewHolder.notEmptyNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddScanNoteActivity.class);
                    intent.putExtra("theme", theme);
                    intent.putExtra("feed.id", scanModel.getFeedId());
                    intent.putExtra("scan.id", scanModel.getId());
                    intent.putExtra("scan.model", scanModel);
                    currentScanModel = scanModel;
                    getActivity().startActivityForResult(intent, 1014);
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1014 && resultCode == RESULT_OK) {
            // Without a remembered scan or an adapter there is nothing to update, so the result is
            // dropped.
            if(currentScanModel == null || scanHistoryAdapter == null) {
                return;
            }

            // The returned note replaces the whole note list with a single entry.
            ScanAttributeModel note = (ScanAttributeModel) data.getSerializableExtra("note");
            List<ScanAttributeModel> noteList = new ArrayList<>();
            noteList.add(note);
            currentScanModel.getAttributeModels().put("note", noteList);

            List<ScanAttributeModel> images = (List<ScanAttributeModel>) data.getSerializableExtra("images");
            // The image list is replaced wholesale; a null extra leaves the row treated as having
            // no images.
            currentScanModel.getAttributeModels().put("image",images);

            // Rebinding runs updateScanNote again, which may move the row between the empty and
            // non-empty panels.
            scanHistoryAdapter.notifyDataSetChanged();
            changed.add(currentScanModel);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With no edits the screen closes normally; otherwise the edited scans go back under
        // "changed" with RESULT_OK.
        if(changed.isEmpty()) {
            super.onBackPressed();
        } else {
            Intent obj = new Intent();
            // The cast holds because changed is created as an ArrayList.
            obj.putExtra("changed", (Serializable) changed);
            setResult(RESULT_OK, obj);
            finish();
        }
    }

    /**
     * Row adapter over the activity's scanModels list; it keeps no copy of its own, so changes
     * made to scanModels or to its scans show after notifyDataSetChanged.
     */
    public class ScanHistoryAdapter extends BaseAdapter<List<ScanModel>> {

        private LayoutInflater inflater;
        final SimpleDateFormat TODAY_DATE_FORMAT;
        final SimpleDateFormat NOT_TODAY_DATE_FORMAT;

        public ScanHistoryAdapter(LayoutInflater inflater) {
            Locale locale = getLocale();
            // Scans from today show hour and minute with an AM/PM marker; older ones show
            // abbreviated month and day, both in the locale from getLocale.
            TODAY_DATE_FORMAT = new SimpleDateFormat("hh:mm aa", locale);
            NOT_TODAY_DATE_FORMAT = new SimpleDateFormat("MMM dd", locale);
            this.inflater = inflater;
        }

        @Override
        protected void setInternalData(List<ScanModel> data) {

        }

        @Override
        public List<ScanModel> getData() {
            return scanModels;
        }
        @Override
        public int getCount() {
            return scanModels.size();
        }

        @Override
        public Object getItem(int i) {
            return scanModels.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_scan_history, parent, false);

                holder = new ViewHolder();

                holder.time = (TextView) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.time);
                holder.value = (TextView) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.value);
                holder.type = (ImageView) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.type);
                holder.taste = (ImageView) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.taste);
                holder.location = (TextView) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.location);

                holder.emptyNote = (RelativeLayout) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.empty);
                holder.notEmptyNote = (RelativeLayout) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.not_empty);
                holder.note = (RelativeLayout) com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.noteIndicator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ScanModel scanModel = scanModels.get(position);

            // Taste and location are cleared on each bind so a recycled row shows nothing from its
            // previous scan.
            holder.taste.setVisibility(View.GONE);
            holder.location.setText("");

            boolean isExpanded = scanDetailsExpanded.get(scanModel);
            // Only collapsed rows are hidden here, so a recycled view bound to an expanded scan
            // keeps its open panel, or opens one if the row had none.
            if(!isExpanded){
                holder.note.setVisibility(View.GONE);
                holder.emptyNote.setVisibility(View.GONE);
                holder.notEmptyNote.setVisibility(View.GONE);
            } else if(holder.emptyNote.getVisibility() != View.VISIBLE && holder.notEmptyNote.getVisibility() != View.VISIBLE) {
                holder.emptyNote.setVisibility(View.VISIBLE);
            }

            setupDateTime(holder, scanModel);

            FeedModel feedModel = (FeedModel) Repository.getInstance().get(ScanHistoryActivity.this, "feed");
            FacetsModel facetsModel = null;
            // The stored JSON result is parsed back into facets; if parsing fails the exception is
            // logged and facetsModel stays null for the calls below.
            try{
                AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) ConsumerModelParser.getInstance()
                        .parse(scanModel.getScanResultModel().getJson());
                facetsModel = new FacetsModel(feedModel, analyzeResponseModel);
            } catch (ModelParserException e){
                // shouldn't get here
                Crashlytics.logException(e);
            }


            MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel =
                    FacetsManager.getInstance().getMainEstimationModel(facetsModel);
            // The first estimation attribute of the main facet is the value shown and colored.
            EstimationAttributeModel estimationAttributeModel =
                    mainEstimationAttributesFacetModel.getEstimationAttributeModels().get(0);

            ParameterConfigModel configModel =
                    AppletConfigurations.getParameterConfiguration(ScanHistoryActivity.this,
                            feedModel, estimationAttributeModel.getName());
            String estimationValueScan = ModelUIManager.getInstance().
                    getLastScanStringRow(ScanHistoryActivity.this, feedModel, mainEstimationAttributesFacetModel);
            holder.value.setText(estimationValueScan);

            // The dot color is chosen from the value after rounding with the parameter's
            // configuration, so a value that rounds onto a range boundary takes the color of the
            // range it rounds into.
            Double scanEstimationValue = Double.valueOf(
                    ResultParamUtils.round(Double.valueOf(estimationAttributeModel.getValue())
                    , configModel));

            setupRangeColor(holder, scanEstimationValue);

            // Called last because it sets the row's click listener and may switch which panel is
            // visible.
            updateScanNote(convertView, scanModel, holder);

            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row's tag so recycled rows skip the
         * lookups.
         */
        private class ViewHolder {
            TextView time;
            TextView value;
            ImageView type;
            ImageView taste;
            TextView location;
            RelativeLayout emptyNote;
            RelativeLayout notEmptyNote;
            RelativeLayout note;
        }

        private void setupDateTime(ViewHolder holder, ScanModel model) {
            // DateUtils.isToday compares against the device's current day.
            Date date = DateUtils.toDate(model.getDate());
            String text = android.text.format.DateUtils.isToday(date.getTime()) ?
                    TODAY_DATE_FORMAT.format(date) : NOT_TODAY_DATE_FORMAT.format(date);
            holder.time.setText(text);
        }

        /**
         * Starts the dot white, then tints it with the first range where min <= value < max; for
         * ranges [0,5) and [5,10) a value of 5 takes the second color. Values outside all ranges
         * take the first range's color if below its min and the last range's color if at or above
         * its max, so the list is read as ascending; a value in a gap between ranges stays white.
         */
        private void setupRangeColor(ViewHolder viewHolder, double value) {
            viewHolder.type.setImageResource(R.drawable.tomato_log_dot_brix_average);
            // mutate gives this row its own drawable state, so its tint does not spread to other
            // rows that load the same resource.
            viewHolder.type.getDrawable().mutate();
            DrawableCompat.setTint(viewHolder.type.getDrawable(), getResources().getColor(R.color.white));

            for(Range range : rangeList){
                if(value >= range.getMin() && value < range.getMax()){
                    DrawableCompat.setTint(viewHolder.type.getDrawable(), range.getColor());
                    return;
                }
            }
            //the values were not calculated correctly -> should be in the range
        if(value < rangeList.get(0).getMin()){
            DrawableCompat.setTint(viewHolder.type.getDrawable(), rangeList.get(0).getColor());
        }else if(value >= rangeList.get(rangeList.size() - 1).getMax()){
            DrawableCompat.setTint(viewHolder.type.getDrawable(),
                    rangeList.get(rangeList.size() - 1).getColor());
            }
        }
    }

    @NonNull
    private Locale getLocale() {
        Prefs prefs = new Prefs(this);
        String selectedLanguage = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (!Global.SUPPORTED_LANGUAGES.contains(selectedLanguage)) {
            selectedLanguage = Global.SUPPORTED_LANGUAGES.get(0);
        }

        return new Locale(selectedLanguage);
    }

}
