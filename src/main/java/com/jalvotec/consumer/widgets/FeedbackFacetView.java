/*
 * Shows a fixed feedback card. initFacet inflates its layout, and setData only checks that the
 * model's type is "FeedbackFacet", throwing IllegalAccessError otherwise; no model data is
 * displayed.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;

public class FeedbackFacetView extends BaseFacetView {

    public FeedbackFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_feedback, this);
    }

    @Override
    public void setData(FacetModel data) {
        if (data.getType().equals("FeedbackFacet") == false) {
            throw new IllegalAccessError("Wrong data model: " + data.getType());
        }
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
