package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.RangesFacetModel;

public class RangesFacetView extends BaseFacetView {

    private LinearLayout content;

    public RangesFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_ranges_facet, this); // inflate layout
        content = (LinearLayout) findViewById(R.id.content); // get content layout
    }

    /**
     * The data is cast without a type check, so any other model throws ClassCastException. Rows
     * are appended and content is never cleared, so a second call duplicates them.
     */
    @Override
    public void setData(FacetModel data) {
        RangesFacetModel rangesModels = (RangesFacetModel) data;
        float density = getResources().getDisplayMetrics().density;

        // Rounds to the nearest pixel, e.g. density 2.75 gives 8.25 + 0.5, which becomes 8 px. The
        // item height is truncated instead, e.g. 35 × 2.75 = 96.25 becomes 96 px.
        int rangePadding = (int) (density * 3 + 0.5f); // Add 3dp padding between ranges
        int itemHeight = (int) (density * 35); // Set item height to 35dp

        int counter = 0; // Range counter for labeling
        for (Range range : rangesModels.getRanges()) { // Go through ranges
            counter++;
            // Inflated with a null parent, so the item's own layout params are dropped and have to
            // be set below.
            LinearLayout rangeLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_ranges_facet_item, null);
            rangeLayout.findViewById(R.id.bg).setBackgroundColor(range.getColor());
            TextView type = (TextView) rangeLayout.findViewById(R.id.type);
            TextView rangeText = (TextView) rangeLayout.findViewById(R.id.range);

            type.setText(getRangeValue(getContext(), counter)); // Set range label
            // With one range the first branch wins, giving "< max". Values are truncated, so 24.9
            // is shown as "24".
            if (counter == 1) { // First range should display "< [max value]"
                rangeText.setText("< " + (int) range.getMax() + "%");
            } else if (counter == rangesModels.getRanges().size()) { // Last range should display "> [min value]"
                rangeText.setText("> " + (int) range.getMin() + "%");
            } else { // Other ranges should display "[min value] - [max value]"
                rangeText.setText((int) range.getMin() + "-" + (int) range.getMax() + "%");
            }

            if (counter < rangesModels.getRanges().size()) { // Add right padding for all but last item
                rangeLayout.setPadding(0, 0, rangePadding, 0);
            }

            // Set layout params for range item
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight, 1);
            rangeLayout.setLayoutParams(layoutParams);

            // Add range layout to content
            content.addView(rangeLayout);
        }
    }

    /**
     * Labels follow position only. Position 4 and anything after it all get "above".
     */
    private String getRangeValue(Context context, int counter) {
        switch (counter) {
            case 1:
                return context.getString(R.string.lean);
            case 2:
                return context.getString(R.string.ideal);
            case 3:
                return context.getString(R.string.average_range);
            case 4:
                return context.getString(R.string.above);
            default:
                return context.getString(R.string.above);
        }
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
