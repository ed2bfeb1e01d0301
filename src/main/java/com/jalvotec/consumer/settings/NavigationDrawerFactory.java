/*
 * Static factory for the navigation drawer's NavigationDrawerItem entries. Most are REGULAR items
 * whose click starts an activity. The two CUSTOM items carry an extra widget plus an
 * OnViewLoadListener that syncs the widget once the item view exists, and separators carry no
 * icon, label or handler. The sound item persists its switch state to Prefs and swaps the row
 * icon, and the Scio settings item refreshes a battery view from the connected device every two
 * seconds.
 */
package com.jalvotec.consumer.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.widgets.BatteryLevelView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AboutActivity;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.activities.MyScansActivity;
import com.jalvotec.consumer.activities.myprofile.MyProfileActivity;
import com.jalvotec.consumer.activities.sciosettings.ScioSettingsActivity;
import com.jalvotec.consumer.utils.Prefs;

public class NavigationDrawerFactory {

    /**
     * Lets the host react to a My Scans tap before MyScansActivity is started.
     */
    public interface MyScansDrawerListener {
        void myScansClicked();
    }

    public static NavigationDrawerItem getSoundsNavigationItem(final Context context) {

        // One Prefs instance is shared by the switch listener and the load listener.
        final Prefs prefs = new Prefs(context);

        final Switch switchView = new Switch(context);

        // Fires on user toggles and also on setChecked calls that change the state.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateNavigationUI(prefs, switchView, isChecked);
            }
        });

        // The row's own click does nothing; the setting changes only through the switch.
        return new NavigationDrawerItem(R.drawable.menu_sounds, context.getString(R.string.navigation_sounds), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }, switchView, new NavigationDrawerItem.OnViewLoadListener() {
            @Override
            public void onViewLoad(View view) {
                // setChecked triggers the listener only when the state changes, so the explicit
                // call below keeps the icon right when it does not. Example: with the preference
                // false and the switch already unchecked there is no listener call, and the
                // explicit call sets the sound-off icon.
                switchView.setChecked(prefs.isAllowSound());
                updateNavigationUI(prefs, switchView, prefs.isAllowSound());
            }
        }) {
            @Override
            public Type getType() {
                return Type.CUSTOM;
            }
        };

    }

    /**
     * Also runs on view load, where it rewrites the stored preference with the value just read.
     */
    private static void updateNavigationUI(Prefs prefs, Switch switchView, boolean isChecked) {
        prefs.setAllowSound(isChecked);

        // Precondition: the switch is attached to a row whose grandparent is a RelativeLayout
        // containing navDrawerImageView; before attachment getParent returns null.
        RelativeLayout itemRoot = (RelativeLayout) switchView.getParent().getParent();
        ImageView iconView = itemRoot.findViewById(R.id.navDrawerImageView);


        if (isChecked) {
            iconView.setImageResource(R.drawable.menu_sounds);
        } else {
            iconView.setImageResource(R.drawable.menu_sound_off);
        }
    }


    public static NavigationDrawerItem getScioSettingsItem(final BaseScioAwareActivity context) {
        // Created once per item and captured by the load listener, which keeps updating this same
        // view.
        final BatteryLevelView batteryLevelView = new BatteryLevelView(context);
        return new NavigationDrawerItem(R.drawable.menu_settings, context.getString(R.string.navigation_scio_settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, ScioSettingsActivity.class));
            }
        }, batteryLevelView, new NavigationDrawerItem.OnViewLoadListener() {
            @Override
            public void onViewLoad(View view) {
                updateBattery();
            }

            // Each call posts the next one 2000 ms later on the view, so after the first view load
            // the battery display refreshes every two seconds.
            private void updateBattery() {

                ScioInternalDevice scioDevice = context.getScioDevice();

                // A missing or disconnected device is passed as -1 and null instead of firmware
                // version and battery.
                if (scioDevice != null && scioDevice.isConnected()) {
                    batteryLevelView.updateView(scioDevice.getFirmwareVersion(), scioDevice.getScioInternalBattery());
                } else {
                    batteryLevelView.updateView(-1, null);
                }


                batteryLevelView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBattery();
                    }
                }, 2000);
            }
        }) {
            @Override
            public Type getType() {
                return Type.CUSTOM;
            }
        };
    }

    public static NavigationDrawerItem getItemDividerItem() {
        // Separators pass -1 as the icon, a null label and a null handler; only the returned type
        // tells the two separator kinds apart.
        return new NavigationDrawerItem(-1, null, null) {
            @Override
            public Type getType() {
                return Type.ITEM_SEPARATOR;
            }
        };
    }

    @NonNull
    public static NavigationDrawerItem getMyScansNavigationDrawerItem(final Context context, final MyScansDrawerListener listener) {
        return new NavigationDrawerItem(R.drawable.menu_icon_my_scans_color, context.getString(R.string.results_history), new View.OnClickListener() {
            public void onClick(View view) {
                // A null listener is allowed; the activity still starts.
                if (listener != null) {
                    listener.myScansClicked();
                }

                // Starts after the listener returns, so any work in myScansClicked runs first.
                context.startActivity(new Intent(context, MyScansActivity.class));
            }
        }) {
            public Type getType() {
                return Type.REGULAR;
            }
        };
    }

    public static NavigationDrawerItem getSectionDividerItem() {
        return new NavigationDrawerItem(-1, null, null) {
            @Override
            public Type getType() {
                return Type.SECTION_SEPARATOR;
            }
        };
    }

    public static NavigationDrawerItem getMyProfileItem(final Context context) {
        return new NavigationDrawerItem(R.drawable.menu_my_profile, context.getString(R.string.navigation_my_profile), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, MyProfileActivity.class));
            }
        }) {
            @Override
            public Type getType() {
                return Type.REGULAR;
            }
        };
    }

    public static NavigationDrawerItem getAboutItem(final Context context) {
        return new NavigationDrawerItem(R.drawable.menu_about_scio, context.getString(R.string.navigation_about), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, AboutActivity.class));
            }
        }) {
            @Override
            public Type getType() {
                return Type.REGULAR;
            }
        };
    }

    /**
     * Unlike the contextual feedback item, the screenshot comes from getBaseView and the analytics
     * source is "navigation_menu".
     */
    @NonNull
    public static NavigationDrawerItem getFeedbackNavigationDrawerItem(final BaseActivity context) {
        NavigationDrawerItem feedbackItem = new NavigationDrawerItem(R.drawable.menu_feedback, context.getString(R.string.navigation_feedback), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean includeImage;

                Bitmap source = ViewUtils.toBitmap(context, context.getBaseView());
                includeImage = ViewUtils.toBitmapFile(context, source, "feedback.png");


                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("include.image", includeImage);
                intent.putExtra("last.screen.name", context.getAnalyticsScreenName());
                intent.putExtra("analytics.from.screen", "navigation_menu");

                context.startActivity(intent);
            }
        }) {
            @Override
            public Type getType() {
                return Type.REGULAR;
            }
        };

        // Marked network-sensitive, like the help item below; the My Profile, About and My Scans
        // items are not.
        feedbackItem.isNetworkConnectionSensitive = true;

        return feedbackItem;
    }

    @NonNull
    public static NavigationDrawerItem getHelpNavigationDrawerItem(final Context context) {
        NavigationDrawerItem helpNavigationDrawerItem = new NavigationDrawerItem(R.drawable.menu_help, context.getString(R.string.navigation_help), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HelpActivity.class);
                context.startActivity(intent);
            }
        }) {

            @Override
            public Type getType() {
                return Type.REGULAR;
            }
        };

        helpNavigationDrawerItem.isNetworkConnectionSensitive = true;

        return helpNavigationDrawerItem;
    }
}
