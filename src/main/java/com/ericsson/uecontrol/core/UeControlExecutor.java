package com.ericsson.uecontrol.core;

import android.net.TrafficStats;
import android.os.Handler;

import com.ericsson.uecontrol.core.util.AbstractElementAdapter;
import com.ericsson.uecontrol.core.util.CSVWriter;
import com.ericsson.uecontrol.core.util.ThroughputCalculator;
import com.ericsson.uecontrol.gui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This utility class can contain and execute a list (queue) of <code>UeBehaviour</code> objects. It keeps track of a
 * currently active behaviour and has a corresponding thread which the behaviours run on.
 */
public class UeControlExecutor implements Runnable {
	private static final Logger log = Logger.getLogger(UeControlExecutor.class);

	private ArrayList<UeBehaviour> behaviours = new ArrayList<UeBehaviour>();
	private UeBehaviour currentlyActive;
	private Thread thread;
	private boolean terminate;
	private CSVWriter csvLogger;
	private String csvPath;
	private ThroughputUpdateRunnable throughputUpdateRunnable;
	private Handler handler;
	private ExecutionListener execListener;
	private ThroughputListener throughputListener;

	public UeControlExecutor() {
		handler = new Handler();
		throughputUpdateRunnable = new ThroughputUpdateRunnable();
	}

	public void addBehaviour(UeBehaviour b) {
		behaviours.add(b);
	}

	/**
	 * Appends to the current list rather than replacing it. Gson cannot build the abstract
	 * UeBehaviour on its own, so the element type gets a registered adapter.
	 */
	public void read(String file) throws Exception {
		Gson gson = new GsonBuilder().registerTypeAdapter(UeBehaviour.class, new AbstractElementAdapter<UeBehaviour>()).create();
		FileReader in = new FileReader(file);
		try {
			Type type = new TypeToken<ArrayList<UeBehaviour>>() {
			}.getType();
			ArrayList<UeBehaviour> newBehaviours = gson.fromJson(in, type);
			for (UeBehaviour behaviour : newBehaviours) {
				addBehaviour(behaviour);
			}
		} finally {
			in.close();
		}
	}

