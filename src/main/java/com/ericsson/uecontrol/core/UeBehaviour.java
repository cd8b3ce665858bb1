package com.ericsson.uecontrol.core;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Serializable base for the steps an executor runs; listener, executor and timing are transient,
 * so they are not saved and come back as null/0 on deserialization.
 */
public abstract class UeBehaviour implements Serializable {
	private static final Logger log = Logger.getLogger(UeBehaviour.class);
	public static final int VISUAL_SLEEP_PERIOD = 200;

	private transient BehaviourExecutionListener execListener;
	/**
	 * -1 means no completed run since construction or reset().
	 */
	private transient long execTime = -1;
	private transient UeControlExecutor executor;
	/**
	 * Invoked once before run() is invoked on this behaviour.
	 * The sequential order of behaviours can be manipulated here.
	 */
	public synchronized void preRun() {
	}

	/**
	 * Runs this behaviour in the caller's thread and not a new thread.
	 */
	public synchronized void run(UeControlExecutor exec) {
		execTime = -1;
		executor = exec;
		if (execListener != null) {
			execListener.executionStarted();
		}
		setProgress(0);
		long startTime = System.currentTimeMillis();
		// An exception from execute() is reported and logged, but the run still finishes: timing,
		// stop/end notice and terminate() below still happen.
		try {
			execute();
		} catch (Exception e) {
			if (execListener != null) {
				execListener.exception(e);
			}
			log.warn(null, e);
		}
		execTime = System.currentTimeMillis() - startTime;
		if (execListener != null) {
			// terminate() during execute() clears the executor, so a run that was stopped reports
			// executionStopped instead of executionEnded.
			if (!isRunning()) {
				execListener.executionStopped();
			} else {
				execListener.executionEnded(execTime);
			}
		}
		// Clears the executor so isRunning() is false once run() returns.
		terminate();
	}

	/**
	 * During a run(), this method will be called to stop the execution of run(). Implementers required to never lock this method.
	 */
	public void terminate() {
		executor = null;
	}

	/**
	 * Used to reset the state to that before run-time.
	 */
	public void reset() {
		execTime = -1;
	}

	public long getExecTime() {
		return execTime;
	}

	public boolean isRunning() {
		return executor != null;
	}

	protected boolean isExecutionStopped() {
		return !isRunning();
	}

	/**
	 * @return Executor of this behaviour if running, otherwise null.
	 */
	protected UeControlExecutor getExecutor() {
		return executor;
	}

	protected abstract void execute() throws Exception;

	public void setExecutionListener(BehaviourExecutionListener l) {
		execListener = l;
	}

	/**
	 * Used by implementations to change the progress/status while executing.
	 * <p/>
	 * @param progress percentage of the total execution (while accounting possible loops)
	 */
	protected void setProgress(float progress) {
		if (execListener != null) {
			execListener.progressChanged(progress);
		}
	}

	public abstract String getName();

	@Override
	public abstract String toString();

	public static interface BehaviourExecutionListener {
		void executionStarted();

		void executionEnded(long timeTaken);

		void executionStopped();

		void progressChanged(float progress);

		void exception(Exception e);
	}
}
