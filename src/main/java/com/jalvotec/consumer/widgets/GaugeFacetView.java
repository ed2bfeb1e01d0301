/*
 * Shows one scan value on a gauge image. setData picks the value ranges for the scan's feed and
 * writes the title and rounded value in the color of the range that value falls in. Half a second
 * later it starts an animation that swings the arrow image to the value. Ranges come either from
 * the four-value produce-selector ranges, which also wire an info popup listing them, or from
 * body-fat ranges chosen by the scan's age and gender attributes. rangeList and
 * parameterConfigModel are set in setData and read afterwards by the color, clamping and animation
 * steps, so setData must run before those.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.animation.GaugeArrowAnimation;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.util.List;

public class GaugeFacetView extends BaseFacetView {

    /**
     * Length of the arrow swing; the 500 ms start delay posted in setData comes on top of it.
     */
    private static final int ANIMATION_DURATION_MILLIS = 2500;

    private TextView title;
    private TextView value;
    private ImageView info;
    private ImageView arrow;
    private ImageView gauge;

    /**
     * Treated as ordered low to high: the first entry's min and the last entry's max are used as
     * the outer bounds for clamping and fallback colors.
     */
    private List<Range> rangeList = null;
    private ParameterConfigModel parameterConfigModel;
    /**
     * Rounded value as shown, without the unit; null until setData runs.
     */
    private String valueString;
    /**
     * Set true by the animation listener when the arrow stops and never reset afterwards.
     */
    private boolean isAnimationDone = false;

    public GaugeFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_guage_estimation, this);
        title = ViewUtils.viewById(this, R.id.title);
        value = ViewUtils.viewById(this, R.id.value);
        info = ViewUtils.viewById(this, R.id.info);
        arrow = ViewUtils.viewById(this, R.id.arrow);
        gauge = ViewUtils.viewById(this, R.id.gauge);
    }

    @Override
    public void setData(FacetModel model) {
        // Rejects any model whose type string is not "GaugeFacet" before the cast below, so a
        // mismatched model fails with this error rather than at the cast.
        if (!model.getType().equals("GaugeFacet")) throw new IllegalAccessError("Wrong data model: " + model.getType());

        final GaugeFacetModel guageModel = (GaugeFacetModel) model;

        FeedStorage feedStorage = StorageManager.getStorage(getContext(), FeedStorage.class);
        FeedModel feedModel = feedStorage.getFeedBasic(guageModel.getScanModel().getFeedId());

        // Display name and rounding rules for this parameter; getTitle and both rounding calls
        // read it, and getTitle also handles it being null.
        parameterConfigModel = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, guageModel.getName());

        // The rest of setData reads rangeList, which only this branch and the body-fat branch
        // assign.
        if (AppletsConstants.isProduceSelectorChild(feedModel.getInternalName())) {
            rangeList = AppletConfigurations.getFourValueRanges(getActivity(), feedModel);

            View.OnClickListener onClickListener;
            final View view = getActivity().getLayoutInflater().inflate(R.layout.what_is_brix, null);
            TextView poor = (TextView) view.findViewById(R.id.poor);
            TextView average = (TextView) view.findViewById(R.id.average);
            TextView good = (TextView) view.findViewById(R.id.good);
            TextView excellent = (TextView) view.findViewById(R.id.excellent);

            // The popup view expects four ranges in the order poor, average, good, excellent;
            // bounds are cut to int, so a range 3.5 to 7.9 shows as "3-7".
            poor.setText((int) rangeList.get(0).getMin() + "-" + ((int) rangeList.get(0).getMax()));
            average.setText((int) rangeList.get(1).getMin() + "-" + ((int) rangeList.get(1).getMax()));
            good.setText((int) rangeList.get(2).getMin() + "-" + ((int) rangeList.get(2).getMax()));
            excellent.setText((int) rangeList.get(3).getMin() + "-" + ((int) rangeList.get(3).getMax()));
            ((TextView) view.findViewById(R.id.title)).setText(getActivity().getString(R.string.title_brix_ranges, feedModel.getTitle(getContext())));

            // Reuses the single inflated popup view on every click and records in analytics prefs
            // that the info icon was tapped.
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagePopup messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
                    messagePopup.setTitle(getActivity().getString(R.string.what_is_brix));
                    messagePopup.setCustomMessageView(view);
                    messagePopup.show();
                    new AnalyticsPrefs(getContext()).setProduceSelectorBrixIclicked(true);
                }
            };
            info.setOnClickListener(onClickListener);
            // Clearing the unit makes the value text show the bare number.
            guageModel.setUnit("");
        } else if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            info.setVisibility(GONE);
            ScanStorage scanStorage = StorageManager.getStorage(getContext(), ScanStorage.class);
            List<ScanAttributeModel> ageAttributeList = scanStorage.getScanAttributes(getContext(), guageModel.getScanModel().getFeedId(), guageModel.getScanModel().getId(), "age");
            // Uses the first stored "age" and "gender" attributes, so each list must have an entry
            // and age must parse as an integer; only a gender of exactly "MALE" selects the male
            // ranges.
            int age = Integer.valueOf(ageAttributeList.get(0).getValue());
            List<ScanAttributeModel> genderAttributeList = scanStorage.getScanAttributes(getContext(), guageModel.getScanModel().getFeedId(), guageModel.getScanModel().getId(), "gender");

            String gender = genderAttributeList.get(0).getValue();
            rangeList = AppletConfigurations.BodyFat.getBodyFatRanges(getActivity(), age, gender.equals("MALE") ? true : false);

        }
        gauge.setImageResource(guageModel.getGaugeAsset());
        arrow.setImageResource(guageModel.getArrowAsset());

        final double mainValue = guageModel.getValue();

        // The color lookup below parses this same rounded string, so the color follows the
        // displayed number: if 9.96 is shown as 10.0, it is colored by the range containing 10.
        String formattedMainValue = ResultParamUtils.round(mainValue, parameterConfigModel);
        String title = getTitle(guageModel);
        this.title.setText(title);
        this.value.setText(formattedMainValue + guageModel.getUnit());
        this.value.setTextColor(getRangeColor(Double.valueOf(formattedMainValue)));
        valueString = formattedMainValue;

        // Posted on the arrow view with a 500 ms delay; the unclamped value is passed and clamped
        // inside startGaugeAnimation.
        arrow.postDelayed(new Runnable() {
            @Override
            public void run() {
                startGaugeAnimation(guageModel, mainValue, parameterConfigModel);
            }
        }, 500);
    }

    @NonNull
    private String getTitle(GaugeFacetModel model) {
        // Prefers the configured display name when it is non-empty, else the model description,
        // then runs it through StringUtils.tryGetStringAsKey with the context.
        String title = (parameterConfigModel != null && !StringUtils.isEmpty(parameterConfigModel.getDisplayName())) ? parameterConfigModel.getDisplayName() : model.getDescription();
        title = StringUtils.tryGetStringAsKey(getContext(), title);
        return title;
    }

    private void startGaugeAnimation(GaugeFacetModel gaugeModel, double value, ParameterConfigModel parameterConfigModel) {

        // Heights come from the drawables' intrinsic sizes, not from the measured views.
        int arrowHeight = getResources().getDrawable(gaugeModel.getArrowAsset()).getIntrinsicHeight();
        //move center of arrow image to center of gauge
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        // For example a 90 px arrow gets a bottom margin of -(int)(90 / 1.5) = -60.
        layoutParams.setMargins(0, 0, 0, -(int) (arrowHeight / 1.5));
        arrow.setLayoutParams(layoutParams);
        // Gauge height minus half the arrow height, halved with integer division: a 300 px gauge
        // and 91 px arrow give 300 - 45 = 255.
        float arrowTranslation = getResources().getDrawable(gaugeModel.getGaugeAsset()).getIntrinsicHeight() - arrowHeight / 2;
        // Clamps so the arrow stops at the gauge ends: with a last max of 20, a value of 25
        // animates to 20 while the text still shows 25.
        value = handleValueOutsideRanges(value);
        // Rounded with the same config as the text so the arrow targets the displayed precision.
        String v = ResultParamUtils.round(value, parameterConfigModel);
        Animation animation = new GaugeArrowAnimation(arrowTranslation, arrow, rangeList, Float.valueOf(v), gaugeModel.getStartAngel(), gaugeModel.isReverse());
        animation.setDuration(ANIMATION_DURATION_MILLIS);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Read through isAnimationDone by callers that wait for the arrow to settle.
                isAnimationDone = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        arrow.startAnimation(animation);
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }

    /**
     * Highlights the term in both the title and the value, then redraws.
     */
    @Override
    public void onSearchTerm(String searchFirstName) {
        applySearchTerm(searchFirstName, title);
        applySearchTerm(searchFirstName, value);
        invalidate();
    }

    private void applySearchTerm(String searchTerm, TextView textView) {
        // Rebuilds from plain text, so an older highlight is dropped when a new match is found;
        // with no match the text, including any old highlight, is left as it is.
        Spannable spannable = new SpannableString(textView.getText().toString());
        String titleLowerCase = textView.getText().toString().toLowerCase();
        // Case-insensitive, first occurrence only; the span length is the term's length, so "ri"
        // in "Brix" covers indices 1 to 3.
        int startSpan = titleLowerCase.indexOf(searchTerm.toLowerCase());
        if (startSpan >= 0) {
            spannable.setSpan(new BackgroundColorSpan(
                            Color.parseColor(getOpacityColor(getTheme(getContext())))),
                    startSpan, startSpan + searchTerm.length(), 0);
            textView.setText(spannable);
        }
    }

    private String getOpacityColor(String color) {
        // Replaces the leading '#' of the theme color with a fixed alpha prefix, giving an ARGB
        // string for Color.parseColor; the input must start with the one character being dropped.
        String opacityPrefix = "#4C";
        return opacityPrefix + color.substring(1);
    }

    public String getValue() {
        return valueString;
    }

    public boolean isAnimationDone() {
        return isAnimationDone;
    }

    /**
     * Returns the value held within [first min, last max].
     */
    private double handleValueOutsideRanges(double value) {
        if (value < rangeList.get(0).getMin()) {
            return rangeList.get(0).getMin();
        }
        if (value > rangeList.get(rangeList.size() - 1).getMax()) {
            return rangeList.get(rangeList.size() - 1).getMax();
        }
        return value;
    }

    /**
     * Ranges are half-open [min, max) and the first match wins: with 0–5 and 5–10, 5 gets the
     * second color, while 10 (equal to the last max) and 12 fall through to the last color and -1
     * gets the first.
     */
    private int getRangeColor(double value) {
        for (Range range : rangeList) {
            if (value >= range.getMin() && value < range.getMax()) {
                return range.getColor();
            }
        }
        if (value < rangeList.get(0).getMin()) {
            return rangeList.get(0).getColor();
        }
        return rangeList.get(rangeList.size() - 1).getColor();
    }

}