	public void save(String file) throws IOException {
		Gson gson = new GsonBuilder().registerTypeAdapter(UeBehaviour.class, new AbstractElementAdapter<UeBehaviour>()).create();
		FileWriter out = new FileWriter(file);
		try {
			Type type = new TypeToken<ArrayList<UeBehaviour>>() {
			}.getType();
			log.debug("Saving behaviours: " + gson.toJson(behaviours, type));
			gson.toJson(behaviours, type, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Immediately starts a new thread running for this executor. Blocks until the executor has actually started and returns.
	 */
	public synchronized void execute() {
		if (!isRunning()) {
			// Start this handler immediately here, to avoid chance of low throughput while the thread is starting
			handler.postDelayed(throughputUpdateRunnable, 100);
			terminate = false;
			thread = new Thread(this);
			// Wait for the thread to notify this thread that it is ready to be terminated. It is
			// started under the lock, so its first notify cannot come before the wait.
			synchronized (thread) {
				thread.start();
				try {
					// Released by notifyAll in run(): after the first preRun(), when the list is
					// empty, or when the run ends.
					thread.wait();
				} catch (InterruptedException e) {
					log.error(null, e);
				}
			}
		}
		try {
			/* Ensure execution is started in execThread even though we returned above */
			Thread.sleep(20);
		} catch (Exception e) {
			log.error(null, e);
		}
	}

	/**
	 * Tells actual execution thread to terminate. Use terminate() if you want to make sure execution is stopped.
	 */
	public void terminateNonBlock() {
		log.info("Terminating executor...");
		terminate = true;
		handler.removeCallbacks(throughputUpdateRunnable);
		// Clears the behaviour's executor, so its isExecutionStopped() turns true and a long
		// execute() can end early.
		if (currentlyActive != null) {
			currentlyActive.terminate();
		}
	}

	public synchronized void terminate() {
		terminateNonBlock();
		if (isRunning()) {
			try {
				// Waits up to 100 ms for a notify from run(), as its last notify may already have
				// come, then polls every 100 ms until the thread is dead, so the caller only
				// returns once execution has stopped. The polling is outside the lock: a dying
				// thread takes its own lock to end.
				synchronized (thread) {
					thread.wait(100);
				}
				while (isRunning()) {
					// Ensure that an execution is terminated blocking the caller
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				log.error(null, e);
			}
		}
	}

	/**
	 * Resets the state of this executor and all it's behaviours.
	 */
	public synchronized void reset() {
		log.info("Resetting executor and all behaviours...");
		// With no active behaviour, the next run starts at index 0.
		currentlyActive = null;
		for (int i = 0; i < behaviours.size(); i++) {
			behaviours.get(i).reset();
		}
	}

	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	@Override
	public void run() {
		log.info("Starting execution...");
		if (execListener != null) {
			execListener.executionStarted();
		}
		if (csvPath != null) {
			csvLogger = new CSVWriter(csvPath);
		}
		while (!terminate) {
			// An empty list stops the thread at once instead of spinning.
			if (!behaviours.isEmpty()) {
				if (currentlyActive == null) {
					currentlyActive = behaviours.get(0);
				}
				synchronized (thread) {
					/* Allow for sequential manipulation from subclasses on each iteration */
					currentlyActive.preRun();
					thread.notifyAll();
				}

				UeBehaviour execBehaviour = currentlyActive;
				log.info("Running behaviour: " + execBehaviour.getName());
				execBehaviour.run(this);
				log.info("Behaviour done, execution time: " + execBehaviour.getExecTime() + "ms");
				// Only moves on if nothing else, such as setNextBehaviour(), changed the active
				// behaviour during the run. After the last one it becomes null, so the next pass
				// starts again at index 0: with 3 behaviours the order is 0, 1, 2, 0, … until
				// terminated.
				if (!terminate && execBehaviour == currentlyActive) {
					int index = behaviours.indexOf(currentlyActive) + 1;
					if (index < behaviours.size()) {
						currentlyActive = behaviours.get(index);
					} else {
						currentlyActive = null;
					}
				}
			} else {
				/* If no commands to execute set currently active to null and break while */
				currentlyActive = null;
				terminateNonBlock();
				synchronized (thread) {
					thread.notifyAll();
				}
				break;
			}
		}

		// Locked because the throughput runnable writes to the same logger from the handler
		// thread.
		if (csvLogger != null) {
			/* Flush any remaining log entries */
			synchronized (csvLogger) {
				csvLogger.flush();
				csvLogger = null;
			}
		}
		log.info("Execution completed.");
		if (execListener != null) {
			execListener.executionStopped();
		}
		synchronized (thread) {
			/* Make sure to notify any threads waiting for the lock */
			thread.notifyAll();
		}
	}

	/**
	 * Sets the active field to point to a definite member. Must be called before new run is started. If this function is
	 * not called, run() will use the first existing field and start.
	 * <p/>
	 * @param i index of the new member to use as the currently active. Supply -1 to indicate that the run should completely
	 *            terminate upon the execution of the current currently active member.
	 */
	public void setNextBehaviour(int i) {
		// An out-of-range index such as -1 clears the active behaviour, and run() takes index 0 on
		// its next pass.
		if (i >= 0 && i < behaviours.size()) {
			currentlyActive = behaviours.get(i);
		} else {
			currentlyActive = null;
		}
	}

	public int getBehaviourIndex(UeBehaviour b) {
		return behaviours.indexOf(b);
	}
	public UeBehaviour getRunningBehaviour() {
		return currentlyActive;
	}
	public List<UeBehaviour> getBehaviourList() {
		return behaviours;
	}

	public void setLogPath(String path) {
		csvPath = path;
	}

	public CSVWriter getCsvLogger() {
		return csvLogger;
	}

	public void setThroughputListener(ThroughputListener listener) {
		throughputListener = listener;
	}

	public void setExecutionListener(ExecutionListener listener) {
		execListener = listener;
	}

	public void setDeviceBasedThroughput(boolean enable) {
		throughputUpdateRunnable.deviceBasedThroughput = enable;
	}

	public void setThroughputFrequency(float throughputFrequency) {
		throughputUpdateRunnable.setThroughputFrequency(throughputFrequency);
	}

	public interface ThroughputListener {
		void throughputUpdate(double downloadSpeed, double uploadSpeed);
	}

	public interface ExecutionListener {
		void executionStarted();

		void executionStopped();
	}

	/**
	 * Throughput Runnable class. Gets the data usage, sets the appropriate fields, writes the throughput to the CSV log
	 * and notifies the throughput listener.
	 * @see android.net.TrafficStats
	 */
	private class ThroughputUpdateRunnable implements Runnable {

		private long previousRxBytes = -1;
		private long previousTxBytes = -1;
		private ThroughputCalculator downloadSpeed = new ThroughputCalculator();
		private ThroughputCalculator uploadSpeed = new ThroughputCalculator();
		protected boolean deviceBasedThroughput = false;

		public ThroughputUpdateRunnable() {
		}

		@Override
		public void run() {
			// On the first sample or when traffic stats are unsupported, both speeds get 0 bytes.
			if (!setRealDataUsage()) {
				// Do not use old calculation, set new value to 0 (resets sliding average)
				uploadSpeed.setHandledData(0);
				downloadSpeed.setHandledData(0);
			}
			if (uploadSpeed.isUpdated()) {
				// Read once: run() clears the logger when it ends, and the active behaviour is null
				// between passes, so a row then has an empty behaviour name.
				CSVWriter logger = csvLogger;
				UeBehaviour running = getRunningBehaviour();
				if (logger != null) {
					synchronized (logger) {
						logger.write(running == null ? "" : running.getName(), downloadSpeed.getBitThroughput(), uploadSpeed.getBitThroughput());
					}
				}
				if (throughputListener != null) {
					throughputListener.throughputUpdate(downloadSpeed.getBitThroughput(), uploadSpeed.getBitThroughput());
				}
			}
			// Reschedules every 100 ms until terminate is set; terminateNonBlock() also removes
			// any pending post.
			if (!terminate) {
				handler.postDelayed(this, 100);
			}
		}
		/**
		 * Retrieves the current data usage for this application or the whole device and sets the appropriate calculator.
		 * @return true if data usage is retrieved, false otherwise
		 */
		protected boolean setRealDataUsage() {
			boolean ret = false;
			long currentRxBytes;
			long currentTxBytes;
			if (deviceBasedThroughput) {
				currentRxBytes = TrafficStats.getTotalRxBytes();
				currentTxBytes = TrafficStats.getTotalTxBytes();
			} else {
				currentRxBytes = TrafficStats.getUidRxBytes(MainActivity.getUID());
				currentTxBytes = TrafficStats.getUidTxBytes(MainActivity.getUID());
			}

			// TrafficStats returns -1 when the counters are unsupported.
			if (currentRxBytes != -1 && currentTxBytes != -1) { // device supports traffic stats
				if (previousRxBytes != -1 && previousTxBytes != -1) { // not first run
					// Bytes since the previous tick: for example, previous 10000 and current 15000
					// give 5000.
					downloadSpeed.setHandledData(currentRxBytes - previousRxBytes);
					uploadSpeed.setHandledData(currentTxBytes - previousTxBytes);
					ret = true;
				}
			}
			// Always stored, so the first supported sample only becomes the baseline.
			previousRxBytes = currentRxBytes;
			previousTxBytes = currentTxBytes;
			return ret;
		}
		public void setThroughputFrequency(float throughputFrequency) {
			downloadSpeed.setFrequency(throughputFrequency);
			uploadSpeed.setFrequency(throughputFrequency);
		}
		
	}
}
