/*
 * A BaseModel holding one theme string, stored and returned exactly as given, with no format
 * check.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * A feed's theme colour, as "#rrggbb".
 */
public class WidgetThemeModel extends BaseModel {

    /**
     * Null until setTheme is called.
     */
    private String theme;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
