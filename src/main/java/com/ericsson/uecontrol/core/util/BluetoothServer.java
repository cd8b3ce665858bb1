package com.ericsson.uecontrol.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Accepts connections on its own thread; each becomes a worker registered in workers, and
 * sendMessage writes to all of them.
 */
public class BluetoothServer extends Thread {

	private static final Logger log = Logger.getLogger(BluetoothServer.class);

	private BluetoothServerSocket serverSocket;
	private BluetoothClient.MessageHandler msgHandler;

	/**
	 * Keyed by remote device, so a second connection from the same device replaces the first
	 * entry.
	 */
	private HashMap<BluetoothDevice, BluetoothClient> workers = new HashMap<BluetoothDevice, BluetoothClient>();

	public BluetoothServer(String service, String service_uuid, BluetoothClient.MessageHandler msgHandler) throws IOException {
		this.msgHandler = msgHandler;
		BluetoothAdapter adapter = BluetoothUtil.getAdapter();
		serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(service, UUID.fromString(service_uuid));
	}

	public void run() {
		try {
			while (serverSocket != null) {
				BluetoothSocket socket = null;
				try {
					// A failed accept is logged and retried; the loop ends when close() clears
					// serverSocket.
					socket = serverSocket.accept();
				} catch (IOException e) {
					log.trace(null, e);
				}
				if (socket != null) {
					// The worker puts itself into workers in its constructor, so the size logged
					// below includes it.
					BluetoothServerWorker client = new BluetoothServerWorker(socket, msgHandler);
					client.start();
					log.debug("New Client Connection, connection list size: " + workers.size());
				}
			}
		} catch (Exception e) {
			log.trace(null, e);
		}
		close();
	}

	public void sendMessage(String msg) throws IOException {
		// An IOException from one worker stops sending to the rest.
		for (BluetoothDevice device : workers.keySet()) {
			sendMessage(device, msg);
		}
	}

	public void sendMessage(BluetoothDevice device, String msg) throws IOException {
		if (workers.containsKey(device)) {
			workers.get(device).sendMessage(msg);
		}
	}

	public int getNrOfConnections() {
		return workers.size();
	}

	public synchronized void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				// Cleared so the accept loop in run() exits.
				serverSocket = null;

				// iterate over a copy, closing a worker removes it from the map
				for (BluetoothDevice device : new ArrayList<BluetoothDevice>(workers.keySet())) {
					workers.get(device).close();
				}
			} catch (IOException e) {
			}
		}
	}

	protected class BluetoothServerWorker extends BluetoothClient {

		protected BluetoothServerWorker(BluetoothSocket socket, BluetoothClient.MessageHandler msgHandler) throws IOException {
			super(socket, msgHandler);
			log.debug("Starting up bluetooth worker thread.");
			workers.put(socket.getRemoteDevice(), this);

		}

		@Override
		public synchronized void close() {
			// Removes its entry first, while socket is still set.
			workers.remove(socket.getRemoteDevice());
			super.close();
		}

	}

}
