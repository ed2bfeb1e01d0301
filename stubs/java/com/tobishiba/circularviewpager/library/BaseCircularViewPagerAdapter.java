// Stand-in for the circular view pager library's BaseCircularViewPagerAdapter: a fragment pager
// adapter that wraps around. With more than one item it has two extra pages, a copy of the last
// item before the first and a copy of the first after the last; CircularViewPagerHandler jumps
// from a copy to the real page.
package com.tobishiba.circularviewpager.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter<T> extends FragmentPagerAdapter {

    private final List<T> items;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<T> items) {
        super(fragmentManager);
        this.items = items;
    }

    protected abstract Fragment getFragmentForItem(T item);

    @Override
    public Fragment getItem(int position) {
        return getFragmentForItem(items.get(toItemIndex(position)));
    }

    @Override
    public int getCount() {
        return items.size() > 1 ? items.size() + 2 : items.size();
    }

    private int toItemIndex(int position) {
        if (items.size() <= 1) {
            return position;
        }
        if (position == 0) {
            return items.size() - 1;
        }
        if (position == items.size() + 1) {
            return 0;
        }
        return position - 1;
    }
}
