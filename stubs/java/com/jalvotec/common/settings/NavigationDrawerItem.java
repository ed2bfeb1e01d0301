// Stand-in for the maker's common library: one row of the navigation drawer. Subclasses say
// which kind of row it is.
package com.jalvotec.common.settings;

import android.view.View;

public abstract class NavigationDrawerItem {

    public enum Type {
        REGULAR, CUSTOM, ITEM_SEPARATOR, SECTION_SEPARATOR
    }

    public interface OnViewLoadListener {
        void onViewLoad(View view);
    }

    public boolean isNetworkConnectionSensitive;

    private final int icon;
    private final String title;
    private final View.OnClickListener onClickListener;
    private final View customView;
    private final OnViewLoadListener onViewLoadListener;

    /**
     * icon is a drawable resource, or -1 for none; title and listener may be null (separators).
     */
    public NavigationDrawerItem(int icon, String title, View.OnClickListener onClickListener) {
        this(icon, title, onClickListener, null, null);
    }

    public NavigationDrawerItem(int icon, String title, View.OnClickListener onClickListener, View customView, OnViewLoadListener onViewLoadListener) {
        this.icon = icon;
        this.title = title;
        this.onClickListener = onClickListener;
        this.customView = customView;
        this.onViewLoadListener = onViewLoadListener;
    }

    public abstract Type getType();

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public View getCustomView() {
        return customView;
    }

    public OnViewLoadListener getOnViewLoadListener() {
        return onViewLoadListener;
    }
}
