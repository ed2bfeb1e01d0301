/*
 * Shows drink readings for calories, fat, sugar, alcohol and temperature, with calories and sugar
 * rescaled to a portion size the user types. setData first replaces readings under fixed limits
 * with label strings and flags them static. It then saves the raw calorie and sugar numbers,
 * writes the fixed texts and the temperature colour, and finally runs updateValues to scale the
 * saved numbers by the portion. Each numeric edit of the portion field re-runs updateValues. The
 * model list order is fixed: 0 calories, 1 fat, 2 sugar, 3 alcohol, 4 temperature.
 */
package com.jalvotec.consumer.widgets;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.EditTextBackEvent;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.SmartCupFacetModel;
import com.jalvotec.consumer.model.SmartCupItemModel;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.util.ArrayList;
import java.util.List;

public class SmartCupFacet extends BaseFacetView {

    /**
     * Divisor in the portion scaling: shown amount = portion × reading / 3.2.
     */
    private static final float MULTIPLIER = 3.2f;
    private static final int MAX_TEMP = 30;
    private static final String ALCOHOL_LESS_THAN = "0%";
    private static final String FAT_LESS_THAN = "0-1%";
    private static final String SUGAR_LESS_THAN = "< 1tsp";
    private static final String CALORIES_LESS_THAN = "< 10";
    private static final String PER_4_OZ = "per 4 oz";
    private static final int MIN_TEMP = 5;

    private TextView fat;
    private TextView temp;
    private TextView calories;
    private TextView alcohol;
    private TextView sugarG;
    private TextView lowCalories;
    private TextView sugarTSP;
    private EditTextBackEvent portionSizeEditText;

    /**
     * -1 means no scalable reading is saved, either before setData or because the reading was
     * under its limit. updateValues skips a value in that state.
     */
    private float caloriesOriginal = -1f;
    private float sugarOriginal = -1f;

    /**
     * Portion used until the user types a number. With 8, readings show at 8 / 3.2 = 2.5 times
     * their raw value.
     */
    private float portionSize = 8f;

