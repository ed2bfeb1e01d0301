/*
 * Shows a scan's date and time as text, for example a month abbreviation, day, year and 24-hour
 * time. setData casts the model to ScanDateTimeModel, so only that type may be passed.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.ScanDateTimeModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ScanDateTimeFacetView extends BaseFacetView {

    /**
     * Static and shared by every instance; SimpleDateFormat is not thread-safe, so use it from one
     * thread. The locale is fixed when the class loads.
     */
    private final static SimpleDateFormat SCAN_DATE_FORMAT = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.getDefault());

    private TextView dateTime;

    public ScanDateTimeFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_scan_date_time_facet, this);

        dateTime = findViewById(R.id.dateTime);
    }

    @Override
    public void setData(FacetModel facetModel) {

        ScanDateTimeModel scanDateTimeModel = (ScanDateTimeModel) facetModel;

        dateTime.setText(SCAN_DATE_FORMAT.format(scanDateTimeModel.getDate()));
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }
}
