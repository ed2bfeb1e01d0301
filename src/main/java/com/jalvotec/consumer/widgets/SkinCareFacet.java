/*
 * The main facet card shows a skin-type label with a matching picture. setData first requests the
 * feed's image into the picture view, with a default icon as fallback, then sets the label and,
 * for four known skin-type strings, replaces the picture with a bundled drawable. initFacet must
 * run first, because it inflates the layout and binds the two views.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.SkinCareModel;
import com.jalvotec.consumer.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class SkinCareFacet extends BaseFacetView {

    private TextView text;
    private ImageView image;

    public SkinCareFacet(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_skin_care_facet, SkinCareFacet.this);
        text = ViewUtils.viewById(SkinCareFacet.this, R.id.text);
        image = ViewUtils.viewById(SkinCareFacet.this, R.id.image);
    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.facet_root);
        return ids;
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }

    @Override
    public void setData(FacetModel facetModel) {
        // Rejects any model that is not the skin-care type before the cast below.
        if (!facetModel.getType().equals("SkinCareFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        SkinCareModel model = (SkinCareModel) facetModel;

        Repository repository = Repository.getInstance();
        FeedModel feedModel = (FeedModel) repository.get(getContext(), "feed");

        ImageFetcher.fetch(getContext(), feedModel.getImage(), image, R.drawable.home_default_icon, R.drawable.home_default_icon);

        text.setText(model.value);

        // Matching is exact and case-sensitive; any other value, for example "dry skin", leaves
        // the picture to the fetch above.
        switch (model.value) {
            case "Very dry skin":
                image.setImageResource(R.drawable.skin_very_dry);
                break;
            case "Dry skin":
                image.setImageResource(R.drawable.skin_dry);
                break;
            case "Normal skin":
                image.setImageResource(R.drawable.skin_normal);
                break;
            case "Oily skin":
                image.setImageResource(R.drawable.skin_oily);
                break;
        }
    }
}
