/*
 * Shows the serial number of the device's cover accessory, reading it from preferences when it is
 * stored there and otherwise fetching it from the server. onCreate inflates the layout and wires
 * the help link; each onResume then either fills the cover text from the stored value or starts
 * the background fetch. The fetch callback stores the cover and device serials and reveals the
 * main view when a cover serial came back; without one it hides the cover row and shows an OK
 * popup that finishes the activity. The popup kept in the popup field is dismissed on pause, and
 * the analytics event is built on destroy.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.ErrorUtils;

public class OnBoardingAboutAccessoriesActivity extends BaseScioAwareActivity {
    private static final Logger log = Logger.getLogger(OnBoardingAboutAccessoriesActivity.class);

    private TextView cover;
    private LinearLayout coverWrapper;
    /**
     * Holds whichever popup this screen put up, either the no-accessories message or the general
     * error; both finish the activity from their button.
     */
    private BasePopupWindow popup;
    /**
     * Source screen for the analytics event; onCreate overwrites this empty default with the
     * "analytics.from.screen" extra, which is null when the intent lacks it.
     */
    private String analyticsFromScreen = "";
    private boolean isContactSupport = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        analyticsFromScreen = getIntent().getStringExtra("analytics.from.screen");
        setContentView(R.layout.activity_onboarding_about_accessories);
        this.cover = (TextView) viewById(R.id.cover);
        coverWrapper = (LinearLayout) viewById(R.id.coverWrapper);
        // Must follow setContentView, because it looks up the help link view in the inflated
        // layout.
        handleOnlineHelpText();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //fetch solely if they are missing
        if (getPrefs().getAccessoriesCover()!=null) {
            cover.setText(getPrefs().getAccessoriesCover());
        } else {
            fetchSCiOSerial();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a popup still on screen is dismissed, and clearing the field keeps a later pause
        // from touching it again.
        if (this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Built on every destroy, including when a popup's OK handler or the close button finishes
        // the screen.
        sendAnalyticsEvent();
        super.onDestroy();
    }

    private void handleOnlineHelpText() {
        LinkableTextView txtLinkToInfo = (LinkableTextView) viewById(R.id.txtLinkToInfo);
        // The link is shown in the onboarding link color; tapping it fires an ACTION_VIEW intent
        // for the online help URL and leaves this screen open underneath.
        txtLinkToInfo.setActionText(getString(R.string.onboarding_about_accessories_help_link), getResources().getColor(R.color.onboarding_link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_help_link)));
                startActivity(i);
            }
        });
    }
    /**
     * Asks the server on a background thread for the serials tied to the SCiO id in preferences;
     * the working and loading flags raised here are lowered again in onPostExecute.
     */
    private void fetchSCiOSerial() {
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_accessories_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).getAccessoriesSerial(getApplicationContext(), getPrefs().getSCiOId());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // A null response or one with no model goes to the general error popup in the else
                // branch.
                if (response != null && response.getModel() != null) {
                    DeviceAccessoriesModel res = (DeviceAccessoriesModel) response.getModel();

                    // Set only by a non-empty cover serial; it alone decides between the
                    // no-accessories popup and revealing the main view.
                    boolean hasAccessories = false;

                    if (!StringUtils.isEmpty(res.getCoverSerialNumber())) {
                        hasAccessories = true;
                        // Storing the cover lets the next onResume show it without calling the
                        // server.
                        getPrefs().setAccessoriesCover(res.getCoverSerialNumber());
                        cover.setText(res.getCoverSerialNumber());
                    } else {
                        coverWrapper.setVisibility(View.GONE);
                    }

                    if (!hasAccessories) {
                        MessagePopup popup = new MessagePopup(OnBoardingAboutAccessoriesActivity.this.getActivity(), MessagePopup.Type.OK, getRootView());
                        popup.setTitle(OnBoardingAboutAccessoriesActivity.this.getActivity().getString(R.string.about_accessories_no_accessories_title));
                        popup.setMessage(OnBoardingAboutAccessoriesActivity.this.getActivity().getString(R.string.about_accessories_no_accessories_message));
                        // Closing is disabled, and the OK handler below finishes the activity.
                        popup.disableClosePopup();
                        popup.setOkOnClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OnBoardingAboutAccessoriesActivity.this.finish();
                            }
                        });
                        // Kept in the field so onPause can dismiss it.
                        OnBoardingAboutAccessoriesActivity.this.popup = popup;
                        popup.show();
                    }

                    // Stored apart from the cover result, so the device serial is kept even when
                    // the no-accessories popup is shown.
                    if (!StringUtils.isEmpty(res.getDeviceSerialNumber())) {
                        getPrefs().setAccessoriesDevice(res.getDeviceSerialNumber());
                    }

                    // the main view is shown only when accessories were found
                    if (hasAccessories) {
                        viewById(R.id.main).setVisibility(View.VISIBLE);
                    }

                } else {
                    // Also kept in the field for onPause; its button finishes the activity.
                    popup = ErrorUtils.showGeneralError(OnBoardingAboutAccessoriesActivity.this, getString(R.string.failed_to_get_accessories_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnBoardingAboutAccessoriesActivity.this.finish();
                        }
                    });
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
                OnBoardingAboutAccessoriesActivity.this.finish();
            }
        });
    }

    /**
     * Tags the event with the source screen and reports the contact-support flag as "yes" or "no".
     */
    private void sendAnalyticsEvent() {
        final BaseAnalyticsEvent event = new BaseAnalyticsEvent("About my Accessories");
        event.setValue("source", analyticsFromScreen);
        event.setValue("clicked_contact_support", isContactSupport ? "yes" : "no");
    }

    @Override
    public void setupContextualSettings() {
    }

    @Override
    public void clickHandler(View v) {
        // The close button finishes the screen; every other click goes to the base class handler.
        if (v.getId() == R.id.closeScreen) {
           finish();
        } else {
            super.clickHandler(v);
        }
    }
}
