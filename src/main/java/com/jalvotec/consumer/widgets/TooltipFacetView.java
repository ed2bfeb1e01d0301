/*
 * Renders a tooltip facet from a TooltipFacetModel: setData picks the info or error layout by
 * tooltip type, binds the title and content, and wires a close button that slides the facet out.
 * All inflation happens in setData rather than initFacet, so the child views exist only after
 * setData has run.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.TooltipFacetModel;

public class TooltipFacetView extends BaseFacetView {

    private TextView close;
    private LinkableTextView title, content;

    public TooltipFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {

    }

    @Override
    public void setData(final FacetModel facetModel) {
        // The cast requires a TooltipFacetModel; any tooltip type other than INFO gets the error
        // layout.
        final TooltipFacetModel tooltipFacet = (TooltipFacetModel) facetModel;
        if (tooltipFacet.getTooltipType() == TooltipFacetModel.TooltipType.INFO) {
            inflate(getContext(), R.layout.view_tooltip_facet, this);
        } else {
            inflate(getContext(), R.layout.view_tooltip_error_facet, this);
        }

        title = (LinkableTextView) ViewUtils.viewById(this, R.id.title);
        content = (LinkableTextView) ViewUtils.viewById(this, R.id.content);
        close = (TextView) ViewUtils.viewById(this, R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The slide-out animation starts first and the root is hidden 500 ms later, so the
                // animation plays before the view disappears.
                final View root = findViewById(R.id.facet_root);


                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_top_out);
                root.startAnimation(animation);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        root.setVisibility(GONE);
                    }
                }, 500);
            }
        });

        // An empty title leaves whatever text the layout supplies.
        if (!StringUtils.isEmpty(tooltipFacet.getTitle())) {
            title.setText(tooltipFacet.getTitle());
        }

        // Content is a key/value pair: the key becomes the body text, and a non-null value becomes
        // the action text.
        content.setText((CharSequence) tooltipFacet.getContent().getKey());

        if (tooltipFacet.getContent().getValue() != null) {
            content.setActionText((String) tooltipFacet.getContent().getValue(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read from the model at tap time, so one set after binding
                    // still applies; if there is none, the tap does nothing.
                    if (tooltipFacet.getOnClickListener() != null) {
                        tooltipFacet.getOnClickListener().onClick(v);
                    }
                }
            });
        }

    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
