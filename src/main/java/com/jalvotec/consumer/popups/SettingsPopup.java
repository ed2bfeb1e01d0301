/*
 * Shows a dropdown of contextual settings entries, drawing one row for each item added beforehand.
 * show() reads the current connection state, draws the rows, darkens the content behind them and
 * anchors the dropdown to the given view. After the first show, the connection callbacks redraw
 * every row, so network-sensitive items switch between enabled and disabled. addItem does not
 * redraw, so items should be added before show().
 */
package com.jalvotec.consumer.popups;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;

import java.util.ArrayList;
import java.util.List;

/***********************************************************************************************************************
 *
 * Settings popup
 *
 **********************************************************************************************************************/

public class SettingsPopup extends BasePopupWindow implements INetworkConnectionState {

    private static final Logger log = Logger.getLogger(SettingsPopup.class).setLogLevel(1);

    private LinearLayout content;
    private List<ContextualSettingsItem> items = new ArrayList<>();
    private boolean isNetworkConnected = true;
    /**
     * Keeps the connection callbacks from drawing rows into the content before show() has run
     * once.
     */
    private boolean isInitialized = false;

    public SettingsPopup(BaseActivity context, View relativeToView) {
        super(context, R.layout.popup_settings, relativeToView, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.content = (LinearLayout) viewById(R.id.content);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public void show() {
        // The connection is read fresh at each show, so rows are right even if no callback arrived
        // while the popup was hidden.
        isNetworkConnected = NetworkUtils.isNetworkConnected(getContext());
        reDrawItems();
        isInitialized = true;
        getActivity().showBlockContent(true, false, true);
        getActivity().findViewById(R.id.lytBlockContent).setBackgroundColor(getResources().getColor(R.color.contextual_settings_opacity));
        showAsDropDown(getRelativeView());
    }

    public void addItem(ContextualSettingsItem item) {
        items.add(item);
    }

    /**
     * Clears both the item list and the rows already drawn, so a later show starts empty.
     */
    public void clear() {
        items.clear();
        content.removeAllViews();
    }

    @Override
    public boolean onNetworkConnectionLost() {
        isNetworkConnected = false;
        if (isInitialized) {
            reDrawItems();
        }
        return false;
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        isNetworkConnected = true;
        if (isInitialized) {
            reDrawItems();
        }
        return false;
    }

    @Override
    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * Removes every existing row first, so repeated redraws do not stack duplicate entries.
     */
    private void reDrawItems() {
        content.removeAllViews();
        for (ContextualSettingsItem item : items) {
            draw(item);
        }
        content.invalidate();
    }

    private void draw(final ContextualSettingsItem item) {
        View view = View.inflate(getContext(), R.layout.view_context_settings, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the popup before the item's own listener runs.
                dismiss();
                item.onClickListener.onClick(v);
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(item.name);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(item.icon);
        // A row is disabled when its item is disabled, or when it depends on the network while
        // offline. Removing the listener makes clicks do nothing, and the grey background marks
        // the row.
        if (!item.isEnabled || (item.isNetworkConnectionSensitive && !isNetworkConnected())) {
            view.setOnClickListener(null);
            view.setEnabled(false);
            view.setBackgroundColor(getResources().getColor(R.color.grey_disabled));
        }
        if (item.isTextColorChanged) {
            textView.setTextColor(item.getTextColor());
        }
        content.addView(view);
        if (item.isAddDivider) {
            View line = getActivity().getLayoutInflater().inflate(R.layout.popup_settings_divider, content, false);
            content.addView(line);
        }
    }

}
