/*
 * Shows the skin-type result. setData checks the model type, fills the title, subtitle and body
 * with text resolved through StringUtils.tryGetStringAsKey, and loads the model's image URL into
 * the image view through ImageFetcher. initFacet must run first so the four views are bound.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.SkincareSkinTypeResultModel;

public class SkincareSkinTypeFacet extends BaseFacetView {

    private ImageView image;
    private TextView title;
    private TextView subtitle;
    private TextView text;

    public SkincareSkinTypeFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_skincare_skin_type_facet, this);
        image = ViewUtils.viewById(this, R.id.image);
        title = ViewUtils.viewById(this, R.id.title);
        subtitle = ViewUtils.viewById(this, R.id.subtitle);
        text = ViewUtils.viewById(this, R.id.text);
    }

    @Override
    public void setData(FacetModel facetModel) {
        // Only a model typed "SkincareTypeFacet" passes, and the cast below then treats it as a
        // SkincareSkinTypeResultModel.
        if (!facetModel.getType().equals("SkincareTypeFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        SkincareSkinTypeResultModel model = (SkincareSkinTypeResultModel) facetModel;
        title.setText(StringUtils.tryGetStringAsKey(getContext(), model.getName()));
        subtitle.setText(StringUtils.tryGetStringAsKey(getContext(), model.getSubtitle()));
        text.setText(StringUtils.tryGetStringAsKey(getContext(), model.getText()));

        ImageFetcher.fetch(getContext(), model.getImageUrl(), image);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base back handling, the soft keyboard is hidden as well.
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }
}
