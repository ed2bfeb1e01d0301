/*
 * Shows the onboarding results after the user's first scan: it marks onboarding done, takes the
 * first spectrum facet from the FacetsModel passed as "record.model", and plots its processed
 * reflectance as a bare, non-interactive line chart. Buttons and a text link open an example
 * screen, go to HomeActivity, or share an image of the "shareble" view through ShareHelper.
 * Analytics are loaded in onCreate with the time since the scan explainer started, updated by
 * clicks and disconnects, and saved in onPause and when the start button is tapped.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.common.widgets.ShareHelper;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.MathUtils;
import com.jalvotec.consumer.utils.ShareUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.util.ArrayList;

public class OnBoarding7ScanResultsActivity extends BaseScioAwareActivity {

    private LinkableTextView explain;

    private SpectrumFacetModel spectrumFacetModel;
    private LineChart chart;
    private AnalyticsPrefs analyticsPrefs;
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        analyticsPrefs = new AnalyticsPrefs(this);
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();
        // Elapsed milliseconds since the explainer screen stamped timeStartedScan; e.g. stamped at
        // 10,000 and now 70,000 gives 60,000.
        onboardingAnalytics.timeTookFromMyFirstScanToCongradulationScreen = System.currentTimeMillis() - onboardingAnalytics.timeStartedScan;

        // Onboarding is marked done as soon as results appear, before the user taps anything.
        OnBoardingManager.updateState(this, "done");

        FacetsModel model = (FacetsModel) getIntent().getSerializableExtra("record.model");
        // Takes the first facet of either spectrum type and stops; if none matches,
        // spectrumFacetModel stays null and drawChart clears the chart instead.
        for (FacetModel facetModel : model.getFacets()) {
            if (facetModel.getType().equals("SpectrumFacet") || facetModel.getType().equals("SpectrometerSpectrumFacet")) {
                spectrumFacetModel = (SpectrumFacetModel) facetModel;
                break;
            }
        }

        super.onCreate(savedInstanceState);
        // Parsing happens before super.onCreate; the title bar is hidden before the layout is set.
        getTitleBarView().hide();
        setContentView(R.layout.activity_onboarding_scan_results);

        explain = (LinkableTextView) viewById(R.id.explain);
        // Tapping the link text runs showExample, the same action as the question button.
        explain.setActionText(
                getString(R.string.onboarding_result_ready_to_go_link),
                getResources().getColor(R.color.onboarding_link),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExample();
                    }
                });

        // initChart must run first because drawChart uses the chart field it assigns.
        initChart();
        drawChart();
    }

    @Override
    protected void onPause() {
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        if (wasConnected) {
            onboardingAnalytics.numberOfTimesScioDisconnected++;
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.question: {
                showExample();
                break;
            }
            case R.id.start: {
                // The elapsed time and "start app" termination are saved here immediately, since
                // finish follows.
                onboardingAnalytics.timeFromStartToEnd = System.currentTimeMillis() - onboardingAnalytics.timeStarted;
                onboardingAnalytics.terminatedBy = "start app";
                analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);

                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.share: {
                // Counts every share tap, before knowing whether the share succeeds or is
                // canceled.
                onboardingAnalytics.numberOfShares++;
                share();
                break;
            }
            default: {
                super.clickHandler(view);
            }
        }
    }

    /**
     * Marks the question as clicked and opens the example screen without finishing, so back
     * returns here.
     */
    private void showExample() {
        onboardingAnalytics.isClickedQuestionMark = true;
        Intent intent = new Intent(OnBoarding7ScanResultsActivity.this, OnBoardingScioScanExampleActivity.class);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void setupContextualSettings() {}



    /**
     * Hides all axes, labels, legend and description, draws a grey border on white, animates along
     * x over 1000 ms and disables touch, leaving a static spectrum shape.
     */
    private void initChart() {

        chart = (LineChart) viewById(R.id.chart);

        // hide the x axis and both y axes
        chart.getXAxis().setEnabled(false);
        YAxis yAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);

        yAxis.setEnabled(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getXAxis().setDrawLabels(false);

        chart.getLegend().setEnabled(false);
        chart.setDescription(null);
        chart.setDrawBorders(true);
        chart.setBorderColor(getResources().getColor(R.color.grey));
        chart.setDrawGridBackground(false);
        chart.setNoDataText("");
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.animateX(1000);
        // disable touch gestures
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setTouchEnabled(false);
    }

    /**
     * Converts the reflectance array through MathUtils.raw then MathUtils.process and plots each
     * value at x equal to its index, tracking the smallest and largest value to size the y axis.
     */
    public void drawChart() {
        if (spectrumFacetModel != null) {

            // Ends up as the number of processed points; e.g. 3 points give x labels "17.0",
            // "18.0", "19.0".
            int defaultSize = 0;

            // Starting bounds of plus and minus 0.005 keep the y range at least that wide, even
            // when the spectrum is flat or empty.
            float minValue = -0.005f;
            float maxValue = 0.005f;

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            ArrayList<Entry> mainValues = new ArrayList<>();

            Float[] reflectance = spectrumFacetModel.getSpectrumReflectance();

            float[] mainPoints = MathUtils.raw(reflectance);
            double[] mainPointFloatArray = MathUtils.process(mainPoints);
            if (mainPointFloatArray.length > defaultSize) {
                defaultSize = mainPointFloatArray.length;
            }

            for (int i = 0; i < mainPointFloatArray.length; i++) {

                float value = (float) mainPointFloatArray[i];

                if (value < minValue) {
                    minValue = value;
                }
                if (value > maxValue) {
                    maxValue = value;
                }

                mainValues.add(new Entry(i, value));
            }

            LineDataSet mainDataSet = new LineDataSet(mainValues, "");
            mainDataSet.setColor(getResources().getColor(R.color.purple));
            mainDataSet.setLineWidth(2f);
            mainDataSet.setDrawCircles(false);

            dataSets.add(mainDataSet);

            ArrayList<String> xValues = new ArrayList<>();
            for (int i = 0; i < defaultSize; i++) {
                xValues.add((17f + 1f * i) + "");
            }

            LineData mainLineData = new LineData(dataSets);

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            chart.setData(mainLineData);

            // Scaling each bound by 1.1 always widens the range outward, because minValue is at
            // most -0.005 and maxValue at least 0.005; e.g. min -0.02 becomes -0.022 and max 0.5
            // becomes 0.55.
            float pad = 0.1f;

            chart.getAxisLeft().setAxisMinimum((minValue + pad * minValue));
            chart.getAxisLeft().setAxisMaximum((maxValue + pad * maxValue));

            chart.invalidate();
            chart.setVisibility(View.VISIBLE);
        } else {
            // With no spectrum facet the chart is cleared; the empty noDataText leaves it blank.
            chart.clear();
            chart.invalidate();
        }
    }


    /**
     * Shows loading, then posts the capture to the chart's message queue so it runs on the UI
     * thread after pending layout and drawing. The view is rendered into a file named from the
     * current millis plus "_share.png", which is then expected under Global.BASE_DIR with that
     * name; loading is cleared before either the failure popup or the share sheet appears.
     */
    private void share() {
        if (chart != null) {

            setWorking(true);
            showLoading(true);

            final View mainShareView = viewById(R.id.shareble);

            chart.post(new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess = false;

                    String filename = System.currentTimeMillis() + "_share.png";

                    if (mainShareView != null) {
                        isSuccess = ShareUtils.getShareImage(OnBoarding7ScanResultsActivity.this, filename, mainShareView);
                    }

                    setWorking(false);
                    showLoading(false);

                    if (!isSuccess) {
                        sendShareAnalytics(false);

                        showMessagePopup(
                                getString(R.string.failed_to_share_title),
                                getString(R.string.failed_to_share_message),
                                null,
                                null,
                                false);

                    } else {
                        File file = new File(Global.BASE_DIR, filename);
                        ShareHelper.share(
                                OnBoarding7ScanResultsActivity.this,
                                "com.jalvotec.consumer",
                                -1,
                                file,
                                getString(R.string.onboarding_share_text),
                                new ShareHelper.OnShareListener() {
                                    @Override
                                    public void onShare(String method) {
                                        sendShareAnalytics(method);
                                    }

                                    @Override
                                    public void onNotShare() {
                                        sendShareAnalytics(false);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Overloads: a boolean alone means canceled or failed with an empty sender, a string alone
     * means sent by that method.
     */
    private void sendShareAnalytics(boolean isSent) {
        sendShareAnalytics(isSent, "");
    }

    private void sendShareAnalytics(String sentBy) {
        sendShareAnalytics(true, sentBy);
    }

    /**
     * Builds a "Shared" event with applet_name "onboarding" and is_sent "send" or "canceled";
     * send_by is added only when sent, e.g. ("mail") gives send_by "mail" and is_sent "send".
     */
    private void sendShareAnalytics(boolean isSent, String sentBy) {
        String isSentString = "canceled";
        String appletName = "onboarding";

        if (isSent) {
            isSentString = "send";
        }

        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Shared");

        if (isSent) {
            event.setValue("send_by", sentBy);
        }

        event.setValue("applet_name", appletName);
        event.setValue("is_sent", isSentString);
    }

}
