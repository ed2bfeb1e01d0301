package com.jalvotec.consumer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.popups.MessagePopup;

/**
 * The update prompt the splash starts for request 1000, with the UI of UpdateAvailablePopup. For a
 * supported version ("upgrade.supported") the user may go on: the store button returns RESULT_OK,
 * and "not now" or back return RESULT_CANCELED with "supported" = true after noting the reminder
 * time. For an unsupported version the only way on is the store; leaving returns RESULT_CANCELED
 * without "supported", so the splash closes the app.
 */
public class UpdateAvailableActivity extends BaseActivity {

    private boolean isSupported;
    private String upgradePromotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_available_popup_message);
        getTitleBarView().hide();

        isSupported = getIntent().getBooleanExtra("upgrade.supported", false);
        upgradePromotion = getIntent().getStringExtra("upgrade.promotion");
        String lastReleased = getIntent().getStringExtra("upgrade.last.released");

        TextView messageText = (TextView) viewById(R.id.txtMessage);
        if (!isSupported) {
            messageText.setText(R.string.upgrade_version_required_main_text);
            viewById(R.id.close).setVisibility(View.GONE);
        } else if (!StringUtils.isEmpty(lastReleased)) {
            messageText.setText(getString(R.string.upgrade_version_main_text_with_version, lastReleased));
        }

        if (StringUtils.isEmpty(upgradePromotion)) {
            viewById(R.id.whats_new).setVisibility(View.GONE);
        }

        viewById(R.id.app_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        viewById(R.id.whats_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagePopup whatsNewPopup = new MessagePopup(UpdateAvailableActivity.this, MessagePopup.Type.OK, getRootView());
                whatsNewPopup.setTitle(getString(R.string.upgrade_version_whats_new_button));
                whatsNewPopup.setMessage(upgradePromotion);
                whatsNewPopup.show();
            }
        });
        viewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindMeLater();
            }
        });
    }

    @Override
    protected boolean isProtected() {
        return false;
    }

    @Override
    protected boolean showFloatingFeedback() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (isSupported) {
            remindMeLater();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Only reachable for a supported version. The splash skips the prompt for 15 minutes after
     * this time.
     */
    private void remindMeLater() {
        getPrefs().setRemaindMeLaterLastTime();
        Intent data = new Intent();
        data.putExtra("supported", true);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Opens the store page of this app (the web page when no store app is installed). A supported
     * version then goes on into the app; an unsupported one stays on this prompt.
     */
    private void openStore() {
        final String appPackageName = AppUtils.getPackageInfo(this).packageName;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        if (isSupported) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
