/*
 * Shows a fixed beta-feedback panel inflated from a layout; setData ignores its model, so no data
 * is bound. Beyond inflation, its only behaviour is theming: it lists facet_root so that
 * BaseFacetView tints the root background with the feed theme colour at the base opacity of 0.15.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;

import java.util.ArrayList;
import java.util.List;

public class BetaFeedbackFacet extends BaseFacetView {

    private ImageView infoImage, image;
    private TextView description, lessThan, units, title;

    public BetaFeedbackFacet(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context)
    {
        inflate(getContext(), R.layout.view_beta_feedback_facet, this);
    }

    @Override
    public boolean isMainFacet()
    {
        return false;
    }

    @Override
    public void setData(FacetModel data) {

    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context){
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.facet_root);
        return ids;
    }

    private String getOpacityColor(String theme) {
        String color = "#4C";
        return color + theme.substring(1);
    }
}
