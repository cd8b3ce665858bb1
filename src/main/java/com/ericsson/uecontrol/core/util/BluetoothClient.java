/*
 * Wraps one RFCOMM socket as a line-based text channel. Once started, the thread blocks reading
 * lines and passes each one to a MessageHandler, while sendMessage writes newline-terminated lines
 * from other threads. The public constructor connects to a device by service UUID; the protected
 * one wraps a socket that is already connected. close nulls the socket, which ends the read loop
 * and turns sendMessage into a no-op.
 */
package com.ericsson.uecontrol.core.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.apache.log4j.Logger;

public class BluetoothClient extends Thread {

	private static final Logger log = Logger.getLogger(BluetoothClient.class);

	/**
	 * Null once closed; run, sendMessage and connected all test it.
	 */
	protected BluetoothSocket socket;
	protected BufferedReader in;
	protected BufferedWriter out;
	protected MessageHandler msgHandler;

	// Client constructor
	public BluetoothClient(BluetoothDevice device, String service_uuid, MessageHandler msgHandler) throws IOException {
		log.debug("Starting up bluetooth client.");

		this.msgHandler = msgHandler;
		socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(service_uuid));

		try {
			socket.connect();
		} catch (IOException e) {
			// unable to connect, re-fetch SDP
			log.error("Unable to connect to device(" + device.getAddress() + "), resetting UUID cache for the device.");
			device.fetchUuidsWithSdp();
			// The socket is closed before rethrowing, so a failed constructor leaves nothing open.
			socket.close();
			throw e;
		}

		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

	}

	// Server constructor
	protected BluetoothClient(BluetoothSocket socket, MessageHandler msgHandler) throws IOException {
		this.msgHandler = msgHandler;
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	}

	public void run() {
		// Runs until close() clears socket, the remote side disconnects or the stream fails. At end
		// of stream readLine gives null, which is passed on, so handlers must accept null.
		while (socket != null) {
			try {
				String msg = in.readLine(); // Blocking operation
				msgHandler.messageReceived(msg);
				if (msg == null) {
					break;
				}
			} catch (IOException e) {
				log.trace(null, e);
				break;
			}
		}
		// Skipped when close already ran on another thread; that close is also what makes a
		// blocked readLine fail and end the loop.
		if (socket != null) {
			this.close();
		}
	}

	public void sendMessage(String msg) throws IOException {
		if (socket != null) {
			// The newline is the terminator readLine looks for on the far end; flush sends the
			// line at once instead of waiting for the buffer to fill.
			out.write(msg + "\n");
			out.flush();
		}
	}

	/**
	 * Synchronized so concurrent callers close the socket once. If socket.close throws, socket
	 * stays set and connected() still returns true.
	 */
	public synchronized void close() {
		if (socket != null) {
			try {
				log.debug("Closing connection.");
				socket.close();
				socket = null;
			} catch (IOException e) {
				log.trace(null, e);
			}
		}
	}

	public boolean connected() {
		return socket != null;
	}

	/**
	 * Called on the reader thread, once per line and once with null at end of stream.
	 */
	public interface MessageHandler {
		public void messageReceived(String msg);
	}
}
