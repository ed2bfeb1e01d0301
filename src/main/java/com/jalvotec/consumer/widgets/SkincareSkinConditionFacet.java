/*
 * Shows one skin measurement against a bar of labelled ranges. setData reads the first estimation
 * attribute and looks up its display configuration and range list from the feed model held by the
 * Repository. It prints the rounded value and the label of the range holding it, and builds one
 * equal-weight label per range. After 250 ms it works out where the value falls along the bar and
 * animates the triangle marker there. The range search runs twice, once for the title and once
 * inside the delayed task to get the range's index, using the same rules.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.SkincareSkinConditionFacetModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.util.List;

public class SkincareSkinConditionFacet extends BaseFacetView {

    private static final String MELANIN_AVG = "Mel_avg";
    private TextView value;
    private TextView type;
    private TextView min;
    private TextView max;
    private TextView title;
    private LinearLayout rangeWrapper;
    private View triangle;

    public SkincareSkinConditionFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_skincare_skin_condition_facet, this);
        title = ViewUtils.viewById(this, R.id.title);
        value = ViewUtils.viewById(this, R.id.value);
        type = ViewUtils.viewById(this, R.id.type);
        min = ViewUtils.viewById(this, R.id.min);
        max = ViewUtils.viewById(this, R.id.max);
        rangeWrapper = ViewUtils.viewById(this, R.id.rangeWrapper);
        triangle = ViewUtils.viewById(this, R.id.triangle);

    }

    @Override
    public void setData(FacetModel facetModel) {
        if (!facetModel.getType().equals("SkincareConditionFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        final SkincareSkinConditionFacetModel facet = (SkincareSkinConditionFacetModel) facetModel;

        // Only the first attribute is shown. An empty attribute list throws
        // IndexOutOfBoundsException here.
        final EstimationAttributeModel model = (EstimationAttributeModel) facet.getEstimationAttributeModels().get(0);
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        ParameterConfigModel parameterConfiguration = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, model.getName());

        // The value string is parsed with Double.valueOf, so a non-numeric value throws
        // NumberFormatException.
        value.setText(ResultParamUtils.round(Double.valueOf(model.getValue()), parameterConfiguration));

        if (model.getName().equals(MELANIN_AVG)) {
            View view = findViewById(R.id.seek);
            view.setBackgroundResource(R.drawable.skincare_gradient_melanin);
        }

        final List<Range> ranges = AppletConfigurations.getRanges(getContext(), feedModel, model.getName());
        Range selectedRangeTemp = null;
        final double estimateValue = Double.valueOf(model.getValue());
        prepareRanges(ranges);

        // Ranges are checked in list order with both ends inclusive, so a value on a shared
        // boundary picks the earlier range: 30 with ranges [0,30] and [30,60] selects [0,30].
        for (Range range : ranges) {
            if (estimateValue >= range.getMin() && estimateValue <= range.getMax()) {
                selectedRangeTemp = range;
                break;
            }
        }

        // A value outside every range snaps to an end: below the first range's minimum picks the
        // first range, and anything else picks the last.
        if (selectedRangeTemp == null) {
            if (estimateValue < ranges.get(0).getMin()) {
                selectedRangeTemp = ranges.get(0);
            } else {
                selectedRangeTemp = ranges.get(ranges.size() - 1);
            }
        }

        final Range selectedRange = selectedRangeTemp;

        this.title.setText(StringUtils.tryGetStringAsKey(getContext(), selectedRange.getText()));

        type.setText(StringUtils.tryGetStringAsKey(getContext(), parameterConfiguration.getDisplayName()));
        // Delayed so the view and the triangle have been laid out. Before layout, getWidth()
        // returns 0, so the slot width and the clamp below would both be 0 and the marker would
        // stay at the left edge.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every range label gets the same weight in prepareRanges, so each slot is width /
                // count pixels wide. The integer division drops any remainder.
                final int rangeWidth = getWidth() / ranges.size();

                int routItemIndex = 0;
                Range selectedRangeTemp = null;

                for (Range range : ranges) {
                    if (estimateValue >= range.getMin() && estimateValue <= range.getMax()) {
                        selectedRangeTemp = range;
                        break;
                    }
                    routItemIndex++;
                }

                if (selectedRangeTemp == null) {
                    if (estimateValue < ranges.get(0).getMin()) {
                        selectedRangeTemp = ranges.get(0);
                        routItemIndex = 0;
                    } else {
                        selectedRangeTemp = ranges.get(ranges.size() - 1);
                        routItemIndex = ranges.size() - 1;
                    }
                }

                // Example: width 600 with 3 ranges gives rangeWidth 200. A value of 45 in the
                // second range [30,60] gives xFrame 200, fraction (45-30)/30 = 0.5 and xOfFrame
                // 300. With a 20 px triangle, x = 290, which centres the marker on the value.
                int xFrame = routItemIndex * rangeWidth;
                double diff = selectedRangeTemp.getMax() - selectedRangeTemp.getMin();
                double xFramePercentageFromFrame = (estimateValue - selectedRangeTemp.getMin()) / diff;
                int xOfFrame = xFrame + (int) (rangeWidth * xFramePercentageFromFrame);
                int x = xOfFrame - triangle.getWidth() / 2;

                // A value snapped from outside every range has a fraction below 0 or above 1;
                // these clamps keep the whole triangle inside the view.
                if (x < 0) {
                    x = 0;
                }

                int maxWidth = getWidth() - triangle.getWidth();

                if (x > maxWidth) {
                    x = maxWidth;
                }

                // Moves only the x coordinate, over 1.5 s, slowing toward the end.
                triangle.animate().x(x).setDuration(1500).setInterpolator(new DecelerateInterpolator()).start();
            }
        }, 250);

    }

    /**
     * Expects at least one range. The end labels come from the first range's minimum and the last
     * range's maximum, truncated to int: 0 and 100.7 give "0" and "100 >".
     */
    private void prepareRanges(List<Range> ranges) {
        min.setText("" + (int) ranges.get(0).getMin());
        max.setText((int) ranges.get(ranges.size() - 1).getMax() + " >");
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nexa-Light.otf");


        for (Range range : ranges) {
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            // Spaces and underscores in the resolved label both become line breaks, so each word
            // sits on its own line in its narrow slot.
            textView.setText(StringUtils.tryGetStringAsKey(getContext(), range.getText()).replaceAll(" ", "\n").replaceAll("_", "\n"));
            textView.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each label gets weight 1, so all labels share the wrapper evenly, the same equal
            // split the marker position in setData assumes.
            params.weight = 1;
            textView.setLayoutParams(params);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_micro));
            textView.setTypeface(tf);
            rangeWrapper.addView(textView);
        }

    }

    @Override
    public boolean isMainFacet() {
        return true;
    }

}
