/*
 * Checks that ObservableScrollView reports the end of a fling only once the scroll reaches the
 * bottom of its content. The test lays out a 1000-pixel-high view over 1600 pixels of content,
 * starts a fling, and then moves the scroll position by hand.
 */
package com.jalvotec.consumer.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

    /** The scan screen's instructions snap when a fling ends at the bottom, not half way down. */
    @Test
    public void aFlingEndsAtTheBottomOfTheContent() {
        final int[] ends = {0};
        ObservableScrollView scrollView = new ObservableScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        // 1600 pixels of content in a 1000-pixel viewport allow a maximum scroll of 600. That is
        // why 300 is half way and 600 is the bottom.
        content.setMinimumHeight(1600);
        scrollView.addView(content);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 400, 1000);
        scrollView.setOnEndScrollListener(new ObservableScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll() {
                ends[0]++;
            }
        });

        // The fling only puts the view into its flinging state. The scrollTo calls that follow
        // stand in for the positions the fling would pass through.
        scrollView.fling(5000);
        scrollView.scrollTo(0, 300);
        assertEquals(0, ends[0]);
        scrollView.scrollTo(0, 600);
        assertEquals(1, ends[0]);
    }
}
