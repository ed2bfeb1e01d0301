/*
 * Shows the serial numbers of the cover and solid holder tied to the paired device. On each resume
 * it takes one of three paths: with no stored Bluetooth address it shows the no-device error
 * leading to SelectDeviceActivity; with a serial missing from Prefs it fetches them from the
 * server; otherwise it shows the cached serials. A fetch caches each serial it gets, hides rows
 * for absent accessories and closes the screen through a popup when none exist. The
 * contact-support link and the source screen feed an About my Accessories event built in
 * onDestroy.
 */
package com.jalvotec.consumer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.ActivityUtils;
import com.jalvotec.consumer.utils.ErrorUtils;

public class AboutAccessoriesActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(AboutAccessoriesActivity.class);

    private LinearLayout additionalTop;
    private TextView solid;
    private TextView cover;
    private LinearLayout sshWrapper;
    private LinearLayout coverWrapper;
    /**
     * Popup currently shown, either the general error or the no-accessories popup, kept so onPause
     * can dismiss it.
     */
    private BasePopupWindow popup;
    /**
     * Source screen from the analytics.from.screen extra; null when the extra is absent.
     */
    private String analyticsFromScreen = "";
    /**
     * Set when the contact-support link is tapped; reported as yes or no in the analytics event.
     */
    private boolean isContactSupport = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsFromScreen = getIntent().getStringExtra("analytics.from.screen");
        setContentView(R.layout.activity_about_accessories);
        additionalTop = viewById(R.id.additionalTop);
        solid = viewById(R.id.solid);
        cover = viewById(R.id.cover);
        sshWrapper = viewById(R.id.sshWrapper);
        coverWrapper = viewById(R.id.coverWrapper);

        handleContactSupportText();
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (getPrefs().getBTDeviceAddress() == null) {
            ScioConnectionUtils.showNoScioError(this, additionalTop, null, SelectDeviceActivity.class);

        } else if (getPrefs().getAccessoriesCover() == null || getPrefs().getAccessoriesSolidHolder() == null) {
            // Runs when either cached serial is missing, even if the other one is cached.
            fetchSCiOSerial();
        } else {
            cover.setText(getPrefs().getAccessoriesCover());
            solid.setText(getPrefs().getAccessoriesSolidHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses and forgets any showing popup; onResume may fetch again and show a new one.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, so the event reflects whether contact support was tapped during
        // this visit.
        sendAnalyticsEvent();
        super.onDestroy();
    }

    private void handleContactSupportText() {
        LinkableTextView contactSupportLayout = viewById(R.id.help_button);
        // Tapping the link marks the visit as contact support, opens feedback tagged
        // about_accessories_contact_us and closes this screen.
        contactSupportLayout.setActionText(getString(R.string.about_accessories_contact_link_text), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // contact support
                isContactSupport = true;
                ActivityUtils.startFeedbackActivity(AboutAccessoriesActivity.this, "about_accessories_contact_us");
                finish();
            }
        });
    }

    private void fetchSCiOSerial() {
        // Working state and loader are turned off again in onPostExecute.
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_accessories_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                // Runs off the UI thread and asks the server for the serials of the device ID
                // stored in Prefs.
                return serverAPI.getAccessoriesSerial(getApplicationContext(), getPrefs().getSCiOId());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                DeviceAccessoriesModel model = (DeviceAccessoriesModel) response.getModel();

                // A response without a model gets the general error popup, whose tap closes the
                // screen.
                if (model == null) {
                    popup = ErrorUtils.showGeneralError(AboutAccessoriesActivity.this, getString(R.string.failed_to_get_accessories_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    return;
                }

                // Each non-empty serial is cached in Prefs and shown, and an empty one hides its
                // row; hasAccessory records whether at least one came back.
                boolean hasAccessory = false;

                if (!StringUtils.isEmpty(model.getCoverSerialNumber())) {
                    hasAccessory = true;
                    getPrefs().setAccessoriesCover(model.getCoverSerialNumber());
                    cover.setText(model.getCoverSerialNumber());
                } else {
                    coverWrapper.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(model.getSolidHolderSerialNumber())) {
                    hasAccessory = true;
                    getPrefs().setAccessoriesSolidHolder(model.getSolidHolderSerialNumber());
                    solid.setText(model.getSolidHolderSerialNumber());
                } else {
                    sshWrapper.setVisibility(View.GONE);
                }

                // With neither accessory, an OK-only popup is shown whose OK finishes the
                // activity; it is stored in the field so onPause can dismiss it.
                if (!hasAccessory) {
                    MessagePopup popup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
                    popup.setTitle(getActivity().getString(R.string.about_accessories_no_accessories_title));
                    popup.setMessage(getActivity().getString(R.string.about_accessories_no_accessories_message));
                    popup.disableClosePopup();
                    popup.setOkOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    AboutAccessoriesActivity.this.popup = popup;
                    popup.show();
                }

                // The device serial is cached for AboutActivity, which shows it, though this
                // screen does not.
                if (!StringUtils.isEmpty(model.getDeviceSerialNumber())) {
                    getPrefs().setAccessoriesDevice(model.getDeviceSerialNumber());
                }

                // The main layout is made visible only when at least one accessory exists.
                if (hasAccessory) {
                    viewById(R.id.main).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute() {
                setWorking(false);
                showLoading(false);
            }

            @Override
            protected void onErrorsDialogDismissed() {
                super.onErrorsDialogDismissed();
                // After the base handling of the error dialog, the screen is finished since it has
                // nothing to show.
                finish();
            }
        });
    }

    /**
     * Builds the event with the source screen and a yes or no for contact support.
     */
    private void sendAnalyticsEvent() {
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("About my Accessories");
        analyticsEvent.setValue("source", analyticsFromScreen);
        analyticsEvent.setValue("clicked_contact_support", isContactSupport ? "yes" : "no");
    }

}
