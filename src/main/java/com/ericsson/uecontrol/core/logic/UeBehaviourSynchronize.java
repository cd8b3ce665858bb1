/*
 * Brings two devices to the same point in their step sequences over Bluetooth. The first execute
 * either connects as client to a paired device advertising SERVICE_UUID or, if none is found,
 * starts a server. The server sends SYNC REQ about every 100 ms; the client answers the first
 * fresh REQ with SYNC ACK and ends its step; the server ends its step on that ACK. The connection
 * is static, so later Synchronize steps reuse it, and incoming messages always go to the instance
 * set as active.
 */
package com.ericsson.uecontrol.core.logic;

import android.bluetooth.BluetoothDevice;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.BluetoothClient;
import com.ericsson.uecontrol.core.util.BluetoothServer;
import com.ericsson.uecontrol.core.util.BluetoothUtil;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class UeBehaviourSynchronize extends UeBehaviour implements BluetoothClient.MessageHandler {

	private static final Logger log = Logger.getLogger(UeBehaviourSynchronize.class);

	private static final String SYNC_REQ_MSG = "SYNC REQ";
	private static final String SYNC_ACK_MSG = "SYNC ACK";

	private static final int SLEEP_PERIOD = 20;
	private static final int SYNC_TIMEOUT = 20;
	private static final int BROADCAST_PERIOD = 100;

	/**
	 * Both sides must use this UUID: the client filters paired devices by it and the server
	 * registers it.
	 */
	private final String SERVICE_UUID = "5ef27dac-a003-11e4-89d3-123b93f75cba";
	/**
	 * Shared by all instances and cleared only by close, so one connection outlives the step that
	 * opened it.
	 */
	private static BluetoothClient client;
	private static BluetoothServer server;
	/**
	 * The step now executing; the shared connection's messages are for it.
	 */
	private static volatile UeBehaviourSynchronize active;

	/**
	 * On a client, the time the last REQ arrived; on a server, the time the last REQ was sent. It
	 * starts at 0, so the server broadcasts on its first poll and the client stays silent until a
	 * REQ arrives.
	 */
	private volatile long syncTimestamp;

	public UeBehaviourSynchronize() {
	}

	@Override
	protected void execute() throws Exception {
		// Set first, so messages from a connection opened by an earlier instance reach this step.
		active = this;

		if (client == null && server == null) {
			log.debug("Searching paired devices...");
			super.setProgress(0.2f);
			List<BluetoothDevice> devices = BluetoothUtil.filterWithService(BluetoothUtil.getPairedDevices(), SERVICE_UUID);
			// Only the first matching paired device is used; with none, this device waits as
			// server for the other side to connect.
			if (!devices.isEmpty()) {
				log.debug("Found paired device(" + devices.get(0).getAddress() + "), connecting...");
				// The constructor connects at once; a failed connect throws out of execute before
				// the loop, leaving client null for the next attempt.
				client = new BluetoothClient(devices.get(0), SERVICE_UUID, this);
				client.start();
			} else {
				log.debug("No discoverable devices found. Starting up server...");
				super.setProgress(0.7f);
				server = new BluetoothServer("uecontrol", SERVICE_UUID, this);
				server.start();
			}
		}

		if (client != null) {
			log.debug("Running in client mode.");
			super.setProgress(0.3f);
		} else if (server != null) {
			log.debug("Running in server mode.");
			super.setProgress(0.7f);
		}

		try {
			while (!super.isExecutionStopped()) {
				Thread.sleep(SLEEP_PERIOD);
				long syncDiff = System.currentTimeMillis() - syncTimestamp;
				if (client != null) {
					// client mode sends ACK message
					if (syncDiff < SYNC_TIMEOUT) {
						client.sendMessage(SYNC_ACK_MSG);
						log.debug("Sending SYNC ACK, syncing done (time diff: " + syncDiff + "ms)");
						this.terminate();
					}
				} else if (server != null) {
					// server mode broadcasts once every BROADCAST_PERIOD
					if (syncDiff > BROADCAST_PERIOD) {
						server.sendMessage(SYNC_REQ_MSG);
						syncTimestamp = System.currentTimeMillis();
					}
				}
			}
		} catch (IOException e) {
			// Dropping the shared connection makes the next execute search and connect afresh; the
			// rethrow passes the failure to the caller.
			log.error("Unable to connect to remote device, resetting connections...");
			close();
			throw e;
		}

	}

	@Override
	public void messageReceived(String msg) {
		// The connection thread keeps calling the instance that created it, so messages are handed
		// on to the step now executing.
		if (active != this) {
			active.messageReceived(msg);
			return;
		}
		if (SYNC_REQ_MSG.equals(msg)) {
			syncTimestamp = System.currentTimeMillis();
			log.debug("Received SYNC REQ");
		} else if (SYNC_ACK_MSG.equals(msg)) {
			// On the server, syncTimestamp holds the last REQ send time, so this is the REQ-to-ACK
			// round trip.
			long syncDiff = System.currentTimeMillis() - syncTimestamp;
			log.debug("Received SYNC ACK, syncing done (round trip time: " + syncDiff + "ms)");
			this.terminate();
		}
	}

	public synchronized void close() {
		// Nulling the static references makes the next execute start device search again.
		if (client != null) {
			client.close();
			client = null;
		}
		if (server != null) {
			server.close();
			server = null;
		}
	}

	@Override
	public void reset() {
		// Closing on reset means each new run reconnects from scratch.
		close();
		super.reset();
	}

	@Override
	public String getName() {
		return "Synchronize (Beta)";
	}

	@Override
	public String toString() {
		return "Will synchronize with a Paired Bluetooth device";
	}
}
