// Stand-in for the maker's common library: one entry of the contextual settings menu.
package com.jalvotec.common.settings;

import android.view.View;

public class ContextualSettingsItem {

    public int icon;
    public String name;
    public View.OnClickListener onClickListener;
    public boolean isEnabled = true;
    public boolean isNetworkConnectionSensitive;
    public boolean isTextColorChanged;
    public boolean isAddDivider;
    private int textColor;

    public ContextualSettingsItem(int icon, String name, View.OnClickListener onClickListener) {
        this.icon = icon;
        this.name = name;
        this.onClickListener = onClickListener;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        isTextColorChanged = true;
    }
}
