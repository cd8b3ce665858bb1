package com.ericsson.uecontrol.core.behaviour;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.CallUtil;
import com.ericsson.uecontrol.gui.MainActivity;

import org.apache.log4j.Logger;

/**
 * UE behaviour which is waiting and receiving a phone call
 */
public class UeBehaviourReceiveCall extends UeBehaviour {
    private static final Logger log = Logger.getLogger(UeBehaviourReceiveCall.class);

    /*
     * The time in milliseconds between state checks for the "waiting for call"
     * action.
     */
    public static final int SLEEP_PERIOD = 200;

    public UeBehaviourReceiveCall() {
        // Use default parameters
    }

    @Override
    protected void execute() throws Exception {
        Context context = MainActivity.getContext();
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        log.debug("Waiting for call...");
        // Wait until we have an incoming call
        while (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            // The state is polled every SLEEP_PERIOD ms, and a stop request returns without
            // answering.
            if (super.isExecutionStopped()) {
                return;
            }
            // Fixed progress markers: 0.2 while waiting for the ring, 0.6 while the call lasts.
            super.setProgress(0.2f);
            Thread.sleep(SLEEP_PERIOD);
        }

        log.debug("Phone is ringing, answering call");
        // Wait a second before answering
        Thread.sleep(1000);
        CallUtil.answerCall();

        log.debug("Waiting for call to end...");
        // Wait until the call ends
        while (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            // A stop request here returns while the call may still be active, because this
            // behaviour never hangs up.
            if (super.isExecutionStopped()) {
                return;
            }
            super.setProgress(0.6f);
            Thread.sleep(SLEEP_PERIOD);
        }
        log.debug("Call has ended");
    }

    @Override
    public String getName() {
        return "Receive Call";
    }

    @Override
    public String toString() {
        return "Will wait for a call and then answer it";
    }
}
