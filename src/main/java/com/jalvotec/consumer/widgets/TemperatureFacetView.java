/*
 * Shows a single temperature reading from a "TemperatureFacet" model in both Celsius and
 * Fahrenheit. initFacet must run before setData, because setData writes into the TextView that
 * initFacet looks up.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.TemperatureFacetModel;
import com.jalvotec.consumer.utils.MathUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TemperatureFacetView extends BaseFacetView {

    private static final String DEGREE = "°";
    private static final String C_F_DIVIDER = "/";
    private TextView txtTemp;

    public TemperatureFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    public void initFacet(Context context){
        inflate(getContext(), R.layout.view_temperature, this);

        txtTemp = (TextView)ViewUtils.viewById(this, R.id.txtTemperature);
    }

    public void setData(FacetModel model){
        // Any other model type throws before the cast, with the type appended to the message.
        if(!model.getType().equals("TemperatureFacet")){
            throw new IllegalAccessError("Wrong data model" + model.getType());
        }

        TemperatureFacetModel temperatureFacetModel = (TemperatureFacetModel) model;
        // "#0" prints at least one integer digit and no fraction digits, so both values appear as
        // whole numbers.
        NumberFormat formatter = new DecimalFormat("#0");
        double tempC = temperatureFacetModel.getTemperature();
        double tempF = MathUtils.toFahrenheit(tempC);
        String temp = formatter.format(MathUtils.round(tempC));
        String tempAmerican = formatter.format(MathUtils.round(tempF));
        // Lower-case unit letters follow the degree sign, giving text shaped like "21°c/70°f".
        String tempToShow = temp + DEGREE + "c" + C_F_DIVIDER + tempAmerican + DEGREE + "f";
        txtTemp.setText(tempToShow);
    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
        List<Integer> viewsIds = new ArrayList();
        viewsIds.add(R.id.facet_root);
        return viewsIds;
    }

}