    public SmartCupFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_smart_cup, this);
        fat = ViewUtils.viewById(this, R.id.fat);
        temp = ViewUtils.viewById(this, R.id.temp);
        calories = ViewUtils.viewById(this, R.id.calories);
        lowCalories = ViewUtils.viewById(this, R.id.lowCal);
        sugarG = ViewUtils.viewById(this, R.id.sugarG);
        sugarTSP = ViewUtils.viewById(this, R.id.sugarTSP);
        alcohol = ViewUtils.viewById(this, R.id.alcohol);
        portionSizeEditText = ViewUtils.viewById(this, R.id.portionSize);

        setupPortionSize();
    }

    private void setupPortionSize() {

        Drawable drawable = DrawableCompat.wrap(portionSizeEditText.getBackground());
        // The background is wrapped and mutated before tinting, so the blue tint changes this
        // field's drawable only, not a shared instance.
        DrawableCompat.setTint(drawable.mutate(), getResources().getColor(R.color.blue));
        portionSizeEditText.setBackground(drawable);

        portionSizeEditText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                portionSizeEditText.clearFocus();
                ViewUtils.hideKeyboard(getActivity());
            }
        });


        portionSizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Empty or non-numeric input such as "" or "." leaves portionSize and the shown
                // values unchanged.
                String portion = portionSizeEditText.getText().toString();

                if (isNumeric(portion)) {
                    portionSize = Float.valueOf(portion);
                    updateValues();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        portionSizeEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    portionSizeEditText.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                }
            }
        });

        portionSizeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)){
                    portionSizeEditText.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                }

                // Returning true consumes every editor action, not just enter or done.
                return true;
            }
        });
    }

    /**
     * Anything Float.parseFloat accepts counts as numeric, so "2.5", "-3" and "1e1" all pass.
     * Empty text is rejected before parsing.
     */
    private boolean isNumeric(final String str) {

        if (StringUtils.isEmpty(str)) {
            return false;
        }
        try {
            Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private void updateValues() {


        // Example: a calorie reading of 20 with portion 8 gives 8 × 20 / 3.2 = 50, shown rounded.
        // With portion 1 it gives 6.25, which is under 10, so the facet shows "< 10" with "per 4
        // oz" instead.
        if (caloriesOriginal != -1) {
            double value = portionSize * caloriesOriginal / MULTIPLIER;

            if (value < 10) {
                calories.setText(CALORIES_LESS_THAN);
                lowCalories.setText(PER_4_OZ);

            } else {
                calories.setText(ResultParamUtils.round(value, ResultParamUtils.Type.CALORIES));
                // Clears the note written by the low-calorie branch, so it doesn't linger after
                // the portion grows.
                lowCalories.setText("");
            }

        }

        if (sugarOriginal != -1) {
            double value = portionSize * sugarOriginal / MULTIPLIER;

            // The 3.5 threshold applies to the scaled sugar value. Above it, grams are rounded to
            // one decimal and divided by 4.2 for the teaspoon text: 12.5 g gives about 2.98 before
            // ROUND_HALF rounding.
            if (value < 3.5) {
                sugarTSP.setText(SUGAR_LESS_THAN);
                sugarG.setText(PER_4_OZ);
            } else {

                String sugarGrams = ResultParamUtils.round(value, ResultParamUtils.Type.ROUND1) + "g";
                String sugarTsp = ResultParamUtils.round(value / 4.2, ResultParamUtils.Type.ROUND_HALF) + "tsp";

                sugarTSP.setText(sugarTsp);
                sugarG.setText("(" + sugarGrams + ")");
            }


        }
    }

    @Override
    public void setData(FacetModel facetModel) {
        if (!facetModel.getType().equals("SmartCupFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        SmartCupFacetModel facet = (SmartCupFacetModel) facetModel;

        // Order matters. handleLimits turns low readings into label strings and marks them static,
        // and the later steps parse only non-static values. Parsing a label such as "< 10" would
        // throw NumberFormatException.
        handleLimits(facet);

        saveOriginalValues(facet);
        setupStaticValues(facet);
        updateValues();

    }

    /**
     * Limits apply to the raw readings: calories under 10, alcohol under 2, sugar under 3.5 and
     * fat under 1. For example, a fat reading of 0.4 becomes the static text "0-1%". The model
     * items are changed in place.
     */
    private void handleLimits(SmartCupFacetModel facet) {
        SmartCupItemModel calories = facet.getSmartCupItemModels().get(0);
        if(Double.valueOf(calories.getValue()) < 10){
            calories.setStatic(true);
            calories.setValue(CALORIES_LESS_THAN);
        }

        SmartCupItemModel alcohol = facet.getSmartCupItemModels().get(3);
        if(Double.valueOf(alcohol.getValue()) < 2){
            alcohol.setStatic(true);
            alcohol.setValue(ALCOHOL_LESS_THAN);
        }

        SmartCupItemModel sugar = facet.getSmartCupItemModels().get(2);
        if(Double.valueOf(sugar.getValue()) < 3.5){
            sugar.setStatic(true);
            sugar.setValue(SUGAR_LESS_THAN);
        }

        SmartCupItemModel fat = facet.getSmartCupItemModels().get(1);
        if(Double.valueOf(fat.getValue()) < 1){
            fat.setStatic(true);
            fat.setValue(FAT_LESS_THAN);
        }
    }


    /**
     * Calories and sugar get text here only when static. Their numeric text comes from
     * updateValues.
     */
    private void setupStaticValues(SmartCupFacetModel facet) {
        setupCalories(facet);

        setupTemp(facet);

        setupFat(facet);

        setupSugar(facet);

        setupAlcohol(facet);


    }

    private void setupAlcohol(SmartCupFacetModel facet) {
        SmartCupItemModel alcoholModel = facet.getSmartCupItemModels().get(3);

        if (alcoholModel.isStatic()) {
            alcohol.setText(alcoholModel.getValue());
        } else {
            // Non-static alcohol and fat are rounded to one decimal and given a percent sign.
            // Static ones already hold their label text.
            String value = ResultParamUtils.round(Double.valueOf(alcoholModel.getValue()), ResultParamUtils.Type.ROUND1);
            alcohol.setText(value + "%");
        }

    }

    private void setupCalories(SmartCupFacetModel facet) {
        SmartCupItemModel smartCupItemModel = facet.getSmartCupItemModels().get(0);

        if (smartCupItemModel.isStatic()) {
            calories.setText(CALORIES_LESS_THAN);
            lowCalories.setText(PER_4_OZ);
        }
    }

    private void setupSugar(SmartCupFacetModel facet) {
        SmartCupItemModel sugarModel = facet.getSmartCupItemModels().get(2);

        if (sugarModel.isStatic()) {
            sugarTSP.setText(SUGAR_LESS_THAN);
            sugarG.setText(PER_4_OZ);
        }

    }

    private void setupFat(SmartCupFacetModel facet) {
        SmartCupItemModel fatModel = facet.getSmartCupItemModels().get(1);

        if (fatModel.isStatic()) {
            fat.setText(fatModel.getValue());
        } else {
            String value = ResultParamUtils.round(Double.valueOf(fatModel.getValue()), ResultParamUtils.Type.ROUND1);
            fat.setText(value + "%");
        }
    }

    private void setupTemp(SmartCupFacetModel facet) {
        SmartCupItemModel model = facet.getSmartCupItemModels().get(4);
        // handleLimits never marks item 4 static, so the value is parsed directly as Celsius.
        float celsius = Float.valueOf(model.getValue());
        double fahrenheit;

        ImageView imageView = (ImageView) findViewById(R.id.tempCircle);

        int colorTo = -5317798;
        int colorFrom = -15356211;

        int color = colorTo;

        // Below 5 °C the text is "< 40" in the start colour, and above 30 °C it is "> 85" in the
        // end colour. In between, Fahrenheit is 32 + 9C/5, truncated: 17.5 °C gives 63.5 and shows
        // "63". The colour is blended at fraction (C − 5) / 25, which is 0.5 in that example.
        if (celsius < MIN_TEMP) {
            fahrenheit = 40;
            temp.setText("< " + (int) fahrenheit);
            color = colorFrom;
        } else if (celsius > MAX_TEMP) {
            fahrenheit = 85;
            temp.setText("> " + (int) fahrenheit);
        } else {
            fahrenheit = 32 + (9 * celsius / 5);
            temp.setText(String.valueOf((int) fahrenheit));
            color = (Integer) new ArgbEvaluator()
                    .evaluate((celsius - MIN_TEMP) * 100f / (MAX_TEMP - MIN_TEMP) / 100, colorFrom, colorTo);
        }

        // On Lollipop and later the tint goes through DrawableCompat. Older versions mutate the
        // drawable and apply an SRC_IN colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(imageView.getDrawable(), color);
        } else {
            imageView.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }


    private void saveOriginalValues(SmartCupFacetModel facet) {
        SmartCupItemModel calories = facet.getSmartCupItemModels().get(0);

        if (!calories.isStatic()) {
            caloriesOriginal = Float.valueOf(calories.getValue());
        }

        SmartCupItemModel sugar = facet.getSmartCupItemModels().get(2);

        if (!sugar.isStatic()) {
            sugarOriginal = Float.valueOf(sugar.getValue());
        }

    }

    @Override
    public void onSearchTerm(String term) {
        applySearchTerm(term, fat);
        applySearchTerm(term, calories);
        applySearchTerm(term, sugarG);
        applySearchTerm(term, sugarTSP);
        applySearchTerm(term, alcohol);
        applySearchTerm(term, temp);
        invalidate();
    }

    private void applySearchTerm(String term, TextView textView) {
        // The text is rebuilt from its plain string, so highlights from an earlier search are
        // dropped. Only the first case-insensitive match gets a background.
        SpannableString content = new SpannableString(textView.getText().toString());

        int indexStart = textView.getText().toString().toLowerCase().indexOf(term.toLowerCase());
        if (indexStart >= 0) {
            //One or more characters were found
            content.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(getTheme(getContext())))), indexStart, indexStart + term.length(), 0);
            textView.setText(content);
        }
    }

    /**
     * Expects a "#RRGGBB" theme string. The "#" becomes "#4C", which adds an alpha of 0x4C (76 of
     * 255, about 30%) to the theme colour.
     */
    private String getOpacityColor(String theme) {
        return "#4C" + theme.substring(1);
    }

    @Override
    public List<Integer> getThemeFullColorViews(Context context) {
        List<Integer> views = new ArrayList<Integer>();
        views.add(R.id.facet_root);
        return views;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops focus from the portion field before hiding the keyboard, as the field's own back
        // and done handlers do.
        portionSizeEditText.clearFocus();
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }
}
