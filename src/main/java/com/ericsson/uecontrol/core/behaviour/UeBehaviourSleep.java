package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;

import org.apache.log4j.Logger;

/**
 * UE behaviour that executes nothing and just finishes after a give sleep time
 * passes
 * 
 */
public class UeBehaviourSleep extends UeBehaviour {
    private static final Logger log = Logger.getLogger(UeBehaviourSleep.class);
    /*
     * Sleep period between checks whether stop has been requested (in
     * milliseconds)
     */
    public static final int SLEEP_PERIOD = 100;
    @Configurator.Configurable("Sleep(millisec)")
    private int time;

    /**
     * Creates a new UeBehaviourSleep with 2000 milliseconds.
     */
    public UeBehaviourSleep() {
        this(2000);
    }

    /**
     * Creates a new UeBehaviourSleep and assigns the give time.
     * 
     * @param milliseconds
     */
    public UeBehaviourSleep(int milliseconds) {
        this.time = milliseconds;
    }

    @Override
    protected void execute() throws InterruptedException {
        log.debug("Will sleep for " + time + " milliseconds");
        // Sleeps in steps of at most SLEEP_PERIOD ms, so a stop request is seen within 100 ms. The
        // last step is shortened, e.g. time 250 sleeps 100, 100, 50. A time of zero or less
        // returns at once.
        for (int elapsedTime = 0; elapsedTime < time && !super.isExecutionStopped(); 
                elapsedTime += SLEEP_PERIOD) 
        {
            super.setProgress((float) elapsedTime / time);
            int sleepTime;
            if (elapsedTime + SLEEP_PERIOD < time) {
                sleepTime = SLEEP_PERIOD;
            } else {
                sleepTime = time - elapsedTime;
            }
            Thread.sleep(sleepTime);
        }
    }

    @Override
    public String getName() {
        return "Sleep";
    }

    @Override
    public String toString() {
        // Integer division, so 2500 ms shows as 2 seconds.
        return "Will sleep for " + time / 1000 + " seconds";
    }
}
