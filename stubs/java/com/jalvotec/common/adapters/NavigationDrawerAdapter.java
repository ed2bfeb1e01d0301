// Stand-in for the maker's common library: the rows of the navigation drawer list.
package com.jalvotec.common.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.consumer.R;

import java.util.List;

/**
 * Regular and custom rows come from R.layout.navigation_drawer_row (a RelativeLayout). A custom
 * row's view goes into the holder of the row's navDrawerSwitch, so it is two levels below the root. Separators are
 * thin lines built in code. A tap closes the drawer and runs the item's action; items that need
 * the network are greyed out and inert while offline.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    private final Context context;
    private final DrawerLayout drawerLayout;
    private final List<NavigationDrawerItem> items;

    public NavigationDrawerAdapter(Context context, DrawerLayout drawerLayout, List<NavigationDrawerItem> items) {
        this.context = context;
        this.drawerLayout = drawerLayout;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationDrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        NavigationDrawerItem.Type type = getItem(position).getType();
        return type == NavigationDrawerItem.Type.REGULAR || type == NavigationDrawerItem.Type.CUSTOM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NavigationDrawerItem item = getItem(position);
        NavigationDrawerItem.Type type = item.getType();
        if (type == NavigationDrawerItem.Type.ITEM_SEPARATOR || type == NavigationDrawerItem.Type.SECTION_SEPARATOR) {
            return separator(type == NavigationDrawerItem.Type.SECTION_SEPARATOR);
        }

        RelativeLayout row = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.navigation_drawer_row, parent, false);
        ImageView icon = row.findViewById(R.id.navDrawerImageView);
        TextView title = row.findViewById(R.id.navDrawerTextView);
        View ownSwitch = row.findViewById(R.id.navDrawerSwitch);
        ownSwitch.setVisibility(View.GONE);

        if (item.getIcon() != -1) {
            icon.setImageResource(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        title.setText(item.getTitle());

        View custom = item.getCustomView();
        if (custom != null) {
            if (custom.getParent() instanceof ViewGroup) {
                ((ViewGroup) custom.getParent()).removeView(custom);
            }
            // The row's own switch holder, at the row's end, takes the item's view.
            ((ViewGroup) ownSwitch.getParent()).addView(custom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        }

        boolean enabled = !item.isNetworkConnectionSensitive || isNetworkConnected();
        row.setAlpha(enabled ? 1f : 0.4f);
        if (custom != null) {
            custom.setEnabled(enabled);
        }
        row.setOnClickListener(!enabled ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                if (item.getOnClickListener() != null) {
                    item.getOnClickListener().onClick(v);
                }
            }
        });

        if (custom != null && item.getOnViewLoadListener() != null) {
            item.getOnViewLoadListener().onViewLoad(custom);
        }
        return row;
    }

    private View separator(boolean section) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int gap = section ? Math.round(8 * density) : 0;
        box.setPadding(0, gap, 0, gap);
        View line = new View(context);
        line.setBackgroundColor(section ? Color.argb(0x33, 0, 0, 0) : Color.argb(0x1F, 0, 0, 0));
        box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density))));
        return box;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
