/*
 * Provides an MPAndroidChart marker built from a given layout. The constructor looks up its image
 * view, and refreshContent leaves the marker unchanged for each highlighted entry.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.ImageView;

import com.jalvotec.consumer.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class BodyFatMarkerView extends MarkerView {

    private ImageView image;

    public BodyFatMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        image = (ImageView)findViewById(R.id.image);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

    }
}
