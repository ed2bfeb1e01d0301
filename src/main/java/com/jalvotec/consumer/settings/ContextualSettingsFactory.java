/*
 * Builds ContextualSettingsItem entries, each an icon, a label and a click handler that starts an
 * activity from the captured context. The feedback item and both help items are marked
 * network-connection-sensitive, while the settings item is left at the default. The two help
 * entries share icon and label but open different screens: a web view loaded with the help URL, or
 * HelpActivity.
 */
package com.jalvotec.consumer.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.activities.ScioWebViewActivity;
import com.jalvotec.consumer.activities.sciosettings.ScioSettingsActivity;

public class ContextualSettingsFactory {


    /**
     * Takes a BaseActivity because the handler needs its root view and analytics screen name.
     */
    public static ContextualSettingsItem getFeedbackItem(final BaseActivity context) {
        ContextualSettingsItem contextualMenuItem = new ContextualSettingsItem(R.drawable.menu_icon_feedback, context.getString(R.string.contexual_settings_feedback), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean includeImage;
                // The screenshot is taken at click time, before FeedbackActivity opens, so it
                // captures the screen the user was on.
                Bitmap source = ViewUtils.toBitmap(context, context.getRootView());
                // The boolean from toBitmapFile is forwarded unchanged as include.image.
                includeImage = ViewUtils.toBitmapFile(context, source, "feedback.png");


                Intent i = new Intent(context, FeedbackActivity.class);
                i.putExtra("include.image", includeImage);
                i.putExtra("last.screen.name", context.getAnalyticsScreenName());
                // "contexual_menu" tells this entry apart from the navigation drawer's feedback
                // item, which sends "navigation_menu".
                i.putExtra("analytics.from.screen", "contexual_menu");

                context.startActivity(i);
            }
        });

        contextualMenuItem.isNetworkConnectionSensitive = true;

        return contextualMenuItem;
    }


    public static ContextualSettingsItem getOnlineHelpItem(final Context context) {
        ContextualSettingsItem contextMenuItem = new ContextualSettingsItem(R.drawable.menu_icon_help, context.getString(R.string.contexual_settings_help), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ScioWebViewActivity.class);
                // The target address comes from a string resource; extra.help is set only on this
                // entry.
                intent.putExtra("extra.url", context.getString(R.string.settings_help_url));
                intent.putExtra("extra.help", true);

                context.startActivity(intent);
            }
        });

        contextMenuItem.isNetworkConnectionSensitive = true;

        return contextMenuItem;
    }


    public static ContextualSettingsItem getHelpMenuItem(final Context context) {
        ContextualSettingsItem contextMenuItem = new ContextualSettingsItem(R.drawable.menu_icon_help, context.getString(R.string.contexual_settings_help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, HelpActivity.class);
                context.startActivity(i);
            }
        });

        contextMenuItem.isNetworkConnectionSensitive = true;

        return contextMenuItem;
    }

    public static ContextualSettingsItem getScioSettingsItem(final Context context) {
        // No isNetworkConnectionSensitive assignment, so this item keeps the class default.
        return new ContextualSettingsItem(R.drawable.menu_settings, context.getString(R.string.contexual_scio_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ScioSettingsActivity.class));
            }
        });
    }
}
