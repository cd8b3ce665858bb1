/*
 * Static helpers around the default Bluetooth adapter: getting it (asking the user to enable it if
 * it is off), listing paired devices, running a fixed-length discovery scan, matching devices
 * against a service UUID and requesting discoverability. The helpers that start activities or
 * register receivers use MainActivity's context. getPairedDevices and discover log each device
 * with its known service UUIDs, and filterWithService can narrow either list to the devices that
 * advertise a given service.
 */
package com.ericsson.uecontrol.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ericsson.uecontrol.gui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class BluetoothUtil {

	private static final Logger log = Logger.getLogger(BluetoothUtil.class);

	/**
	 * Request codes for startActivityForResult, so the activity can tell the enable result from
	 * the discoverable result.
	 */
	public static final int BT_ENABLE_REQUEST_CODE = 1501;
	public static final int BT_DISCOVERABLE_REQUEST_CODE = 1502;

	public static BluetoothAdapter getAdapter() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Null when the device has no Bluetooth; it is returned as it is.
		if (mBluetoothAdapter == null) {
			log.error("Device does not support Bluetooth");
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The enable request is asynchronous: the adapter is returned while still disabled,
			// and the user's answer reaches the activity later under BT_ENABLE_REQUEST_CODE.
			MainActivity.getContext().startActivityForResult(enableBtIntent, BT_ENABLE_REQUEST_CODE);
		}
		return mBluetoothAdapter;
	}

	public static List<BluetoothDevice> getPairedDevices() {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		BluetoothAdapter mBluetoothAdapter = getAdapter();
		// Bonded devices come from stored pairings; no radio scan is made.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			log.debug("Paired device: " + device.getName() + " | " + device.getAddress() + " | " + servicesToString(device));
			list.add(device);
		}
		return list;
	}

	public static List<BluetoothDevice> discover() {
		// Final so the anonymous receiver can add to it.
		final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		BluetoothAdapter mBluetoothAdapter = getAdapter();

		// Create a BroadcastReceiver for ACTION_FOUND
		final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					log.debug("Discovered: " + device.getName() + " | " + device.getAddress() + " | " + servicesToString(device));
					list.add(device);
				}
			}
		};

		try {
			// Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			MainActivity.getContext().registerReceiver(mReceiver, filter);

			log.debug("Starting Bluetooth discovery...");
			mBluetoothAdapter.startDiscovery();

			// Blocks the calling thread for 12 seconds while found devices arrive through the
			// receiver; an interrupt cuts the wait short, and the list found so far is returned.
			Thread.sleep(12000);
		} catch (InterruptedException e) {
			log.trace(null, e);
		} finally {
			// Runs even after an interrupt, so discovery is stopped and the receiver unregistered
			// before returning.
			log.debug("Canceling Bluetooth discovery...");
			mBluetoothAdapter.cancelDiscovery();
			MainActivity.getContext().unregisterReceiver(mReceiver);
		}
		return list;
	}

	public static boolean containsService(BluetoothDevice device, String service_uuid) {
		// getUuids can be null when no service record is known for the device; such devices never
		// match.
		if (device != null && device.getUuids() != null) {
			// UUID.fromString throws IllegalArgumentException if service_uuid is malformed.
			UUID uuid = UUID.fromString(service_uuid);
			for (int i = 0; i < device.getUuids().length; i++) {
				if (device.getUuids()[i].getUuid().equals(uuid)) {
					return true;
				}
			}
		}
		return false;
	}

	public static List<BluetoothDevice> filterWithService(List<BluetoothDevice> list, String service_uuid) {
		List<BluetoothDevice> filtered = new ArrayList<BluetoothDevice>();
		// Input order is kept, so a caller taking element 0 gets the first matching paired device.
		for (int i = 0; i < list.size(); i++) {
			if (containsService(list.get(i), service_uuid)) {
				filtered.add(list.get(i));
			}
		}
		return filtered;
	}

	private static String servicesToString(BluetoothDevice device) {
		// Empty when no UUIDs are known; otherwise each UUID followed by "; ".
		String s = "";
		if (device != null && device.getUuids() != null) {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < device.getUuids().length; i++) {
				str.append(device.getUuids()[i].getUuid());
				str.append("; ");
			}
			s = str.toString();
		}
		return s;
	}

	public static void setDiscoverable() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Requests discoverability for 120 seconds, if the user accepts.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
		MainActivity.getContext().startActivityForResult(discoverableIntent, BT_DISCOVERABLE_REQUEST_CODE);
	}

}
