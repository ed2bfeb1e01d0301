/*
 * Shows the first classification attribute of a facet model as a card: the feed's applet icon, the
 * attribute name, a molecule image and an HTML description whose links open in
 * ScioWebViewActivity. initFacet must run before setData, because setData writes into the views
 * that initFacet looks up in the inflated layout. setData checks the model's type string, fills
 * the views and then applies the theme. onSearchTerm later highlights the first match of a term in
 * the name and in the description, using a translucent form of the theme color.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.widgets.CustomLinkMovementMethod;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.ScioWebViewActivity;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.HtmlTagHandler;

import java.util.ArrayList;
import java.util.List;

public class MainClassificationAttributesFacet extends BaseFacetView {



    /**
     * Put in front of the attribute text before HTML parsing; the entity is a zero-width joiner,
     * so it adds no visible character to the description.
     */
    private static final String HTML_TAG_HANDLER_PATCH =  "&zwj;";

    private TextView material ;
    private TextView description;
    private ImageView appletIcon;
    private ImageView molecule;
    private ImageView infoImage;

    public MainClassificationAttributesFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_one_pill_classification, this);

        appletIcon = (ImageView) ViewUtils.viewById(this,R.id.appletIcon);
        material = (TextView)ViewUtils.viewById(this,R.id.txtMaterial);
        description = (TextView)ViewUtils.viewById(this,R.id.description);
        molecule  = (ImageView) ViewUtils.viewById(this,R.id.img_molecule);
        infoImage = (ImageView)ViewUtils.viewById(this,R.id.img_info);

        // Tapped links in the description go through CustomLinkMovementMethod, and each URL is
        // handed to ScioWebViewActivity under the "extra.url" extra.
        description.setMovementMethod(new CustomLinkMovementMethod() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(getContext(), ScioWebViewActivity.class);
                intent.putExtra("extra.url", url);

                getActivity().startActivity(intent);
            }
        });

    }


    @Override
    public void setData(FacetModel model) {

        // The type string is checked before the cast below; any other type throws
        // IllegalAccessError, and no view is filled.
        if (!model.getType().equals("MainClassificationAttributesFacet")){
            throw new IllegalAccessError("Wrong data model: "+model.getType());
        }


        MainClassificationAttributesFacetModel mainClassificationAttributesFacetModel = (MainClassificationAttributesFacetModel) model;

        // The applet icon comes from the "feed" entry in the Repository singleton, not from the
        // facet model; the same default drawable is passed as both the placeholder and the error
        // image.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        ImageFetcher.fetch(getActivity(),feedModel.getImage(),appletIcon,R.drawable.home_default_icon,R.drawable.home_default_icon);

        // Only the first attribute is shown, and nothing here checks the list first, so an empty
        // list throws IndexOutOfBoundsException.
        ClassificationAttributeResultModel classificationAttributeModel = mainClassificationAttributesFacetModel.getClassificationAttributeModels().get(0);
        material.setText(classificationAttributeModel.getName());

        ImageFetcher.fetch(getContext(),classificationAttributeModel.getImageUrl(),molecule,R.drawable.home_default_icon,R.drawable.home_default_icon);




        // The image getter is null, so img tags get no drawable; tags that the framework parser
        // does not handle are passed to HtmlTagHandler.
        description.setText(Html.fromHtml(HTML_TAG_HANDLER_PATCH + classificationAttributeModel.getText() , null, new HtmlTagHandler(getContext())));

        initTheme(getActivity());
    }

    /**
     * The root is tinted with the translucent theme color, while the view in
     * getThemeFullColorViews gets the full theme color.
     */
    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
         List<Integer> ids = new ArrayList<>();
        ids.add(R.id.facet_root);

        return ids;
    }

    @Override
    public List<Integer> getThemeFullColorViews(Context context) {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.info);

        return ids;
    }

    @Override
    public void onSearchTerm(String searchTerm) {
        applySearchTerm(searchTerm, material);
        applySearchTerm(searchTerm, description);
        invalidate();
    }

    /**
     * Highlights only the first match, ignoring case. The text keeps its link and formatting
     * spans, but earlier highlights are removed when a match is found. An
     * empty term matches at 0 with a zero-length span.
     */
    private void applySearchTerm(String searchTerm, TextView textView) {
        Spannable wordToSpan = new SpannableString(textView.getText());
        // The search runs on lower-cased copies of both strings, and the index it finds is then
        // used on the original text.
        int start = textView.getText().toString().toLowerCase().indexOf(searchTerm.toLowerCase());
        if (start >= 0) {
            for (BackgroundColorSpan span : wordToSpan.getSpans(0, wordToSpan.length(), BackgroundColorSpan.class)) {
                wordToSpan.removeSpan(span);
            }
            // The highlight covers start up to start plus the term length; for "Tomato" and the
            // term "MAT", start is 2 and the span covers 2 to 5.
            wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(getTheme(getContext())))), start, searchTerm.length() + start, 0);
            textView.setText(wordToSpan);
        }
    }
    /**
     * Turns "#RRGGBB" into "#4CRRGGBB" by dropping the leading '#' and putting alpha 4C in front;
     * 0x4C is 76 of 255, about 30 percent opaque. An eight-digit input would give ten digits, and
     * Color.parseColor would throw.
     */
    private String getOpacityColor(String orgColor) {
        String color = orgColor.substring(1);
        // play with this value - 00 to FF, FF is hadn't opacity(fullColor), 00 is all transparency
        String opacity = "4C";
        return "#" + opacity + color;
    }


    @Override
    public boolean isMainFacet() {
        return true;
    }
}
