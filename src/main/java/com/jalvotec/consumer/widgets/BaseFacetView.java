/*
 * Base for the vertical facet panels shown inside a BaseActivity. Each constructor runs the same
 * sequence: init sets the orientation and an optional top divider, the subclass's initFacet
 * inflates its content, and initTheme then tints views the subclass lists, using the feed theme
 * colour from Repository. All three run inside the superclass constructor, so subclass overrides
 * of hasTopDivider, initFacet and the theme list methods run before the subclass's own field
 * initializers. Callers later push content through setData and forward activity results, back
 * presses and search terms through the hooks, which do nothing by default.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFacetView extends LinearLayout
{
    /**
     * Typed as BaseActivity rather than plain Context, so subclasses can start activities for
     * result and reach its support fragment manager.
     */
    private BaseActivity activity;

    public BaseActivity getActivity()
    {
        return activity;
    }


    public BaseFacetView(BaseActivity context)
    {
        super(context);
        activity = context;
        init(null, 0);
        initFacet(context);
        initTheme(context);
    }

    public BaseFacetView(BaseActivity context, AttributeSet attrs)
    {
        super(context, attrs);
        activity = context;
        init(attrs, 0);
        initFacet(context);
        initTheme(context);
    }

    public BaseFacetView(BaseActivity context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        activity = context;
        init(attrs, defStyle);
        initFacet(context);
        initTheme(context);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        setOrientation(VERTICAL);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The divider is inflated with attachToRoot false and then added, so it becomes the first
        // child, above anything initFacet inflates.
        if(hasTopDivider())
            addView(layoutInflater.inflate(R.layout.popup_settings_divider, this, false));
    }

    private static final int MAX_COLOR_RANGE = 255;

    protected void initTheme(Context context) {
        String theme = getTheme(context);
        // A null or empty theme leaves every view with its layout colours.
        if(theme != null && !theme.equals("")) {
            for (Integer viewId : getThemeFullColorViews(context)) {
                applyTheme(theme, viewId, false);
            }
            for (Integer viewId : getThemeOpacityColorViews(context)) {
                applyTheme(theme, viewId, true);
            }
        }
    }

    public String getTheme(Context context) {
        String theme = null;
        // Reads the cached "feed" entry. If nothing is cached, the method returns null and
        // initTheme skips theming.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(context, "feed");
        if(feedModel != null){
            theme = feedModel.getTheme();
        }
        return theme;
    }

    /**
     * Subclasses return view ids that get the theme colour at full strength. The default empty
     * list themes nothing.
     */
    public @IdRes List<Integer> getThemeFullColorViews(Context context) {
        return new ArrayList<Integer>();
    }

    public @IdRes List<Integer> getThemeOpacityColorViews(Context context) {
        return new ArrayList<Integer>();
    }

    private void applyTheme(String theme, Integer viewId, boolean showOpacity) {
        int color;
        View view = findViewById(viewId);
        // Views missing from this layout, or with no background, are skipped silently.
        if(view != null && view.getBackground() != null) {
            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for other strings.
            color = Color.parseColor(theme);
            // EditText and Spinner backgrounds get a SRC_IN colour filter, which keeps the
            // drawable's shape but replaces its colour. Other views are recoloured only when the
            // background is a ColorDrawable or GradientDrawable; mutate() gives this view its own
            // drawable state, so other views sharing the resource keep their colour.
            if (view instanceof EditText || view instanceof Spinner) {
                view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (view.getBackground() instanceof ColorDrawable) {
                ((ColorDrawable) view.getBackground().mutate()).setColor(color);
            } else if (view.getBackground() instanceof GradientDrawable){
                ((GradientDrawable) view.getBackground().mutate()).setColor(color);
            }
            if(showOpacity){
                // With the default opacity of 0.15, alpha is (int)(255 × 0.15) = (int)38.25 = 38
                // out of 255.
                view.getBackground().setAlpha((int)(MAX_COLOR_RANGE * getThemeOpacity()));
            }
        }
    }

    public float getThemeOpacity(){
        return 0.15F;
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public abstract void initFacet(Context context);

    public abstract boolean isMainFacet();

    /**
     * Called from the constructor, so an override must not depend on subclass fields.
     */
    public boolean hasTopDivider()
    {
        return false; //default = false
    }
    public void onBackPressed()
    {

    }

    public void onSearchTerm(String searchTerm) {

    }

    public abstract void setData(FacetModel data);
}
