/*
 * Restarts Bluetooth and stops the SCiO BLE service, then closes itself when both are done. On
 * start it listens for adapter state changes and, if Bluetooth is usable, turns it off. The
 * receiver turns it back on at STATE_OFF and marks the restart at STATE_ON. In parallel,
 * continueWhenServiceIsDown asks the service to stop and checks again every half second until it
 * is down or the checks run out. Both paths call nextActivity, which finishes only when
 * bluetoothRestated and serviceDown are both true, so whichever path completes last closes the
 * screen.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class ResetBluetoothActivity extends BaseActivity {

	private static final Logger log = Logger.getLogger(ResetBluetoothActivity.class);

	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.d("on receive");
			// -1 when the extra is missing; it matches none of the handled states.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			handleBluetoothSupportChanged(state);
		}
	};

	private IntentFilter bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

	/**
	 * Service checks left; with a 500 ms delay, 12 checks allow about six seconds before going on
	 * anyway.
	 */
	private int serviceIsDownTestCounter = 12;

	private boolean serviceDown = false;
	private boolean bluetoothRestated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_bluetooth);

		// Reset for each new creation, before the first request to stop the service.
		serviceIsDownTestCounter = 12;
		SCiOBLeService.destroy(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

		if (BLEUtils.isSupported(this) == BLEUtils.SupportStatus.ALL_GOOD) {
			log.d("disable bluetooth");
			BLEUtils.setBluetooth(false);
		}
		else {
			// When Bluetooth is not usable no restart is attempted, and that condition counts as
			// met.
			bluetoothRestated = true;
		}


		continueWhenServiceIsDown();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(bluetoothReceiver);
		super.onStop();
	}

	private void continueWhenServiceIsDown() {
		log.d("cont when service is down");

		// Once the counter reaches 0 the service is treated as down even if it still runs, e.g.
		// after 12 checks.
		if (serviceIsDownTestCounter > 0 && AppUtils.isAppServiceRunning(this, SCiOBLeService.class)) {
			serviceIsDownTestCounter--;
			serviceDown = false;
			log.d("continue when service is down - service is up, counter: " + serviceIsDownTestCounter);
			SCiOBLeService.destroy(this);
			getRootView().postDelayed(new Runnable() {
				@Override
				public void run() {
					continueWhenServiceIsDown();
				}
			}, 500);
		}
		else {
			serviceDown = true;
			log.d("continue when service is down - service is down, counter: " + serviceIsDownTestCounter);
			nextActivity();
		}
	}

	private void handleBluetoothSupportChanged(int state) {
		log.d("handle bluetooth support change state: " + state);

		// Only STATE_OFF and STATE_ON act; the turning states are only logged.
		if (state == BluetoothAdapter.STATE_TURNING_ON) {
			log.d("turning on bluetooth");
		}
		else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
			log.d("turning off bluetooth");
		}
		else if (state == BluetoothAdapter.STATE_OFF) {
			log.d("enable bluetooth");
			BLEUtils.setBluetooth(true);
		}
		else if (state == BluetoothAdapter.STATE_ON) {
			log.d("bluetooth restarted");
			bluetoothRestated = true;
			nextActivity();
		}
	}

	private boolean canContinue() {
		log.d("can continue bluetoothrestarted, servicedown: " + bluetoothRestated + ", " + serviceDown);
		return bluetoothRestated && serviceDown;
	}

	private void nextActivity() {
		if (!canContinue()) {
			log.d("next activity - ignored - can't continue");
			return;
		}

		finish();
	}
}
