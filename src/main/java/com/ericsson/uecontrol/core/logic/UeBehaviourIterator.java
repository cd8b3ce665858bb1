/*
 * Jumps execution back to the first step a configured number of times, then lets it continue past
 * this step. Each execute call counts one pass; reaching iterations clears the count, so a later
 * run starts over, and reset clears it too.
 */
package com.ericsson.uecontrol.core.logic;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;

import org.apache.log4j.Logger;

/**
 * Executes a number of iterations.
 * 
 */
public class UeBehaviourIterator extends UeBehaviour {

	private static final Logger log = Logger.getLogger(UeBehaviourIterator.class);

	@Configurator.Configurable(order = 1, value = "Iterations")
	private int iterations = 5;
	private transient int iterationCount = 0;

	@Override
	protected void execute() throws Exception {
		Thread.sleep(VISUAL_SLEEP_PERIOD);
		if (!super.isExecutionStopped()) {
			iterationCount++;
			// With iterations = 5, passes 1 to 4 jump back and pass 5 falls through, so the steps
			// before this one run five times in all.
			if (iterationCount < iterations) {
				log.debug("Iteration: " + iterationCount);
				super.getExecutor().setNextBehaviour(0);
			} else {
				log.debug("Iteration done, skipping");
				iterationCount = 0;
			}
		}
	}

	@Override
	public void reset() {
		iterationCount = 0;
		super.reset();
	}

	@Override
	public String getName() {
		return "Iterator";
	}

	@Override
	public String toString() {
		return "Will iterate " + iterations + " times";
	}

}
