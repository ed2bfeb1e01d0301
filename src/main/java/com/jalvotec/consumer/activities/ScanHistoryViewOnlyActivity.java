/*
 * Shows a read-only history of the current feed's stored scans. Each list row gives the scan's
 * time, its main result, a dot tinted by the range the result falls in, and an expandable panel
 * for notes and images. onCreate reads the feed from the repository, then fetchRecords loads scans
 * in the background and attaches ScanHistoryAdapter once they arrive. The adapter's getView binds
 * each row and calls updateScanNote, which wires click handlers that toggle the panel and keep the
 * expansion state in the activity's fields. Tapping an open panel starts AddScanNoteActivity; the
 * tapped scan is kept in currentScanModel so onActivityResult can write the returned note and
 * images back into it and refresh the list.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.ui.ImageFetcher;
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

public class ScanHistoryViewOnlyActivity extends BaseScioAwareActivity {
    private static final String TAG = "ScanHistoryViewOnlyActivity";
    private ListView list;
    private ScanStorage scanStorage;
    private List<ScanModel> scanModels;
    private FeedModel currentFeedModel;
    private ScanHistoryAdapter scanHistoryAdapter;
    /**
     * Per-scan expansion flag that getView reads to decide whether to hide the detail panels;
     * fetchRecords seeds each loaded scan with false, so the lookup finds an entry for each listed
     * scan.
     */
    private Map<ScanModel, Boolean> scanDetailsExpanded = new HashMap<ScanModel, Boolean>();
    /**
     * Scans whose panel has been opened at least once in this activity; checked so the analytics
     * counter is incremented only on the first expansion of each scan.
     */
    private List<ScanModel> scanDetailsExpandedOnce = new ArrayList<ScanModel>();
    private static final String NO_IMAGES = "";
    /**
     * Prefix of the image counter text, giving for example "1/3" for a scan with three images.
     */
    private static final String ONE_OUT_OF = "1/";
    private AnalyticsPrefs analyticsPrefs;
    private static final int SCAN_IMAGE_BORDER_WIDTH = 2;
    private String theme;
    /**
     * Scan whose note editor was opened last; onActivityResult applies the returned note and
     * images to this object.
     */
    private ScanModel currentScanModel;
    /**
     * Passed to the storage query; onCreate turns it off for body-fat feeds.
     */
    private boolean isAllowGuestScans = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feed must be read before setTheme and super.onCreate, since both the theme and the
        // theme color come from it.
        currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // it up.
        setTheme(AppletsConstants.getTheme(currentFeedModel.getInternalName()));
        analyticsPrefs = new AnalyticsPrefs(this);
        // Theme color string, used later for image borders and tints and passed on to the note
        // editor.
        theme = currentFeedModel.getTheme();
        super.onCreate(savedInstanceState);

        scanStorage = StorageManager.getStorage(getActivity(), ScanStorage.class);

        setContentView(R.layout.activity_scan_history);

        list = (ListView) viewById(R.id.list);

        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
            isAllowGuestScans = false;
        }

        fetchRecords();
    }

    private void fetchRecords() {
        // Marks the activity busy and shows the loading state until onPostExecute clears both.
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new SimpleAsyncTask<List<ScanModel>>() {
            @Override
            protected List<ScanModel> doInBackground(Void... params) {
                // Loads this feed's scans newest first by the scan-date sort column, passing the
                // guest-scan flag and the demo-data preference; the remaining arguments are fixed
                // for this screen.
                return scanStorage.getScans(ScanHistoryViewOnlyActivity.this, currentFeedModel.getId(), null, scanStorage.getSortByScanDate() + " desc", -1, isAllowGuestScans, false, getPrefs().isAllowDemoData(), 1);
            }

            @Override
            protected void onPostExecute(List<ScanModel> scanModels) {
                super.onPostExecute(scanModels);
                // The list is stored before the adapter is built, because the adapter reads
                // scanModels directly rather than holding its own list.
                ScanHistoryViewOnlyActivity.this.scanModels = scanModels;
                // Every scan starts collapsed.
                for (ScanModel scanModel : scanModels) {
                    scanDetailsExpanded.put(scanModel, false);
                }
                scanHistoryAdapter = new ScanHistoryAdapter(getLayoutInflater());
                list.setAdapter(scanHistoryAdapter);
                showLoading(false);
                setWorking(false);
            }
        });
    }

    /**
     * Adapter over the activity's scanModels field; getData, getCount and getItem all read that
     * field, so the scans must be loaded before the adapter is attached.
     */
    public class ScanHistoryAdapter extends BaseAdapter<List<ScanModel>> {
        private LayoutInflater inflater;

        public ScanHistoryAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public List<ScanModel> getData() {
            return scanModels;
        }

        @Override
        protected void setInternalData(List<ScanModel> data) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder reuse: child views are looked up only for a newly inflated row; a
            // recycled row gives back the cached holder from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_scan_history, parent, false);
                holder = new ViewHolder();
                holder.time = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.time);
                holder.value = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.value);
                holder.type = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.type);
                holder.taste = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.taste);
                holder.location = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.location);
                holder.emptyNote = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.empty);
                holder.notEmptyNote = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.not_empty);
                holder.note = com.jalvotec.android.common.utils.ViewUtils.viewById(convertView, R.id.noteIndicator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ScanModel scanModel = scanModels.get(position);

            // Resets fields that a recycled row may still show from another scan.
            holder.taste.setVisibility(View.GONE);
            holder.location.setText("");

            // Only collapsed scans have their panels hidden. An expanded scan keeps whichever
            // panel is currently open, or opens one if the row had none, so expansion survives
            // row recycling.
            if (!scanDetailsExpanded.get(scanModel)) {
                holder.note.setVisibility(View.GONE);
                holder.emptyNote.setVisibility(View.GONE);
                holder.notEmptyNote.setVisibility(View.GONE);
            } else if (holder.emptyNote.getVisibility() != View.VISIBLE && holder.notEmptyNote.getVisibility() != View.VISIBLE) {
                holder.emptyNote.setVisibility(View.VISIBLE);
            }

            setupDateTime(holder, scanModel);

            AnalyzeResponseModel scanResultModel;
            FacetsModel facetsModel = null;
            try {
                // Rebuilds the analysis result from the stored JSON and wraps it in facets for the
                // current feed; a parse failure is logged to Crashlytics.
                scanResultModel = (AnalyzeResponseModel) ConsumerModelParser.getInstance().parse(scanModel.getScanResultModel().getJson());
                facetsModel = new FacetsModel(currentFeedModel, scanResultModel);
            } catch (ModelParserException e) {
                Crashlytics.logException(e);
            }

            MainEstimationAttributesFacetModel scanInfoMainFacet = FacetsManager.getInstance().getMainEstimationModel(facetsModel);
            FeedModel feedModel = (FeedModel) Repository.getInstance().get(ScanHistoryViewOnlyActivity.this, "feed");
            // The first attribute of the main estimation facet supplies both the parameter name
            // for the configuration lookup and the value used for coloring.
            EstimationAttributeModel estimationAttributeModel = (EstimationAttributeModel) scanInfoMainFacet.getEstimationAttributeModels().get(0);
            ParameterConfigModel parameterConfig = AppletConfigurations.getParameterConfiguration(ScanHistoryViewOnlyActivity.this, feedModel, estimationAttributeModel.getName());
            // Range matching uses the rounded value; for example, if the configuration rounds to
            // one decimal, a raw 4.96 becomes 5.0 and matches a range starting at 5 rather than
            // one ending at 5.
            double resultValue = Double.valueOf(ResultParamUtils.round(Double.valueOf(estimationAttributeModel.getValue()), parameterConfig));

            holder.value.setText(ModelUIManager.getInstance().getLastScanStringRow(ScanHistoryViewOnlyActivity.this, feedModel, scanInfoMainFacet));
            // Produce feeds color by the feed's four-value ranges and body-fat feeds by ranges
            // chosen from the stored patient age and gender; any other feed type throws.
            if (AppletsConstants.isProduceSelector(currentFeedModel.getInternalName())) {
                // Setup Fruit ranges
                List<Range> listOrangeRanges = AppletConfigurations.getFourValueRanges(getActivity(), currentFeedModel);

                //Setting the Right Range Color
                setupRangeColor(holder, resultValue, listOrangeRanges);
                updateScanNote(convertView, scanModel, holder);

            } else if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {

                // get patient age
                ScanAttributeModel patientAgeAttribute = scanStorage.getScanAttribute(getActivity(), currentFeedModel.getId(), scanModel.getId(), "age");
                // Defaults used when the scan has no stored age or gender attribute.
                int patientAge = 25;
                if (patientAgeAttribute != null) {
                    patientAge = patientAgeAttribute.getValueAsInt();
                }

                // get patient gender
                ScanAttributeModel patientGenderAttribute = scanStorage.getScanAttribute(getActivity(), currentFeedModel.getId(), scanModel.getId(), "gender");
                String patientGender = "FEMALE";
                if (patientGenderAttribute != null) {
                    patientGender = patientGenderAttribute.getValue();
                }

                // Only the exact value "MALE" selects the male ranges; anything else, including
                // the default, is treated as not male.
                List<Range> listBodyFatRanges = AppletConfigurations.BodyFat.getBodyFatRanges(getActivity(), patientAge, patientGender.equals("MALE"));

                //Setting the Right Range Color
                setupRangeColor(holder, resultValue, listBodyFatRanges);
                updateScanNote(convertView, scanModel, holder);
            } else {
                throw new UnsupportedOperationException("screen only valid for produce and body fat (ranges)");
            }

            return convertView;
        }

        /**
         * Picks a format by whether the scan's date is today; in an English locale a scan from
         * this afternoon shows like "03:15 PM" and an older one like "Mar 07".
         */
        private void setupDateTime(ViewHolder holder, ScanModel scanModel) {
            SimpleDateFormat dateFormat;
            Date date = DateUtils.toDate(scanModel.getDate());
            if (android.text.format.DateUtils.isToday(date.getTime())) {
                dateFormat = TODAY_DATE_FORMAT;
            } else {
                dateFormat = NOT_TODAY_DATE_FORMAT;
            }

            holder.time.setText(dateFormat.format(date));
        }

        /**
         * Both formats are built when the adapter is created, using the language getLocale returns
         * at that moment.
         */
        final SimpleDateFormat TODAY_DATE_FORMAT = new SimpleDateFormat("hh:mm aa", getLocale());

        final SimpleDateFormat NOT_TODAY_DATE_FORMAT = new SimpleDateFormat("MMM dd", getLocale());

        /**
         * Tints the row's dot with the first range whose half-open interval [min, max) holds the
         * value. With ranges [0,5) and [5,10), a value of 7 gets the second color, -1 gets the
         * first and 10 gets the last. A value falling in a gap between two non-adjacent ranges
         * stays white.
         */
        private void setupRangeColor(ViewHolder holder, double resultValue, List<Range> ranges) {

            holder.type.setImageResource(R.drawable.tomato_log_dot_brix_average);
            // Mutating makes the tint apply only to this row's drawable instead of the state
            // shared by drawables loaded from the same resource.
            holder.type.getDrawable().mutate();

            // White comes first, so a recycled row never keeps an earlier scan's color when no
            // range matches.
            DrawableCompat.setTint(holder.type.getDrawable(), getResources().getColor(R.color.white));

            for (Range range : ranges) {
                if (resultValue >= range.getMin() && resultValue < range.getMax()) {
                    DrawableCompat.setTint(holder.type.getDrawable(), range.getColor());
                    return;
                }
            }

            //Setting First and Last color if out of range
            if (resultValue < ranges.get(0).getMin()) {
                DrawableCompat.setTint(holder.type.getDrawable(), ranges.get(0).getColor());
            } else if (resultValue >= ranges.get(ranges.size() - 1).getMax()) {
                DrawableCompat.setTint(holder.type.getDrawable(), ranges.get(ranges.size() - 1).getColor());
            }
        }

        /**
         * Cached child views of one row, stored in the row view's tag.
         */
        private class ViewHolder {
            TextView time;
            TextView value;
            ImageView type;
            ImageView taste;
            TextView location;
            RelativeLayout note;
            RelativeLayout emptyNote;
            RelativeLayout notEmptyNote;
        }

        @Override
        public int getCount() {
            return scanModels.size();
        }

        @Override
        public Object getItem(int position) {
            return scanModels.get(position);
        }
    }

    /**
     * Duration handed to ViewUtils expand and collapse for the detail panels.
     */
    private static final int DURATION = 250;

    /**
     * Binds the detail panel for one row. A scan counts as having content when its first note has
     * non-empty text or it has at least one image. That choice decides which of the two panels is
     * used, whether the note indicator shows, and what the row and panel click handlers do.
     * Handlers are reassigned on every bind because the row view may be recycled for another scan.
     */
    private void updateScanNote(final View v, final ScanModel scanModel, final ScanHistoryAdapter.ViewHolder holder) {
        ScanAttributeModel scanAttributeModelNote = null;
        String note = NO_IMAGES;
        // Only the first stored note attribute is used; its model is kept so it can be passed to
        // the note editor.
        List<ScanAttributeModel> scanNotes = scanModel.getAttributeModels().get("note");
        if (scanNotes != null && !scanNotes.isEmpty()) {
            note = scanNotes.get(0).getValue();
            scanAttributeModelNote = scanNotes.get(0);
        }
        final List<ScanAttributeModel> images = scanModel.getAttributeModels().get("image");

        if (StringUtils.isEmpty(note) && (images == null || images.isEmpty())) {
            // INVISIBLE rather than GONE keeps the indicator's layout space.
            holder.note.setVisibility(View.INVISIBLE);

            // If this recycled row had the content panel open, the open state moves to the empty
            // panel so the row stays expanded.
            if (holder.notEmptyNote.getVisibility() == View.VISIBLE) {
                holder.emptyNote.setVisibility(View.VISIBLE);
                holder.notEmptyNote.setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps toggle the empty panel and keep scanDetailsExpanded in step, so
                    // getView can restore the state after recycling.
                    if (holder.emptyNote.getVisibility() == View.GONE) {
                        scanDetailsExpanded.put(scanModel, true);

                        ViewUtils.expand(holder.emptyNote, DURATION);

                        // each time a scan item is expanded we need to count it on analytics, only the first time!
                        if (!scanDetailsExpandedOnce.contains(scanModel)) {
                            analyticsPrefs.incProduceSelectorScanLogClicked(1);
                            scanDetailsExpandedOnce.add(scanModel);
                        }

                    } else {
                        scanDetailsExpanded.put(scanModel, false);

                        ViewUtils.collapse(holder.emptyNote, DURATION);
                    }

                }
            });

            holder.emptyNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddScanNoteActivity.class);
                    intent.putExtra("theme", theme);

                    intent.putExtra("scan.model", scanModel);
                    intent.putExtra("feed.id", scanModel.getFeedId());
                    intent.putExtra("scan.id", scanModel.getId());

                    // The tapped scan is remembered so the editor's result lands on it;
                    // onActivityResult checks the same request code 1014.
                    currentScanModel = scanModel;
                    getActivity().startActivityForResult(intent, 1014);
                }
            });

        } else {
            holder.note.setVisibility(View.VISIBLE);

            // Mirror of the empty case: an open empty panel is swapped for the content panel.
            if (holder.emptyNote.getVisibility() == View.VISIBLE) {
                holder.notEmptyNote.setVisibility(View.VISIBLE);
                holder.emptyNote.setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.notEmptyNote.getVisibility() == View.GONE) {
                        scanDetailsExpanded.put(scanModel, true);

                        ViewUtils.expand(holder.notEmptyNote, DURATION);

                        // each time a scan item is expanded we need to count it on analytics, only the first time!
                        if (!scanDetailsExpandedOnce.contains(scanModel)) {
                            analyticsPrefs.incProduceSelectorScanLogClicked(1);
                            scanDetailsExpandedOnce.add(scanModel);
                        }

                    } else {
                        scanDetailsExpanded.put(scanModel, false);

                        ViewUtils.collapse(holder.notEmptyNote, DURATION);
                    }

                }
            });

            // The content panel's children are looked up from the row view itself, not taken from
            // the holder.
            ImageView image = ViewUtils.viewById(v, R.id.image);
            TextView imageCount = ViewUtils.viewById(v, R.id.imageCount);
            TextView notePreview = ViewUtils.viewById(v, R.id.note);
            ImageView editNote = com.jalvotec.android.common.utils.ViewUtils.viewById(v, R.id.editNote);
            // The edit icon is hidden here; tapping the panel itself opens the editor.
            editNote.setVisibility(View.GONE);

            notePreview.setText(note);

            final GradientDrawable background = (GradientDrawable) image.getBackground();
            // The border width is converted from the constant with ViewUtils.toDp and drawn in the
            // theme color.
            background.setStroke(ViewUtils.toDp(getActivity(), SCAN_IMAGE_BORDER_WIDTH), Color.parseColor(theme));

            final ScanAttributeModel finalScanAttributeModelNote = scanAttributeModelNote;
            if (images != null && !images.isEmpty()) {
                String imagePath = images.get(0).getValue();

                // A value that is not a valid URL is treated as a local file path and decoded
                // here; URLs go to ImageFetcher instead.
                if (!URLUtil.isValidUrl(images.get(0).getValue())) {
                    try {
                        final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        // A sample size of 4 decodes at a quarter of the width and height, one
                        // sixteenth of the pixels, which keeps the thumbnail's memory small.
                        bitmapFactoryOptions.inSampleSize = 4;
                        final Drawable imageDrawable = image.getDrawable();
                        imageDrawable.setColorFilter(null);
                        image.setImageBitmap(BitmapFactory.decodeFile(imagePath, bitmapFactoryOptions));

                    } catch (Exception e) {
                    }
                } else {
                    ImageFetcher.fetch(this, imagePath, image);
                }

                // Removes any tint left on a recycled row by the no-image placeholder branch, so
                // the photo shows in its own colors.
                if (image.getDrawable() != null) {
                    DrawableCompat.setTintList(image.getDrawable(), null);
                }

                imageCount.setVisibility(View.VISIBLE);
                // The counter reads for example "1/3" for three images; a single image gets empty
                // text.
                if (images.size() > 1) {
                    imageCount.setText(ONE_OUT_OF + images.size());

                } else {
                    imageCount.setText(NO_IMAGES);
                }

            } else {
                // With no images, a placeholder square is tinted with a color built from the theme
                // string and the counter is hidden.
                image.setImageResource(R.drawable.white_square);
                DrawableCompat.setTint(image.getDrawable(), Color.parseColor("#4C" + theme.substring(1)));
                imageCount.setVisibility(View.GONE);
            }

            // Unlike the empty case, the existing note model and image list are passed, so the
            // editor opens with them.
            holder.notEmptyNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddScanNoteActivity.class);
                    intent.putExtra("theme", theme);

                    intent.putExtra("scan.model", scanModel);
                    intent.putExtra("feed.id", scanModel.getFeedId());
                    intent.putExtra("scan.id", scanModel.getId());
                    intent.putExtra("note", finalScanAttributeModelNote);
                    intent.putExtra("images", (Serializable) images);

                    currentScanModel = scanModel;
                    getActivity().startActivityForResult(intent, 1014);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results carrying the note editor's request code; any other result goes to
        // super.
        if (requestCode == 1014 && resultCode == RESULT_OK) {
            // Nothing is updated if no scan was remembered or the list was never built.
            if (currentScanModel == null || scanHistoryAdapter == null) {
                return;
            }
            // The returned note and images replace the scan's earlier attribute lists in memory;
            // the note is wrapped in a one-element list to match the map's shape.
            ScanAttributeModel scanAttributeModelNote = (ScanAttributeModel) data.getSerializableExtra("note");

            List<ScanAttributeModel> scanNotes = new ArrayList<>();
            scanNotes.add(scanAttributeModelNote);
            currentScanModel.getAttributeModels().put("note", scanNotes);

            List<ScanAttributeModel> scanImages = (List<ScanAttributeModel>) data.getSerializableExtra("images");
            currentScanModel.getAttributeModels().put("image", scanImages);

            // Rebinding the rows lets updateScanNote pick the right panel and a fresh preview for
            // the edited scan.
            scanHistoryAdapter.notifyDataSetChanged();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the language code saved under "selected.language". It falls back to the first entry of
     * Global.SUPPORTED_LANGUAGES both when nothing is saved and when the saved code is not in that
     * list.
     */
    @NonNull
    private Locale getLocale() {
        Prefs translationPrefs = new Prefs(this);
        String language = translationPrefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
        if (!Global.SUPPORTED_LANGUAGES.contains(language)) {
            language = Global.SUPPORTED_LANGUAGES.get(0); // default
        }

        return new Locale(language);
    }
}
