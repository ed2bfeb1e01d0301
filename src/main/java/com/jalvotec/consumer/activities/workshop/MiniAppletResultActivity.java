/*
 * Shows the outcome of one workshop test scan, read as a serialized model from the launching
 * intent. An error model becomes an error facet over the content. A test result is matched by name
 * against the workshop's enum items and samples, or treated as an outlier when its winning value
 * is empty. Both result paths fill otherRecords and resultRecords, then call initChart and
 * drawChart, which builds line datasets on a background task and plots them. Sharing renders the
 * shareable view to a PNG and hands it to ShareHelper, and onActivityResult ends the loading state
 * when that share returns.
 */
package com.jalvotec.consumer.activities.workshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.ModelResultModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.TestModelResultModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.ShareHelper;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HowToScanActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.ShareUtils;
import com.jalvotec.consumer.widgets.ErrorFacetView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class MiniAppletResultActivity extends BaseScioAwareActivity {

    /**
     * Passed to ShareHelper.share; onActivityResult matches it to clear the working and loading
     * flags when the share flow returns.
     */
    private static final int SHARE_REQUEST_CODE = 334;
    /**
     * Above this many spectra, drawChart switches the X animation set in initChart (1000 ms) to 0.
     */
    private static final int MAX_SPECTRUMS_TO_ANIMATE = 100;
    /**
     * If drawChart collects more holders than this, the chart is cleared instead of drawn.
     */
    private static final int MAX_SPECTRUMS_TO_SHOW = 100000;
    /**
     * Scales both the smallest and largest plotted value to leave room on the y-axis; min -2 and
     * max 5 give an axis from -2.2 to 5.5.
     */
    private static final float SPECTRUM_MIN_MAX_EXPAND = 1.10f;
    /**
     * Only every tenth point of a processed spectrum is plotted; a 331-point spectrum yields
     * entries at x = 0, 10, …, 330, which is 34 entries.
     */
    private static final int SPECTRUM_STEPS = 10;
    /**
     * Grey is used for other samples' records; the current scan is drawn in black and thicker.
     */
    private static final int GRAPH_OTHERS_COLOR = Color.parseColor("#E1E1E1");
    private static final int GRAPH_CURRENT_SCAN_COLOR = Color.parseColor("#000000");

    private LinearLayout content;
    private CircleImageView image;
    private TextView value;
    private LineChart chart;
    private TextView collectionName;
    private ImageView collectionImage;

    private WorkshopModel workshopModel;
    private TestModelResultModel responseTestModel;
    private ErrorFacetView errorTooltip;
    private EnumItemModel currentEnumItem;
    private SampleModel currentSample;
    /**
     * Collects records of every sample not matching the winner, or of all samples on the outlier
     * path; drawChart plots them in grey.
     */
    private RecordsModel otherRecords = new RecordsModel();
    /**
     * Records of the matched sample, drawn in its color; it stays null on the outlier path, so
     * drawChart skips that block.
     */
    private RecordsModel resultRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The workshop must be loaded before the result handlers run, because they read its enum
        // items, samples and collection.
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        setContentView(R.layout.activity_mini_applet_result);
        setupUI();
        // Any extra that is not a TestModelResultModel is handled as a BaseErrorModel.
        BaseModel model = (BaseModel) getIntent().getSerializableExtra("record.model");
        if (model instanceof TestModelResultModel) {
            handleSuccessResponse((TestModelResultModel) model);
        } else {
            ((View) viewById(R.id.share)).setVisibility(View.INVISIBLE);
            addErrorTooltip((BaseErrorModel) model);
        }
    }

    private void setupUI() {
        content = viewById(R.id.content);
        chart = viewById(R.id.chart);
        image = viewById(R.id.image);
        image.setDrawingCacheEnabled(true);
        value = viewById(R.id.value);
    }

    @Override
    public void setupContextualSettings() {
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(new ContextualSettingsItem(R.drawable.menu_icon_help, getString(R.string.how_to_scan), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MiniAppletResultActivity.this, HowToScanActivity.class));
            }
        }));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getHelpMenuItem(this));
    }

    private void handleSuccessResponse(TestModelResultModel model) {
        responseTestModel = model;
        // The winner is the value of the first model result in the response.
        String winnerStr = ((ModelResultModel) responseTestModel.getModelsResultModel().getModels().get(0)).getValue();
        if (!StringUtils.isEmpty(winnerStr)) {
            if (workshopModel.getEnumModel() != null && workshopModel.getEnumModel().getEnumItemModels() != null) {
                for (EnumItemModel item : workshopModel.getEnumModel().getEnumItemModels()) {
                    // Matching is by exact name; the first enum item with the winner's name is
                    // used, and its photo is loaded into the round image.
                    if (item.getName().equals(winnerStr)) {
                        currentEnumItem = item;
                        ImageFetcher.fetch(this, item.getPhoto(), image, R.drawable.home_default_icon, R.drawable.home_default_icon);
                        break;
                    }
                }

                // Posting defers the error dialog to the UI queue of the content view; returning
                // here leaves the chart undrawn when the winner is not a known item.
                if (currentEnumItem == null) {
                    content.post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorUtils.showGeneralError(MiniAppletResultActivity.this, getString(R.string.failed_to_get_applet_result), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }
                    });
                    return;
                }

                // Splits records by sample name: the matching sample supplies currentSample and
                // resultRecords, and every other sample's records are added to otherRecords. If
                // several samples share the name, the last one wins.
                for (SampleModel sampleModel : workshopModel.getSamples()) {
                    if (sampleModel.getName().equals(currentEnumItem.getName())) {
                        currentSample = sampleModel;
                        resultRecords = sampleModel.getRecordsModel();
                    } else {
                        otherRecords.getRecords().addAll(sampleModel.getRecordsModel().getRecords());
                    }
                }
                ((View) viewById(R.id.topSection)).setBackgroundColor(currentSample.getColor());
                value.setText(currentEnumItem.getName());
                CollectionModel collectionModel = workshopModel.getCollectionModel();
                collectionName = viewById(R.id.collectionName);
                collectionName.setText(collectionModel.getName());
                collectionImage = viewById(R.id.collectionImage);
                ImageFetcher.fetch(this, collectionModel.getPhotoUrl(), collectionImage, R.drawable.home_default_icon, R.drawable.home_default_icon);
                // initChart must run before drawChart so its settings are in place before data is
                // set, and drawChart may then override its animation.
                initChart();
                drawChart();
            } else {
                ErrorUtils.showGeneralError(MiniAppletResultActivity.this, getString(R.string.failed_to_get_applet_result), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }

        } else {
            // An empty winner value is treated as an outlier scan.
            handleOutlier();
        }
    }

    /**
     * Hides share and the top section and shows the outlier section. All samples' records go to
     * otherRecords in grey, and with resultRecords null the chart shows only those plus the
     * current scan.
     */
    private void handleOutlier() {
        ((View) viewById(R.id.share)).setVisibility(View.INVISIBLE);
        ((View) viewById(R.id.outlierSection)).setVisibility(View.VISIBLE);
        ((View) viewById(R.id.topSection)).setVisibility(View.GONE);

        for (SampleModel sampleModel : workshopModel.getSamples()) {
            otherRecords.getRecords().addAll(sampleModel.getRecordsModel().getRecords());
        }
        CollectionModel collectionModel = workshopModel.getCollectionModel();
        collectionName = viewById(R.id.collectionName);
        collectionName.setText(collectionModel.getName());
        collectionImage = viewById(R.id.collectionImage);
        ImageFetcher.fetch(this, collectionModel.getPhotoUrl(), collectionImage, R.drawable.home_default_icon, R.drawable.home_default_icon);
        initChart();
        drawChart();
    }

    @Override
    public void clickHandler(View view) {
        // Test signals the caller with RESULT_FIRST_USER; edit opens ItemsEditorActivity with
        // edit.collection set and returns RESULT_CANCELED.
        switch (view.getId()) {
            case R.id.share:
                startShareActivity();
                break;
            case R.id.test:
                setResult(Activity.RESULT_FIRST_USER);
                finish();
                break;
            case R.id.edit:
                Intent intent = new Intent(this, ItemsEditorActivity.class);
                intent.putExtra("edit.collection", true);
                startActivity(intent);
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the share request is handled here; all other request codes go to the base class.
        if (requestCode == SHARE_REQUEST_CODE) {
            setWorking(false);
            showLoading(false);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the working and loading state, then posts the capture to the content view's queue so it
     * runs on the UI thread after the pending work there.
     */
    private void startShareActivity() {
        setWorking(true);
        showLoading(true);
        content.post(new Runnable() {
            @Override
            public void run() {
                // The millisecond timestamp names the image, and the same name is then resolved
                // under Global.BASE_DIR to build the File passed to ShareHelper.
                String fileName = System.currentTimeMillis() + "_share.png";
                FeedModel feed = (FeedModel) Repository.getInstance().get(MiniAppletResultActivity.this, "feed");
                boolean imageCreated = ShareUtils.getShareImageWithoutTop(MiniAppletResultActivity.this, feed.getTheme(), fileName, viewById(R.id.shareable));
                setWorking(false);
                showLoading(false);
                // If the image could not be created, a canceled share is reported and a popup is
                // shown without starting the share flow.
                if (!imageCreated) {
                    sendShareAnalytics(false);
                    showMessagePopup(getString(R.string.failed_to_share_title), getString(R.string.failed_to_share_message), null, null, false);
                    return;
                }

                String message = MiniAppletResultActivity.this.getString(R.string.share_message_text_workshop_result);
                File file = new File(Global.BASE_DIR, fileName);
                // The listener reports the chosen channel as a sent share, or reports a cancel
                // when nothing was shared.
                ShareHelper.share(MiniAppletResultActivity.this, "com.jalvotec.consumer", SHARE_REQUEST_CODE, file, message, new ShareHelper.OnShareListener() {
                    @Override
                    public void onShare(String channel) {
                        sendShareAnalytics(channel);
                    }

                    @Override
                    public void onNotShare() {
                        sendShareAnalytics(false);
                    }
                });

            }
        });
    }

    @Override
    public void onScioButton() {
        // After the base handling, the activity finishes with RESULT_FIRST_USER, the same result
        // as the test button.
        super.onScioButton();
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    /**
     * Hides axes, labels, legend, description, borders and grid, and turns off touch and zoom so
     * the chart is display only. The 1000 ms X animation is the default that drawChart drops for
     * large sets.
     */
    private void initChart() {
        chart.getXAxis().setEnabled(false);

        final YAxis yAxis = chart.getAxisLeft();

        chart.getAxisRight().setEnabled(false);
        yAxis.setEnabled(false);

        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getXAxis().setDrawLabels(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.setDescription(null);

        chart.setDrawBorders(false);
        chart.setDrawGridBackground(false);

        chart.setNoDataText("");

        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.WHITE);

        chart.animateX(1000);

        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setTouchEnabled(false);

    }

    /**
     * The background step builds holders in a fixed order: grey records of other samples, then the
     * matched sample's records in its color, then the current scan in black with width 3. The
     * current scan is added last, so it comes after the others in the data.
     */
    private void drawChart() {
        Performance.start("drawChart", null);
        SimpleAsyncTask.execute(new SimpleAsyncTask<Void>() {
            // Filled in doInBackground and read in onPostExecute; the task object is the only
            // owner.
            private LinkedList<SpectrumHolderModel> spectrumHolderModels = new LinkedList<SpectrumHolderModel>();
            // Taken from the first record that has a spectrum, checking other samples' records
            // before the matched sample's.
            private WaveLengthModel waveLengthModel = null;

            @Override
            protected void onPreExecute() {
                showLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (otherRecords != null && otherRecords.getRecords().size() > 0) {
                    int size = otherRecords.getRecords().size();
                    if (size == 0) {
                        return null;
                    }
                    for (int i = 0; i < size; i++) {
                        RecordModel recordModel = otherRecords.getRecords().get(i);
                        // Null records and records without a spectrum are skipped, so the holder
                        // count can be smaller than the record count.
                        if (recordModel == null || recordModel.getSpectrum() == null) {
                            continue;
                        }
                        if (waveLengthModel == null)
                            waveLengthModel = recordModel.getWaveLengths();
                        SpectrumHolderModel spectrumHolderModel = new SpectrumHolderModel();
                        spectrumHolderModel.setSpectrum(recordModel.getSpectrum());
                        spectrumHolderModel.setColor(GRAPH_OTHERS_COLOR);
                        spectrumHolderModel.setRecord(recordModel);
                        spectrumHolderModels.add(spectrumHolderModel);
                    }
                }
                if (resultRecords != null && resultRecords.getRecords().size() > 0) {
                    int size = resultRecords.getRecords().size();
                    if (size == 0) {
                        return null;
                    }
                    for (int i = 0; i < size; i++) {
                        RecordModel recordModel = resultRecords.getRecords().get(i);
                        if (recordModel == null || recordModel.getSpectrum() == null) {
                            continue;
                        }
                        if (waveLengthModel == null)
                            waveLengthModel = recordModel.getWaveLengths();
                        SpectrumHolderModel spectrumHolderModel = new SpectrumHolderModel();
                        spectrumHolderModel.setSpectrum(recordModel.getSpectrum());
                        spectrumHolderModel.setColor((currentSample.getColor()));
                        spectrumHolderModel.setRecord(recordModel);
                        spectrumHolderModels.add(spectrumHolderModel);
                    }
                }
                // The current scan has no record attached; it is added only when the response
                // carries a spectrum.
                if (responseTestModel != null && responseTestModel.getSpectrum() != null) {
                    SpectrumHolderModel currentSpectrum = new SpectrumHolderModel();
                    currentSpectrum.setSpectrum(responseTestModel.getSpectrum());
                    currentSpectrum.setColor((GRAPH_CURRENT_SCAN_COLOR));
                    currentSpectrum.setWidth(3f);
                    spectrumHolderModels.add(currentSpectrum);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The activity may have gone away while the task ran, so the view is not touched
                // then.
                if (!isActivityActive())
                    return;

                // Too many spectra, or none at all, leave an empty chart; the loading indicator is
                // still cleared below.
                if (spectrumHolderModels != null && spectrumHolderModels.size() > MAX_SPECTRUMS_TO_SHOW) {
                    chart.clear();
                    chart.invalidate();
                } else if (spectrumHolderModels == null || spectrumHolderModels.size() == 0) {
                    chart.clear();
                    chart.invalidate();
                } else {
                    float startX = 17;
                    float steps = 1;
                    if (waveLengthModel != null) {
                        startX = waveLengthModel.getStart() + 17;
                        steps = waveLengthModel.getSteps();
                    }

                    ArrayList<ILineDataSet> sets = new ArrayList<>();
                    int size = spectrumHolderModels.size();
                    if (size > MAX_SPECTRUMS_TO_ANIMATE) {
                        chart.animateX(0);
                    }

                    // min and max start at 0, so the y range always includes zero, even when every
                    // value is positive or every value is negative.
                    int pointsNumber = 0;
                    float min = 0;
                    float max = 0;
                    for (int i = 0; i < size; i++) {
                        SpectrumHolderModel spectrumRecord = spectrumHolderModels.get(i);
                        if (spectrumRecord == null) {
                            continue;
                        }
                        ArrayList<Entry> entries = new ArrayList<>();
                        // Each spectrum passes through MathUtils.raw and then MathUtils.process.
                        // The longest processed length is kept in pointsNumber.
                        double spectrum[] = MathUtils.process(MathUtils.raw(spectrumRecord.getSpectrum()));

                        chart.getAxisRight().setEnabled(false);
                        chart.getAxisRight().setDrawLabels(false);

                        if (spectrum.length > pointsNumber) {
                            pointsNumber = spectrum.length;
                        }

                        // The x value of each entry is the index j in the processed spectrum.
                        // Infinite values are skipped and do not affect min or max.
                        for (int j = 0; j < spectrum.length; j += SPECTRUM_STEPS) {
                            float fY = (float) spectrum[j];
                            if (Float.isInfinite(fY))
                                continue;
                            if (fY < min)
                                min = fY;
                            if (fY > max)
                                max = fY;
                            entries.add(new Entry(j, fY));
                        }

                        // The dataset label is just the holder index, since the legend is hidden.
                        LineDataSet set = new LineDataSet(entries, "" + i);
                        set.setColor(spectrumRecord.getColor());
                        set.setLineWidth(spectrumRecord.getWidth());
                        set.setDrawCircles(false);
                        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        set.setDrawHighlightIndicators(false);
                        sets.add(set);
                    }

                    ArrayList<String> xVals = new ArrayList<String>();

                    for (int i = 0; i < pointsNumber; i++) {
                        xVals.add((startX + (i * steps)) + "");
                    }

                    LineData data = new LineData(sets);
                    data.setDrawValues(false);

                    chart.setData(data);
                    chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

                    // Both bounds are scaled by the same factor, so a range of 0 to 4 becomes 0 to
                    // 4.4.
                    chart.getAxisLeft().setAxisMinimum(min * SPECTRUM_MIN_MAX_EXPAND);
                    chart.getAxisLeft().setAxisMaximum(max * SPECTRUM_MIN_MAX_EXPAND);

                    chart.invalidate();

                    chart.setVisibility(View.VISIBLE);

                    // The working flag is cleared only when data was drawn, while loading is
                    // hidden on every path.
                    setWorking(false);
                }
                showLoading(false);
                Performance.end("drawChart");
            }
        });

    }

    /**
     * A cancel or failure is recorded with an empty channel.
     */
    private void sendShareAnalytics(boolean shareOrCancel) {
        sendShareAnalytics(shareOrCancel, "");
    }

    /**
     * A share through a channel always counts as sent.
     */
    private void sendShareAnalytics(String channel) {
        sendShareAnalytics(true, channel);
    }

    /**
     * send_by is set only for a sent share. is_sent is "send" or "canceled", and applet_name is
     * fixed to mini_applet.
     */
    private void sendShareAnalytics(boolean shareOrCancel, String channel) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Shared");
        if (shareOrCancel) {
            event.setValue("send_by", channel);
        }
        event.setValue("applet_name", "mini_applet");
        event.setValue("is_sent", shareOrCancel ? "send" : "canceled");
    }


    /**
     * Builds a facet from the error's type and from the message that ErrorUtils maps for it.
     */
    private void addErrorTooltip(BaseErrorModel body) {
        ErrorFacetModel errorFacetModel = new ErrorFacetModel();
        errorFacetModel.setErrorType(body.getErrorType());
        errorFacetModel.setErrorMessage(ErrorUtils.mapErrorMessage(this, body));
        addErrorTooltip(errorFacetModel);
    }

    /**
     * The facet is inserted as the first child of content, and the main section is hidden, so only
     * the error remains visible.
     */
    private void addErrorTooltip(ErrorFacetModel errorFacetModel) {
        errorTooltip = new ErrorFacetView(getActivity());
        errorTooltip.setData(errorFacetModel);
        content.addView(errorTooltip, 0);
        viewById(R.id.main).setVisibility(View.GONE);
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }
}
