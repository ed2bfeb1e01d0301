/*
 * Draws the reflectance series of a SpectrometerSpectrumFacetModel as overlaid lines on a
 * LineChart from the inflated view_chart layout. initFacet inflates the layout, finds the title
 * and axis labels, and sets up a bare chart that takes no touch input. setData stores the model,
 * fills the texts and invalidates, and onDraw then rebuilds the chart data from the model. The
 * chart field is nulled on detach and looked up again on attach.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.SpectrometerSpectrumFacetModel;
import com.jalvotec.consumer.utils.MathUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class SpectrometerSpectrumFacetView extends BaseFacetView {

    private static final Logger log = Logger.getLogger(SpectrometerSpectrumFacetView.class).setLogLevel(1);

    private VerticalTextView labelY;
    private TextView labelX;
    private TextView title;
    /**
     * Null until setData runs; while it is null, onDraw clears the chart instead of filling it.
     */
    private SpectrometerSpectrumFacetModel spectrumFacetModel;
    private LineChart chart;

    public SpectrometerSpectrumFacetView(BaseActivity context) {
        super(context);
        // Clears the will-not-draw flag so onDraw is called for this container; without it the
        // chart would never be given data.
        setWillNotDraw(false);
        log.d("constructor");

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow nulls the field, so a view attached again finds the chart in its
        // inflated layout once more.
        if (chart == null) {
            chart = (LineChart) ViewUtils.viewById(this, R.id.chart);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (chart != null) {
            chart = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void initFacet(Context context) {
        // The layout must be inflated before the lookups below, and initFacet must run before
        // setData, which writes into these text views.
        inflate(getContext(), R.layout.view_chart, this);
        labelY = (VerticalTextView) ViewUtils.viewById(this, R.id.labelY);
        labelX = (TextView) ViewUtils.viewById(this, R.id.labelX);
        title = (TextView) ViewUtils.viewById(this, R.id.title);
        initChart();

    }

    @Override
    public void setData(FacetModel model) {
        spectrumFacetModel = (SpectrometerSpectrumFacetModel) model;
        labelY.setText(spectrumFacetModel.getYLabel());
        labelX.setText(spectrumFacetModel.getXLabel());
        title.setText(spectrumFacetModel.getTitle());
        // Schedules onDraw, where the chart data is built from the stored model.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (spectrumFacetModel != null) {
            log.d("on draw - not empty chart");

            float maxPoints = 0;

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

            // The range starts as a small band around zero, so a series of all zeros still gets a
            // non-empty axis, from -0.0055 to 0.0055 after the widening below.
            float maxY = 0.005f, minY = -0.005f;
            for (int j = 0; j < spectrumFacetModel.getSpectrumReflectances().size(); j++) {

                Float[] spectrumReflectance = spectrumFacetModel.getSpectrumReflectances().get(j);
                // Null series are skipped, but the highlight test below still compares the list
                // index, so a null last entry leaves every drawn line grey.
                if (spectrumReflectance != null) {

                    ArrayList<Entry> values = new ArrayList<Entry>();

                    double[] processed = MathUtils.process(MathUtils.raw(spectrumReflectance));

                    if (processed.length > maxPoints) {
                        maxPoints = processed.length;
                    }

                    for (int i = 0; i < processed.length; i++) {

                        float processedY = (float) processed[i];

                        if (processedY < minY) {
                            minY = processedY;
                        }
                        if (processedY > maxY) {
                            maxY = processedY;
                        }

                        values.add(new Entry(i, processedY));
                    }
                    LineDataSet set1 = new LineDataSet(values, "");
                    // The last series is blue with width 2, and all earlier ones are grey with
                    // width 1.
                    if (j == spectrumFacetModel.getSpectrumReflectances().size() - 1) {
                        set1.setColor(getContext().getResources().getColor(R.color.blue));
                        set1.setLineWidth(2f);
                    } else {
                        set1.setColor(getContext().getResources().getColor(R.color.grey));
                        set1.setLineWidth(1f);
                    }
                    set1.setDrawCircles(false);

                    dataSets.add(set1);
                }
            }

            ArrayList<String> xValues = new ArrayList<String>();

            for (int i = 0; i < maxPoints; i++) {
                xValues.add("" + (1f * i + 17f));
            }

            LineData data = new LineData(dataSets);

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            // Widens the fitted range by 10 percent. minY is at most -0.005 and maxY at least
            // 0.005, so multiplying both by 1.1 always moves them outward; for example -0.2 and
            // 0.5 become -0.22 and 0.55.
            chart.getAxisLeft().setAxisMinimum(minY * 1.1f);
            chart.getAxisLeft().setAxisMaximum(maxY * 1.1f);

            chart.setData(data);

            chart.invalidate();
            chart.setVisibility(View.VISIBLE);
        } else {
            log.d("on draw - empty chart");
            // With no model, any earlier data is removed, and the empty no-data text set in
            // initChart keeps the area blank.
            chart.clear();
            chart.invalidate();
        }

        super.onDraw(canvas);
    }

    public LineChart getChart() {
        return chart;
    }

    /**
     * Hides every axis, label, legend and description and turns off touch, pinch zoom and
     * double-tap zoom, leaving only the lines inside a grey border on white.
     */
    private void initChart() {
        chart = (LineChart) ViewUtils.viewById(this, R.id.chart);

        chart.getXAxis().setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        leftAxis.setEnabled(false);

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

        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setTouchEnabled(false);
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
