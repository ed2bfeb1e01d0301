package com.jalvotec.consumer.model;

import android.view.View;

import com.jalvotec.common.utils.Pair;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * A dismissible tooltip shown above other facets. The content pair holds the body text as its key
 * and an optional action text as its value; the click listener, if any, runs when the action text
 * is tapped. The listener is not serialized.
 */
public class TooltipFacetModel extends FacetModel {

    public enum TooltipType {
        INFO, ERROR
    }

    private final TooltipType tooltipType;
    private String title;
    private Pair<String, String> content;
    private transient View.OnClickListener onClickListener;

    public TooltipFacetModel(TooltipType tooltipType) {
        this.tooltipType = tooltipType;
        setType("TooltipFacet");
    }

    public TooltipType getTooltipType() {
        return tooltipType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Pair<String, String> getContent() {
        return content;
    }

    public void setContent(Pair<String, String> content, View.OnClickListener onClickListener) {
        this.content = content;
        this.onClickListener = onClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
