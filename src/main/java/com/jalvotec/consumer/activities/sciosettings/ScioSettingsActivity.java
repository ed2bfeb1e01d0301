/*
 * Settings hub for the SCiO device. Its buttons open calibration, device selection, power saver
 * and rename screens, and a battery view shows the device's level. The four buttons are enabled
 * only while the network is connected; this is applied on each resume and in the network
 * callbacks. Once the device connects, the battery view is refreshed after half a second and then
 * every two seconds until the device disconnects or the screen pauses.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.common.widgets.BatteryLevelView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;

public class ScioSettingsActivity extends BaseScioAwareActivity implements INetworkConnectionState {

	private BatteryLevelView batteryLevelView;
	/**
	 * Drives the repeating battery refresh; removing its callbacks stops the loop.
	 */
	private Handler updateBatteryHandler;
	private Button connect, rename, power, calibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scio_settings);

		batteryLevelView = (BatteryLevelView) viewById(R.id.battery);
		connect = (Button) viewById(R.id.connect);
		rename = (Button) viewById(R.id.rename);
		power = (Button) viewById(R.id.power_saver);
		calibrate = (Button) viewById(R.id.calibrate);
		updateBatteryHandler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applies the matching button state on each resume.
		if (!isNetworkConnected()) {
			onNetworkConnectionLost();
		}
		else {
			onNetworkConnectionRestored();
		}
	}

	@Override
	public void clickHandler(View v) {

		switch (v.getId()) {
			case R.id.calibrate:
				startActivity(new Intent(this, CalibrateActivity.class));
				break;

			case R.id.connect:
				startActivity(new Intent(this, SelectDeviceActivity.class));
				break;

			case R.id.power_saver:
				startActivity(new Intent(this, PowerSaverActivity.class));
				break;

			case R.id.rename:
				startActivity(new Intent(this, RenameDeviceActivity.class));
				break;

			default:
				super.clickHandler(v);
				break;
		}
	}

	@Override
	public boolean onNetworkConnectionRestored() {
		super.onNetworkConnectionRestored();

		connect.setEnabled(true);
		connect.setTextColor(getResources().getColor(R.color.black));
		viewById(R.id.connect_offline).setVisibility(View.GONE);

		rename.setEnabled(true);
		rename.setTextColor(getResources().getColor(R.color.black));
		viewById(R.id.rename_offline).setVisibility(View.GONE);

		power.setEnabled(true);
		power.setTextColor(getResources().getColor(R.color.black));
		viewById(R.id.power_offline).setVisibility(View.GONE);

		calibrate.setEnabled(true);
		calibrate.setTextColor(getResources().getColor(R.color.black));
		viewById(R.id.calibrate_offline).setVisibility(View.GONE);

		viewById(R.id.errorWrapper).setVisibility(View.GONE);

		return false;
	}

	@Override
	public boolean onNetworkConnectionLost() {
		super.onNetworkConnectionLost();

		connect.setEnabled(false);
		connect.setTextColor(getResources().getColor(R.color.grey_disabled));
		viewById(R.id.connect_offline).setVisibility(View.VISIBLE);

		rename.setEnabled(false);
		rename.setTextColor(getResources().getColor(R.color.grey_disabled));
		viewById(R.id.rename_offline).setVisibility(View.VISIBLE);

		power.setEnabled(false);
		power.setTextColor(getResources().getColor(R.color.grey_disabled));
		viewById(R.id.power_offline).setVisibility(View.VISIBLE);

		calibrate.setEnabled(false);
		calibrate.setTextColor(getResources().getColor(R.color.grey_disabled));
		viewById(R.id.calibrate_offline).setVisibility(View.VISIBLE);

		viewById(R.id.errorWrapper).setVisibility(View.VISIBLE);

		return false;
	}

	@Override
	public void onScioConnected() {
		super.onScioConnected();

		samplegScioBattery(-1);
		// The first battery refresh runs 500 ms after connecting.
		updateBatteryHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateBattery();
			}
		}, 500);
	}

	@Override
	public void onScioDisconnected() {
		samplegScioBattery(-2);
		// -1 with no battery data is the same empty state that updateBattery shows when not
		// connected.
		batteryLevelView.updateView(-1, null);
		// Stops the refresh loop.
		updateBatteryHandler.removeCallbacksAndMessages(null);
		super.onScioDisconnected();
	}

	@Override
	protected void onPause() {
		samplegScioBattery(-2);
		// Stops the refresh loop while the screen is paused; onScioConnected starts it again.
		updateBatteryHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * Shows the firmware version and battery when connected, otherwise the empty state, then
	 * schedules itself again in 2000 ms. The loop keeps running while disconnected until its
	 * callbacks are removed.
	 */
	private void updateBattery() {
		if (isConnected()) {
			ScioInternalDevice device = getScioDevice();
			batteryLevelView.updateView(device.getFirmwareVersion(), device.getScioInternalBattery());
		}
		else {
			batteryLevelView.updateView(-1, null);
		}

		updateBatteryHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateBattery();
			}
		}, 2000);
	}

}
