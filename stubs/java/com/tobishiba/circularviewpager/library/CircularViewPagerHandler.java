// Stand-in for the circular view pager library's CircularViewPagerHandler: the page-change
// listener that makes a BaseCircularViewPagerAdapter wrap around. It starts the pager on the
// first real page, and when a scroll settles on one of the two copy pages it jumps, without
// animation, to the real page the copy shows.
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private int selected;

    public CircularViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null && adapter.getCount() > 1 && viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1, false);
        }
        selected = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (state != ViewPager.SCROLL_STATE_IDLE || adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int last = adapter.getCount() - 1;
        if (selected == 0) {
            viewPager.setCurrentItem(last - 1, false);
        } else if (selected == last) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
