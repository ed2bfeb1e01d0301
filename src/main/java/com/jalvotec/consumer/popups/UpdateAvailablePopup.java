/*
 * Shows an update prompt in a popup with three controls: a button that sends the user to the app's
 * store listing, a close control, and a what's-new button that opens a second popup with
 * promotional text. Call setUpgradePromotion before the user taps what's-new, because the text is
 * read only at tap time. setRequired(true) swaps the message and hides the close control, and it
 * returns the popup so calls can be chained.
 */
package com.jalvotec.consumer.popups;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class UpdateAvailablePopup extends BasePopupWindow {

    /**
     * These initializers run right after the superclass constructor and before the constructor
     * body, so the lookups happen once the superclass is set up and the views are ready when
     * listeners are attached below.
     */
    private Button appStoreButton = (Button) viewById(R.id.app_store);
    private TextView closeButton = (TextView) viewById(R.id.close);
    private Button whatsNewButton = (Button) viewById(R.id.whats_new);
    private String upgradePromotion;

    public UpdateAvailablePopup(final BaseActivity activity, final View relativeView) {
        super(activity, R.layout.update_available_popup_message, relativeView);

        appStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                openPlayStore(activity);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        whatsNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagePopup whatsNewPopup = new MessagePopup(getActivity(), MessagePopup.Type.OK, relativeView);
                whatsNewPopup.setTitle(getActivity().getString(R.string.upgrade_version_whats_new_button));
                // Read when the button is tapped, so a value set after construction still shows;
                // if it was never set, null is passed.
                whatsNewPopup.setMessage(upgradePromotion);
                whatsNewPopup.show();
            }
        });
    }

    public UpdateAvailablePopup setRequired(boolean isRequired) {
        if (isRequired) {
            TextView messageText = (TextView) viewById(R.id.txtMessage);

            messageText.setText(getContext().getString(R.string.upgrade_version_required_main_text));
            closeButton.setVisibility(View.GONE);

            disableClosePopup();
        }

        return this;
    }

    /**
     * This replaces the dismiss-only listener set in the constructor, so the caller's listener
     * must dismiss the popup itself if it should close.
     */
    public void setOnCloseClicked(View.OnClickListener onClickListener) {
        closeButton.setOnClickListener(onClickListener);
    }

    private void openPlayStore(BaseActivity activity) {
        final String appPackageName = AppUtils.getPackageInfo(getContext()).packageName;

        try {
            // The market scheme opens the store app directly; if no activity handles it, the web
            // URL for the same package is started instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void setUpgradePromotion(String upgradePromotion) {
        this.upgradePromotion = upgradePromotion;
    }
}
