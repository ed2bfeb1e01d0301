/*
 * Draws a single reflectance series from a SpectrumFacetModel as one blue line on a LineChart from
 * the inflated view_chart layout. initFacet inflates the layout, finds the title and axis labels,
 * and sets up a bare, non-interactive chart. setData stores the model, fills the texts and
 * invalidates, and onDraw builds the chart data from the series, or clears the chart when there is
 * none. The chart field is nulled on detach and looked up again on attach.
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
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.utils.MathUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class SpectrumFacetView extends BaseFacetView {

    private static final Logger log = Logger.getLogger(SpectrumFacetView.class).setLogLevel(1);

    private VerticalTextView labelY;
    private TextView labelX;
    private TextView title;
    /**
     * Null until setData; onDraw treats a null model like an empty series.
     */
    private SpectrumFacetModel spectrumFacetModel;
    private LineChart chart;

    public SpectrumFacetView(BaseActivity context) {
        super(context);
        // Without clearing the will-not-draw flag, onDraw would not run for this container and the
        // chart would stay empty.
        setWillNotDraw(false);
        log.d("constructor");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the reference that onDetachedFromWindow cleared, by finding the chart in the
        // inflated layout again.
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
        log.d("initFacet");
        // Must come before the lookups, and initFacet before setData, because setData writes into
        // these views.
        inflate(getContext(), R.layout.view_chart, this);
        labelY = (VerticalTextView) ViewUtils.viewById(this, R.id.labelY);
        labelX = (TextView) ViewUtils.viewById(this, R.id.labelX);
        title = (TextView) ViewUtils.viewById(this, R.id.title);
        initChart();
    }

    @Override
    public void setData(FacetModel model) {
        log.d("setData");
        // A model of any other FacetModel type fails here with a ClassCastException.
        spectrumFacetModel = (SpectrumFacetModel) model;
        labelY.setText(spectrumFacetModel.getYLabel());
        labelX.setText(spectrumFacetModel.getXLabel());
        title.setText(spectrumFacetModel.getTitle());
        invalidate();
        log.d(spectrumFacetModel.toString());
    }

    @Override
    public void onDraw(Canvas canvas) {
        log.d("onDraw");
        // A null model, a null series or a zero-length series all take the empty branch, which
        // removes old data from the chart.
        if ((spectrumFacetModel == null) || (spectrumFacetModel.getSpectrumReflectance() == null) || (spectrumFacetModel.getSpectrumReflectance().length == 0)) {
            log.d("on draw - empty chart");
            chart.clear();
            chart.invalidate();
        } else {
            log.d("on draw - not empty chart");

            float maxPoints = 0;

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

            // Starting at ±0.005 keeps the axis range non-empty even when every value is zero.
            float maxY = 0.005f, minY = -0.005f;
            ArrayList<Entry> values = new ArrayList<Entry>();
            double[] processed = MathUtils.process(MathUtils.raw(spectrumFacetModel.getSpectrumReflectance()));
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
                // The x value is the sample index, starting at 0.
                values.add(new Entry(i, processedY));
            }
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setColor(getContext().getResources().getColor(R.color.blue));
            set1.setLineWidth(2f);
            set1.setDrawCircles(false);

            dataSets.add(set1);

            ArrayList<String> xValues = new ArrayList<String>();

            for (int i = 0; i < maxPoints; i++) {
                xValues.add("" + (1f * i + 17f));
            }

            LineData data = new LineData(dataSets);

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.setData(data);

            // Pads the range by 10 percent. Because minY ≤ -0.005 and maxY ≥ 0.005, both bounds
            // move outward; for example -0.1 and 0.4 become -0.11 and 0.44.
            chart.getAxisLeft().setAxisMinimum(minY * 1.1f);
            chart.getAxisLeft().setAxisMaximum(maxY * 1.1f);

            chart.invalidate();
            chart.setVisibility(View.VISIBLE);
        }
        super.onDraw(canvas);
    }

    /**
     * Disables axes, labels, legend and description, draws a grey border on white, and turns off
     * touch and zoom. With the empty no-data text, a cleared chart shows nothing.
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

    public LineChart getChart() {
        return chart;
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
