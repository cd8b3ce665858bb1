package com.ericsson.uecontrol.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
	 * entry. Shared by the accept thread, the workers and the senders.
	 */
	private ConcurrentHashMap<BluetoothDevice, BluetoothClient> workers = new ConcurrentHashMap<BluetoothDevice, BluetoothClient>();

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
					// The loop ends when close() clears serverSocket, or on a failed accept, after
					// which the server socket is unusable.
					socket = serverSocket.accept();
				} catch (IOException e) {
					log.trace(null, e);
					break;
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
		BluetoothClient worker = workers.get(device);
		if (worker != null) {
			worker.sendMessage(msg);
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
				for (BluetoothClient worker : new ArrayList<BluetoothClient>(workers.values())) {
					worker.close();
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
			// Removes its entry first, while socket is still set, unless a newer connection from
			// the same device has replaced it.
			workers.remove(socket.getRemoteDevice(), this);
			super.close();
		}

	}

}
