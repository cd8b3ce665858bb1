package com.ericsson.uecontrol.core.behaviour;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.CallUtil;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.gui.MainActivity;

import org.apache.log4j.Logger;

/**
 * Behaviour that makes a speech call to a give phone number for a certain time 
 * span
 * 
 */
public class UeBehaviourSpeechCall extends UeBehaviour {
    private static final Logger log = Logger.getLogger(UeBehaviourSpeechCall.class);
    public static final int SLEEP_PERIOD = 200;

    @Configurator.Configurable("Phone Number")
    private String phoneNumber;
    @Configurator.Configurable("Length(Seconds)")
    private int length;

    /**
     * Creates new UeBehaviourSpeechCall with default parameters.
     */
    public UeBehaviourSpeechCall() {
        this(60);
    }

    /**
     * Creates new UeBehaviourSpeechCall with the given settings.
     * 
     * @param seconds
     */
    public UeBehaviourSpeechCall(int seconds) {
        this.length = seconds;
    }

    @Override
    protected void execute() throws Exception {
        Context context = MainActivity.getContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        log.debug("Starting Call");
        CallUtil.startCall(phoneNumber);
        // A short pause after dialing before the call state is first checked.
        Thread.sleep(SLEEP_PERIOD);
        
        log.debug("Waiting call to start");
        // Wait for the call to start
        while (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            // Any non-idle state, dialing included, counts as the call having started.
            if (super.isExecutionStopped()) {
                return;
            } else {
                super.setProgress(0.2f);
            }
            
            Thread.sleep(SLEEP_PERIOD);
        }
        
        log.debug("Starting call timer");
        // Wait for the desired call time
        int lengthMillisec = length * 1000; // Convert seconds to millisec
        // Counts SLEEP_PERIOD steps, not wall time, e.g. length 60 gives 300 steps of 200 ms. A
        // length above 2147483 seconds overflows the int multiplication.
        for (int elapsedTime = 0; elapsedTime < lengthMillisec; elapsedTime += SLEEP_PERIOD) {
            // A stop request during the timer still ends the call below.
            if (super.isExecutionStopped()) {
                break;
            }
            // Check if the call was interrupted
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                log.debug("Call ended prematurely");
                return;
            }
            super.setProgress((float) elapsedTime / lengthMillisec);
            Thread.sleep(SLEEP_PERIOD);
        }
        
        log.debug("Ending call");
        CallUtil.endCall();
        
        log.debug("Waiting call to end");
        // Wait for the call to end and then leave
        while (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE 
                && !super.isExecutionStopped()) 
        {
            // Waits for the idle state after endCall. A stop request leaves this loop with no
            // further action.
            super.setProgress(0.95f);
            Thread.sleep(SLEEP_PERIOD);
        }
    }

    @Override
    public String getName() {
        return "Speech Call";
    }

    @Override
    public String toString() {
        return "Will make a call for " + length + " seconds";
    }
}
