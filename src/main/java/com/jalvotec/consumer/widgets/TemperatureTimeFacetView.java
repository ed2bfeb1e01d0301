/*
 * Shows a temperature in Celsius and Fahrenheit, together with a date and a time, taken from a
 * "TemperatureDateFacet" model. initFacet inflates the layout and looks up the three TextViews;
 * setData fills them, so it must run afterwards.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.config.Config;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.TemperatureTimeFacetModel;
import com.jalvotec.consumer.utils.MathUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TemperatureTimeFacetView extends BaseFacetView {

    private static final String DEGREE = "°";
    private static final String C_F_DIVIDER = "/";
    private TextView txtDate;
    private TextView txtTime;
    private TextView txtTemp;

    public TemperatureTimeFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    public void initFacet(Context context){
        inflate(getContext(), R.layout.view_temp_loc_date, this);
        txtDate = (TextView)ViewUtils.viewById(this, R.id.txtDate);
        txtTime = (TextView)ViewUtils.viewById(this, R.id.txtTime);
        txtTemp = (TextView)ViewUtils.viewById(this, R.id.txtTemperature);
    }

    public void setData(FacetModel model){
        // Other model types throw before the cast, with the type appended to the message.
        if(!model.getType().equals("TemperatureDateFacet")){
            throw new IllegalAccessError("Wrong data model" + model.getType());
        }
        TemperatureTimeFacetModel temperatureFacetModel = (TemperatureTimeFacetModel) model;
        // No fraction digits are printed, so both scales show whole degrees, as in "21°c/70°f".
        NumberFormat formatter = new DecimalFormat("#0");
        double tempC = temperatureFacetModel.getTemperature();
        double tempF = MathUtils.toFahrenheit(tempC);
        String temp = formatter.format(MathUtils.round(tempC));
        String tempAmerican = formatter.format(MathUtils.round(tempF));
        String tempToShow = temp + DEGREE + "c" + C_F_DIVIDER + tempAmerican + DEGREE + "f";
        txtTemp.setText(tempToShow);
        // The text is set above, but a value of exactly 0.0 hides the whole temperature wrapper.
        if(tempC == 0.0d) findViewById(R.id.tempWrapper).setVisibility(View.GONE);
        // Two-digit day, abbreviated month and two-digit year. The configured locale decides the
        // month text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Config.DEFAULT_DATE_TIME_FORMAT_LOCALE);
        // "hh" is 12-hour, so the marker follows a 12-hour value, e.g. "02:05 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Config.DEFAULT_DATE_TIME_FORMAT_LOCALE);
        // Both fields format the same date value from the model.
        txtTime.setText(timeFormat.format(temperatureFacetModel.getDate()));
        txtDate.setText(dateFormat.format(temperatureFacetModel.getDate()));
    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
        List<Integer> viewsIds = new ArrayList();
        viewsIds.add(R.id.facet_root);
        return viewsIds;
    }

}
