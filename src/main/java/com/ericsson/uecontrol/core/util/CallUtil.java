/*
 * Turns phone actions into Android calls. Dialing sends an ACTION_CALL intent for a tel: URI,
 * while answering and ending go through the system TelecomManager, which is fetched again for each
 * action. All three actions use MainActivity.getContext(), which must already be set.
 */
package com.ericsson.uecontrol.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;

import com.ericsson.uecontrol.gui.MainActivity;

import org.apache.log4j.Logger;

/**
 * Starts, answers and ends phone calls.
 */
public class CallUtil {
    private static final Logger log = Logger.getLogger(CallUtil.class);

    /**
     * Dials the given number.
     */
    public static void startCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Lets the call screen start in its own task even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.getContext().startActivity(intent);
    }

    /**
     * Answers the ringing call.
     */
    public static void answerCall() {
        log.debug("Answering call");
        getTelecomManager().acceptRingingCall();
    }

    /**
     * Ends the ongoing call.
     */
    public static void endCall() {
        log.debug("Ending call");
        getTelecomManager().endCall();
    }

    private static TelecomManager getTelecomManager() {
        return (TelecomManager) MainActivity.getContext().getSystemService(Context.TELECOM_SERVICE);
    }
}
