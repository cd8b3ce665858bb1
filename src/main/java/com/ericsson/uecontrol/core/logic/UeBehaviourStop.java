/*
 * Ends the run without blocking the calling thread the first time it executes; the stopped flag
 * makes the next execution pass through instead, and reset clears it.
 */
package com.ericsson.uecontrol.core.logic;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;

import org.apache.log4j.Logger;

/**
 * Stops execution.
 * 
 */
public class UeBehaviourStop extends UeBehaviour {

	private static final Logger log = Logger.getLogger(UeBehaviourStop.class);

	private transient boolean stopped = false;

	@Override
	protected void execute() throws Exception {
		UeControlExecutor executor = super.getExecutor();
		Thread.sleep(VISUAL_SLEEP_PERIOD);
		if (!super.isExecutionStopped()) {
			// Alternates: odd-numbered executions terminate, even-numbered ones only clear the
			// flag, so a resumed run continues past this step.
			if (!stopped) {
				executor.terminateNonBlock();
				stopped = true;
			} else {
				stopped = false;
			}
		}
	}

	@Override
	public void reset() {
		stopped = false;
		super.reset();
	}

	@Override
	public String getName() {
		return "Stop";
	}

	@Override
	public String toString() {
		return "Will stop execution";
	}

}
