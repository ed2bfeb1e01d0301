/*
 * Main facet that shows a fixed error layout and ignores its data model. Its list of theme
 * full-color views holds the facet root unless the current feed from the Repository is a body-fat
 * feed; for a body-fat feed the list is empty.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class OutlierErrorFacetView extends BaseFacetView {


    public OutlierErrorFacetView(BaseActivity activity) {
        super(activity);
    }

    /**
     * Nothing from the model is shown because the inflated layout is static.
     */
    @Override
    public void setData(FacetModel data) {

    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_outlier_error_facet, this);
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }

    @Override
    public List<Integer> getThemeFullColorViews(Context context) {
        List<Integer> viewsIds = new ArrayList<>();
        // Expects a feed stored under "feed"; if none is there, the next line throws
        // NullPointerException.
        FeedModel feed = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        boolean isBodyFat = AppletsConstants.isBodyFat(feed.getInternalName());
        if (!isBodyFat) {
            viewsIds.add(R.id.facet_root);
        }
        return viewsIds;
    }
}
