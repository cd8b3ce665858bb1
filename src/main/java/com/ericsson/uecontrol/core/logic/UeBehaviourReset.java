/*
 * Sends execution back to the first step each time it runs, after a short pause.
 */
package com.ericsson.uecontrol.core.logic;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;

import org.apache.log4j.Logger;

/**
 * Resets execution to index 0.
 * 
 */
public class UeBehaviourReset extends UeBehaviour {

	private static final Logger log = Logger.getLogger(UeBehaviourReset.class);

	@Override
	protected void execute() throws Exception {
		UeControlExecutor executor = super.getExecutor();
		Thread.sleep(VISUAL_SLEEP_PERIOD);
		// Checked after the sleep, so a stop requested during the pause is not overridden by a
		// jump back to index 0.
		if (!super.isExecutionStopped()) {
			executor.setNextBehaviour(0);
		}
	}

	@Override
	public String getName() {
		return "Reset";
	}

	@Override
	public String toString() {
		return "Will reset execution";
	}

}
