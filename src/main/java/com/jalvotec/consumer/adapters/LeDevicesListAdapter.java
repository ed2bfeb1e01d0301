/*
 * Lists the Bluetooth devices found during a scan in a ListView, with one row per distinct address
 * in the order each was first seen. A TreeMap keyed by address detects repeats, a parallel
 * ArrayList supplies positions, and addDevice and clear keep the two in step. Each row shows the
 * name, address and signal strength with an icon, plus a check image on the device whose name
 * matches the one read from Prefs when the adapter was built. Neither addDevice nor clear notifies
 * the ListView, so callers must call notifyDataSetChanged themselves.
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

public class LeDevicesListAdapter extends android.widget.BaseAdapter {
	private static Logger log = Logger.getLogger(LeDevicesListAdapter.class).setLogLevel(1);

	private TreeMap<String, SCiOBluetoothDevice> mLeDevices;
	private ArrayList<SCiOBluetoothDevice> mLeDevicesOrder;
	private LayoutInflater inflater;

	private String currentDeviceName;

	public LeDevicesListAdapter(Context context) {
		mLeDevices = new TreeMap<String, SCiOBluetoothDevice>();
		mLeDevicesOrder = new ArrayList<SCiOBluetoothDevice>();

		inflater = LayoutInflater.from(context);

		currentDeviceName = new Prefs(context).getBTDeviceName();

	}

	/**
	 * A repeated address refreshes the RSSI and discovery time on the stored object and drops the
	 * new one, so that device keeps its position. A new address is appended with whatever
	 * discovery time it arrived with.
	 */
	public void addDevice(SCiOBluetoothDevice device) {
		log.d("add device: " + device);

		if (mLeDevices.containsKey(device.getAddress())) {
			SCiOBluetoothDevice leDevice = mLeDevices.get(device.getAddress());
			leDevice.setRssi(device.getRssi());
			leDevice.setDiscoveredOn(System.currentTimeMillis());
		}
		else {
			mLeDevices.put(device.getAddress(), device);
			mLeDevicesOrder.add(device);
		}


	}

	public SCiOBluetoothDevice getDevice(int position) {
		return mLeDevicesOrder.get(position);
	}

	public void clear() {
		mLeDevices.clear();
		mLeDevicesOrder.clear();
	}

	@Override
	public int getCount() {
		return mLeDevicesOrder.size();
	}

	@Override
	public Object getItem(int i) {
		// Out-of-range positions yield null here, whereas getDevice throws
		// IndexOutOfBoundsException.
		return i >= 0 && i < mLeDevicesOrder.size() ? mLeDevicesOrder.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// Views are looked up once per inflated row and cached in the tag for reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_device, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = (TextView) ViewUtils.viewById(view, R.id.device_address);
			viewHolder.deviceName = (TextView) ViewUtils.viewById(view, R.id.device_name);
			viewHolder.deviceRssi = (TextView) ViewUtils.viewById(view, R.id.device_rssi);
			viewHolder.imgRssi = (ImageView) ViewUtils.viewById(view, R.id.img_rssi);
			viewHolder.imgV = (ImageView) ViewUtils.viewById(view, R.id.imgV);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}

		SCiOBluetoothDevice device = mLeDevicesOrder.get(i);

		// if we didn't get an update for the last 1 second, set the rssi to -1000
		long intervalTillNow = System.currentTimeMillis() - device.getDiscoveredOn();
		// The stale value is written into the stored device, so it stays until addDevice refreshes
		// it. Example: seen 1500 ms ago gives 1500 > 1000, so the row shows -1000, while 800 ms
		// ago keeps the reported value.
		if (intervalTillNow > 1000) {
			device.setRssi(-1000);
		}

		final String deviceName = device.getName();
		// Null or empty names fall back to the unknown_device string.
		if (deviceName != null && deviceName.length() > 0)
			viewHolder.deviceName.setText(deviceName);
		else
			viewHolder.deviceName.setText(R.string.unknown_device);


		// Compares the raw name, so an unnamed device never gets the check mark. currentDeviceName
		// is read only once, in the constructor.
		if (currentDeviceName != null && currentDeviceName.equals(deviceName)) {
			viewHolder.imgV.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.imgV.setVisibility(View.GONE);
		}

		viewHolder.deviceAddress.setText(device.getAddress());
		viewHolder.deviceRssi.setText(device.getRssi() + "");
		viewHolder.imgRssi.setImageResource(ViewUtils.getRSSIImage(device.getRssi()));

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
