/*
 * Vertical LinearLayout for menu rows. During construction, init reads the topDivider attribute
 * and, when it is true or unset, inflates a divider as the first child. addTopDivider inserts a
 * further divider at the top on demand. setEnabled passes the state on to descendant views but
 * leaves AdapterViews alone.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jalvotec.android.common.widget.LayoutTraverser;
import com.jalvotec.consumer.R;

/**
 * Vertical menu line that adds a top divider unless the
 * topDivider attribute turns it off
 */
public class MenuLineView extends LinearLayout {

    /**
     * Starts as true, so a layout that does not set the attribute still gets a divider.
     */
    private boolean hasTopDivider = true;

    public MenuLineView(Context context) {
        super(context);
        init(null, 0);
    }

    public MenuLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MenuLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        setOrientation(LinearLayout.VERTICAL);

        // The array holds only topDivider, at index 0; the hasValue check keeps the true default
        // when the attribute is absent, and the array is recycled once it has been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, new int[]{R.attr.topDivider}, defStyleAttr, 0);

        if (typedArray.hasValue(0)) {
            hasTopDivider = typedArray.getBoolean(
                    0, false);
        }


        typedArray.recycle();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (hasTopDivider) {
            // Inflated without attaching, then added in the constructor, before any children come
            // from XML inflation, so it ends up above them.
            View divider = inflater.inflate(R.layout.popup_settings_divider, this, false);

            addView(divider);
        }
    }

    /**
     * Always inserts at index 0, whatever hasTopDivider says, so calling this on a line that
     * already has a divider stacks a second one.
     */
    public void addTopDivider()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View divider = inflater.inflate(R.layout.popup_settings_divider, this, false);

        addView(divider, 0);
    }

    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);

        // The view itself was already set by super, so it is skipped; AdapterViews are skipped and
        // keep their own enabled state.
        LayoutTraverser.build(new LayoutTraverser.Processor() {
            @Override
            public void process(View view) {
                if (view == MenuLineView.this) {
                    return;
                }

                if (view instanceof AdapterView) {
                    return;
                }

                view.setEnabled(enabled);
            }
        }).traverse(this);
    }
}
