/*
 * Facet view that inflates its own layout and, in setData, keeps the message from an
 * InaccurateAnswerFacetModel.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.InaccurateAnswerFacetModel;

public class InaccurateAnswerFacetView extends BaseFacetView {

    private String message;

    public InaccurateAnswerFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_inaccurate_answer_facet, this);
    }

    @Override
    public void setData(FacetModel model) {
        // Only models whose type string is "InaccurateAnswerFacet" pass; any other throws before
        // the cast.
        if (!model.getType().equals("InaccurateAnswerFacet")) throw new IllegalAccessError("Wrong data model: " + model.getType());
        InaccurateAnswerFacetModel inaccurateAnswerFacetModel = (InaccurateAnswerFacetModel) model;
        this.message = inaccurateAnswerFacetModel.getMessage();
    }

    @Override
    public boolean isMainFacet() {
        // Reports this facet as secondary, unlike GaugeFacetView.
        return false;
    }
}
