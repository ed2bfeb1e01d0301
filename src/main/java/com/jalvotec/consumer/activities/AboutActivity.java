/*
 * Shows the app version and details of the paired device: its serial, firmware version and version
 * string, plus buttons to the accessories and legal screens. Each device field keeps the no-serial
 * text unless a Bluetooth address is stored. The serial comes from Prefs or, when not cached, from
 * a server fetch that also caches the accessory serials AboutAccessoriesActivity reads. Internal
 * users also see the cloud platform under the version. Losing the network disables both buttons
 * and shows their offline labels, and restoring it reverses this.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

public class AboutActivity extends BaseScioAwareActivity {

    private TextView deviceSerial;
    private Button accessories;
    private Button legal;
    private TextView scioFirmwareVersion;
    private TextView scioVersion;

    private BasePopupWindow popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        deviceSerial = viewById(R.id.serial);
        accessories = viewById(R.id.accessories);
        legal = viewById(R.id.legal);
        scioFirmwareVersion = viewById(R.id.scioFirmwareVersion);
        scioVersion = viewById(R.id.scioVersion);

        TextView txtVersionName = viewById(R.id.txtVersionName);

        PackageInfo pInfo = AppUtils.getPackageInfo(this);
        // app_version is formatted with the installed versionName.
        txtVersionName.setText(getString(R.string.app_version, pInfo.versionName));
        
        // Internal users get a second line naming the cloud platform from ServerPrefs.
        if (getPrefs().getUserModel().isInternalUser()) {
            txtVersionName.setText(txtVersionName.getText().toString() + "\nServer: " + new ServerPrefs(this).getCloudPlatform());
        }

        // All three device fields start with the no-serial text, which stays when no device is
        // paired or a lookup fails.
        deviceSerial.setText(getString(R.string.about_no_serial));
        scioFirmwareVersion.setText(getString(R.string.about_no_serial));
        scioVersion.setText(getString(R.string.about_no_serial));

        if (getPrefs().getBTDeviceAddress() != null) {
            // Firmware version is read from Prefs and shown as its string form.
            scioFirmwareVersion.setText(String.valueOf(getPrefs().getDeviceFWVersion()));

            // A cached serial is shown at once; otherwise the server is asked and the field keeps
            // the placeholder text until it answers.
            if (getPrefs().getAccessoriesDevice() != null) {
                deviceSerial.setText(getPrefs().getAccessoriesDevice());
            } else {
                fetchSCiOSerial();
            }

            String scioVersionStr = getPrefs().getScioVersion();
            // StringUtils.getString is tried first to turn the stored version into display text;
            // if it throws, the raw stored string is shown.
            try {
                this.scioVersion.setText(StringUtils.getString(this, scioVersionStr));
            } catch (Exception e) {
                this.scioVersion.setText(scioVersionStr);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void clickHandler(View view) {
        // Handles the two buttons and passes any other view to the base handler; the accessories
        // screen is told it came from settings_menu, which it reports as its analytics source.
        switch (view.getId()) {
            case R.id.accessories:
                Intent intent = new Intent(this, AboutAccessoriesActivity.class);
                intent.putExtra("analytics.from.screen", "settings_menu");
                startActivity(intent);
                break;
            case R.id.legal:
                startActivity(new Intent(this, LegalActivity.class));
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void fetchSCiOSerial() {
        setWorking(true);
        showLoading(true);
        // Unlike AboutAccessoriesActivity, a plain SimpleAsyncTask is used and the response status
        // is sorted out here.
        SimpleAsyncTask.execute(new SimpleAsyncTask<BaseServerResponse>() {

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.getAccessoriesSerial(getApplicationContext(), getPrefs().getSCiOId());
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                if (response.isSuccess()) {
                    DeviceAccessoriesModel model = (DeviceAccessoriesModel) response.getModel();
                    // A missing model or empty device serial keeps the placeholder, and this early
                    // return must clear the working state and loader itself.
                    if (model == null || StringUtils.isEmpty(model.getDeviceSerialNumber())) {
                        deviceSerial.setText(getString(R.string.about_no_serial));
                        setWorking(false);
                        showLoading(false);
                        return;
                    }
                    // Cover and holder serials are cached too, so AboutAccessoriesActivity can
                    // show them without fetching.
                    if (!StringUtils.isEmpty(model.getCoverSerialNumber())) {
                        getPrefs().setAccessoriesCover(model.getCoverSerialNumber());
                    }
                    if (!StringUtils.isEmpty(model.getSolidHolderSerialNumber())) {
                        getPrefs().setAccessoriesSolidHolder(model.getSolidHolderSerialNumber());
                    }
                    if (!StringUtils.isEmpty(model.getDeviceSerialNumber())) {
                        getPrefs().setAccessoriesDevice(model.getDeviceSerialNumber());
                        deviceSerial.setText(model.getDeviceSerialNumber());
                    }
                } else if (response.isConnectionError()) {
                    // A connection error keeps the placeholder text.
                    deviceSerial.setText(getString(R.string.about_no_serial));
                } else if (response.isUnAuthorized()) {
                    // An unauthorized response logs the user out and leaves the placeholder.
                    Utils.performLogout(getApplicationContext());
                } else if (response.isFail()) {
                    // Any other failure is sent to Crashlytics as a ServerApiException and the
                    // placeholder is kept.
                    Crashlytics.logException(new ServerApiException(response));
                    deviceSerial.setText(getString(R.string.about_no_serial));
                }

                // Every path except the early return reaches this point.
                setWorking(false);
                showLoading(false);
            }
        });
    }

    /**
     * Re-enables both buttons in black and hides their offline labels, the reverse of
     * onNetworkConnectionLost.
     */
    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();
        accessories.setEnabled(true);
        legal.setEnabled(true);
        accessories.setTextColor(getResources().getColor(R.color.black));
        legal.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.legal_offline).setVisibility(View.GONE);
        viewById(R.id.accessories_offline).setVisibility(View.GONE);

        return false;
    }

    /**
     * Disables both buttons, greys their text and shows the offline labels while there is no
     * network.
     */
    @Override
    public boolean onNetworkConnectionLost() {
        super.onNetworkConnectionLost();
        accessories.setEnabled(false);
        legal.setEnabled(false);
        accessories.setTextColor(getResources().getColor(R.color.grey_disabled));
        legal.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.legal_offline).setVisibility(View.VISIBLE);
        viewById(R.id.accessories_offline).setVisibility(View.VISIBLE);
        return false;
    }
}
