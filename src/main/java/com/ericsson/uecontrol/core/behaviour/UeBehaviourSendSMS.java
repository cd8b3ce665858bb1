/*
 * Sends one text message and waits for the sent and delivered reports before finishing. execute
 * registers two broadcast receivers for its own sent and delivered actions and passes matching
 * PendingIntents to SmsManager. It then polls the shared status and exception fields every 300 ms.
 * The receivers turn result codes into those fields. The loop ends on delivery, cancellation, a
 * sending error or a stop request, and the receivers are unregistered before a stored error is
 * rethrown.
 */
package com.ericsson.uecontrol.core.behaviour;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.gui.MainActivity;

import org.apache.log4j.Logger;

/**
 * Behaviour which sends an SMS to a given phone number
 * 
 * NOTE: The behaviour waits for the delivery report by polling the message
 * status with sleep between the checks.
 */
public class UeBehaviourSendSMS extends UeBehaviour {
    /**
     * Private action names that tie each PendingIntent to its receiver's IntentFilter.
     */
    private static final String INTENT_ACTION_DELIVERED = "SMS_DELIVERED";
    private static final String INTENT_ACTION_SENT = "SMS_SENT";
    private static final Logger log = Logger.getLogger(UeBehaviourSendSMS.class);
    /*
     * The time in milliseconds between state checks for the "waiting for
     * delivery" action.
     */
    private static final int SLEEP_PERIOD = 300;

    /**
     * Written from the receiver callbacks and read by the polling loop; volatile makes each write
     * visible to the polling thread.
     */
    private transient volatile MessageStatus status;
    
    /**
     * Holds a sending failure set by setSendingStatus; the polling loop exits once it is set, and
     * execute rethrows it.
     */
    private transient volatile Exception exception;

    // Message number
    @Configurator.Configurable("Phone Number")
    private String phoneNumber;
    // Message text
    @Configurator.Configurable("Message Text")
    private String message;

    /**
     * Creates a new UeBehaviourSendSMS with the default values.
     */
    public UeBehaviourSendSMS() {
        // Use default parameters
    }

    @Override
    protected void execute() throws Exception {
        Context context = MainActivity.getContext();
        
        // Reset message status flag.
        status = MessageStatus.UNKNOWN;
        // Cleared along with the status so a failure from an earlier run is not rethrown.
        exception = null;
        
        log.debug("Registering PendingIntents");
        
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(INTENT_ACTION_SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(INTENT_ACTION_DELIVERED), 0);
        
        BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setSendingStatus(getResultCode());
            }
        };
        
        BroadcastReceiver deliveryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setDeliveryStatus(getResultCode());
            }
        };
    
        context.registerReceiver(sentBroadcastReceiver, new IntentFilter(INTENT_ACTION_SENT));
        context.registerReceiver(deliveryBroadcastReceiver, 
                new IntentFilter(INTENT_ACTION_DELIVERED));

        try {
            // TODO: Find a better way to wait for the broadcast receivers to be registered
            Thread.sleep(SLEEP_PERIOD);
     
            log.debug("Sending message");
            // Send the message
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
            // One third marks the request as handed to SmsManager; two thirds follows the sent
            // report, and 1 marks the end of waiting.
            setProgress(1f / 3);

            log.debug("Waiting for message delivery");
            // Wait for a delivery report without busy waiting
            while (status != MessageStatus.MESSAGE_DELIVERED 
                    && status != MessageStatus.MESSAGE_CANCELED) {
                if (status == MessageStatus.MESSAGE_SENT) {
                    setProgress(2f / 3);
                }
                // A stop request or a send error leaves the loop; without either, it keeps polling
                // until a delivered or canceled report arrives.
                if (isExecutionStopped() || exception != null) {
                    break;
                }
                Thread.sleep(SLEEP_PERIOD);
            }
            // Set to 1 on every exit from the loop, including a stop or an error.
            setProgress(1f);
        } finally {
            log.debug("Cleanup");
            // Unregistering in finally keeps the receivers from outliving this run when sleeping,
            // sending or waiting throws.
            context.unregisterReceiver(sentBroadcastReceiver);
            context.unregisterReceiver(deliveryBroadcastReceiver);
        }

        // Report a sending failure
        if (exception != null) {
            throw exception;
        }
    }

    private void setSendingStatus(int code) {
        switch (code) {
        case Activity.RESULT_OK:
            log.debug("Message sent");
            status = MessageStatus.MESSAGE_SENT;
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        case SmsManager.RESULT_ERROR_RADIO_OFF:
        case SmsManager.RESULT_ERROR_NULL_PDU:
        case SmsManager.RESULT_ERROR_NO_SERVICE:
        default:
            // Every code other than RESULT_OK ends here, since the listed error codes fall through
            // to default; the readable name goes into the message, e.g. code 2 gives
            // RESULT_ERROR_RADIO_OFF.
            exception = new Exception("There was an error when sending the sms: " + getCodeString(code));
        }
    }
    
    private void setDeliveryStatus(int code) {
        switch (code) {
        case Activity.RESULT_OK:
            log.debug("Message delivered");
            status = MessageStatus.MESSAGE_DELIVERED;
            break;
        case Activity.RESULT_CANCELED: // Not sure if this actually happens
            log.debug("Message canceled");
            status = MessageStatus.MESSAGE_CANCELED;
        // Codes other than OK and CANCELED leave the status unchanged, so the loop keeps waiting.
        default:
            // Ignore any other code
        }
    }
    
    /*
     * Returns a readable name for an SMS result code.
     */
    private String getCodeString(int code) {
        String s;
        switch (code) {
        case Activity.RESULT_OK: // -1
            s = "RESULT_OK";
            break;
        case Activity.RESULT_CANCELED: // 0
            s = "RESULT_CANCELED";
            break;
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE: // 1
            s = "RESULT_ERROR_GENERIC_FAILURE";
            break;
        case SmsManager.RESULT_ERROR_RADIO_OFF: // 2
            s = "RESULT_ERROR_RADIO_OFF";
            break;
        case SmsManager.RESULT_ERROR_NULL_PDU: // 3
            s = "RESULT_ERROR_NULL_PDU";
            break;
        case SmsManager.RESULT_ERROR_NO_SERVICE: // 4
            s = "RESULT_ERROR_NO_SERVICE";
            break;
        default: 
            // Codes outside the known set keep their number, e.g. 7 becomes UNKNOWN_CODE(7).
            s = "UNKNOWN_CODE(" + code + ")";
        }
        return s;
    }

    /**
     * The status of the message.
     */
    private enum MessageStatus {
        UNKNOWN,
        MESSAGE_SENT,
        MESSAGE_DELIVERED,
        MESSAGE_SEND_ERROR,
        MESSAGE_CANCELED;
    }
    
    @Override
    public String getName() {
        return "Send SMS";
    }
    
    @Override
    public String toString() {
        return "Will send an SMS to: " + phoneNumber;
    }
}
