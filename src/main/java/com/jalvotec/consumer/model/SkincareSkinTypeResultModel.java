package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * The skin type found by the classifier, with its picture, texts and info page. It replaces the
 * classification facet, so it reports the class name the same way.
 */
public class SkincareSkinTypeResultModel extends FacetModel {

    private String subtitle;
    private String text;
    private String imageUrl;
    private String pageUrl;

    public SkincareSkinTypeResultModel() {
        setType("SkincareTypeFacet");
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        event.setValue("classification_result", getName());
    }
}
