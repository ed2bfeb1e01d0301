/*
 * Backs the onboarding device picker. Each distinct Bluetooth address reported by a scan becomes
 * one ListView row, kept in first-seen order by an ArrayList, while a TreeMap keyed by address
 * catches repeats. Rows show the name, address, raw RSSI and an onboarding-specific signal icon,
 * and they mark with a check image the device whose name equals the one stored in Prefs at
 * construction. addDevice and clearDevices change both collections together but never notify the
 * ListView, so the caller must call notifyDataSetChanged after them.
 */
package com.jalvotec.consumer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class LeDevicesOnBoardingListAdapter extends android.widget.BaseAdapter {
	private static Logger log = Logger.getLogger(LeDevicesOnBoardingListAdapter.class).setLogLevel(1);

	private TreeMap<String, SCiOBluetoothDevice> mLeDevices;
	private ArrayList<SCiOBluetoothDevice> mLeDevicesOrder;
	private LayoutInflater inflater;

	private String currentDeviceName;


	public LeDevicesOnBoardingListAdapter(Context context) {
		mLeDevices = new TreeMap<String, SCiOBluetoothDevice>();
		mLeDevicesOrder = new ArrayList<SCiOBluetoothDevice>();

		inflater = LayoutInflater.from(context);

		currentDeviceName = new Prefs(context).getBTDeviceName();
	}

	/**
	 * A known address only gets its RSSI and discovery time updated on the first stored instance.
	 * An unknown address is stored and appended, so existing positions never shift.
	 */
	public void addDevice(SCiOBluetoothDevice device) {
		log.d("add device: " + device);

		if (mLeDevices.containsKey(device.getAddress())) {
			SCiOBluetoothDevice leDevice = mLeDevices.get(device.getAddress());
			leDevice.setRssi(device.getRssi());
			leDevice.setDiscoveredOn(System.currentTimeMillis());
		} else {
			mLeDevices.put(device.getAddress(), device);
			mLeDevicesOrder.add(device);
		}
	}

	public void clearDevices() {
		mLeDevices.clear();
		mLeDevicesOrder.clear();
	}

	public SCiOBluetoothDevice getDevice(int position) {
		return mLeDevicesOrder.get(position);
	}

	@Override
	public int getCount() {
		return mLeDevicesOrder.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns null outside 0..size-1, unlike getDevice, which throws.
		return i >= 0 && i < mLeDevicesOrder.size() ? mLeDevicesOrder.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// Inflates and caches child views only for a fresh row; recycled rows reuse the holder
		// stored in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_device_onboarding, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = (TextView) ViewUtils.viewById(view, R.id.device_address);
			viewHolder.deviceName = (TextView) ViewUtils.viewById(view, R.id.device_name);
			viewHolder.deviceRssi = (TextView) ViewUtils.viewById(view, R.id.device_rssi);
			viewHolder.imgRssi = (ImageView) ViewUtils.viewById(view, R.id.img_rssi);
			viewHolder.imgV = (ImageView) ViewUtils.viewById(view, R.id.imgV);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		SCiOBluetoothDevice device = mLeDevicesOrder.get(i);

		// if we didn't get an update for the last 1 second, set the rssi to -1000
		long intervalTillNow = System.currentTimeMillis() - device.getDiscoveredOn();
		// Marks a device that has gone quiet by overwriting its stored RSSI. Example: discovered
		// 2000 ms ago gives 2000 > 1000, so -1000 is shown and passed to the icon lookup until the
		// next addDevice for that address.
		if (intervalTillNow > 1000) {
			device.setRssi(-1000);
		}

		final String deviceName = device.getName();
		// An absent or empty name shows the unknown_device text.
		if (deviceName != null && deviceName.length() > 0)
			viewHolder.deviceName.setText(deviceName);
		else
			viewHolder.deviceName.setText(R.string.unknown_device);


		// The raw name is compared, so a device with no name is never checked. The saved name is
		// not re-read after construction.
		if (currentDeviceName != null && currentDeviceName.equals(deviceName)) {
			viewHolder.imgV.setVisibility(View.VISIBLE);
		} else {
			viewHolder.imgV.setVisibility(View.GONE);
		}

		viewHolder.deviceAddress.setText(device.getAddress());
		viewHolder.deviceRssi.setText(device.getRssi() + "");
		viewHolder.imgRssi.setImageResource(ViewUtils.getOnboardingRSSIImage(device.getRssi()));

		return view;
	}

	private static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceRssi;
		ImageView imgRssi;
		ImageView imgV;
	}
}
