/*
 * Runs the telephony behaviours under Robolectric's telephony, SMS and activity shadows. The tests
 * play the part of the network by sending the broadcasts and call-state changes that the
 * behaviours wait for. Each run is started from the execute menu item. The test then polls with
 * waitFor for each stage: the last SMS sent, the next started activity or a Recorder's progress.
 * Only after that stage does it send the next event, so events never arrive before the behaviour
 * listens for them.
 */
package com.ericsson.uecontrol.core.behaviour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ericsson.uecontrol.AppTestBase;
import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.gui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PhoneBehaviourTest extends AppTestBase {

    private ShadowTelephonyManager phone() {
        // Shadow of the running activity's telephony manager. Setting its call state moves a call
        // between ringing, off-hook and idle.
        return shadowOf((TelephonyManager) main.get().getSystemService(Context.TELEPHONY_SERVICE));
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void phoneReports(String action, int resultCode) {
        // An ordered broadcast carrying the given result code. The behaviour tells success from
        // failure by that code, as the error message below shows.
        app.sendOrderedBroadcast(new Intent(action), null, null, null, resultCode, null, null);
    }

    private int receivers(String action) {
        int count = 0;
        // Counts registered receivers whose filter has the action. The SMS test expects none left
        // once the run ends.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += wrapper.getIntentFilter().hasAction(action) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void sendSmsEndsOnDeliveryOrWithTheSendError() throws Exception {
        List<UeBehaviour> list = startWith(
                configure(configure(new UeBehaviourSendSMS(), "Phone Number", "5551234"), "Message Text", "hello"),
                configure(configure(new UeBehaviourSendSMS(), "Phone Number", "5554321"), "Message Text", "again"));
        Recorder delivered = record(list.get(0));
        Recorder failed = record(list.get(1));
        clickMenu(R.id.action_execute);

        // The SMS goes out only after the run has started, so the test waits for it before
        // checking its address and text.
        waitFor(() -> lastSms() != null);
        assertEquals("5551234", lastSms().getDestinationAddress());
        assertEquals("hello", lastSms().getText());
        phoneReports("SMS_SENT", Activity.RESULT_OK);
        // Sent and then delivered, both with RESULT_OK, ends the first step without an exception,
        // and the second SMS follows.
        phoneReports("SMS_DELIVERED", Activity.RESULT_OK);

        waitFor(() -> "again".equals(lastSms().getText()));
        assertTrue(list.get(0).getExecTime() >= 0);
        assertTrue(delivered.exceptions.isEmpty());
        // A radio-off error on SMS_SENT ends the second step, and its exception names the
        // constant.
        phoneReports("SMS_SENT", SmsManager.RESULT_ERROR_RADIO_OFF);
        waitFor(() -> !MainActivity.getExecutor().isRunning());

        assertEquals("There was an error when sending the sms: RESULT_ERROR_RADIO_OFF", failed.exceptions.get(0).getMessage());
        assertEquals(0, receivers("SMS_SENT"));
        assertEquals(0, receivers("SMS_DELIVERED"));
    }

    @Test
    public void speechCallDialsLastsItsLengthAndEndsWhenTheCallDrops() throws Exception {
        // Length is in seconds: the first call should end after 1 second. The second, at 60
        // seconds, can only end early through the call dropping.
        List<UeBehaviour> list = startWith(
                configure(configure(new UeBehaviourSpeechCall(), "Phone Number", "5550000"), "Length(Seconds)", 1),
                configure(configure(new UeBehaviourSpeechCall(), "Phone Number", "5550001"), "Length(Seconds)", 60));
        final Recorder call = record(list.get(0));
        final Recorder dropped = record(list.get(1));
        clickMenu(R.id.action_execute);

        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent dial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550000", dial.getDataString());
        phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // ended by CallUtil.endCall after its length, it waits for the line to go idle
        waitFor(() -> call.progress == 0.95f);
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> list.get(0).getExecTime() >= 0);
        // The step took at least its 1-second length, 1000 ms.
        assertTrue(list.get(0).getExecTime() >= 1000);

        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals("tel:5550001", shadowOf(main.get()).getNextStartedActivity().getDataString());
        // Progress 0.2 is the dialled stage. Going off-hook and then idle drops the call, ending
        // the step well inside its 60 seconds, checked as under 10000 ms.
        waitFor(() -> dropped.progress == 0.2f);
        phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor(() -> dropped.progress < 0.2f);
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> !MainActivity.getExecutor().isRunning());
        assertTrue(list.get(1).getExecTime() < 10000);
    }

    @Test
    public void receiveCallAnswersWhenRingingAndEndsWhenIdle() throws Exception {
        List<UeBehaviour> list = startWith(new UeBehaviourReceiveCall());
        final Recorder call = record(list.get(0));
        clickMenu(R.id.action_execute);
        // Progress 0.2 is the stage of waiting for a ring. After 300 ms with no call the step has
        // not ended, so its exec time is still -1.
        waitFor(() -> call.progress == 0.2f);
        Thread.sleep(300);
        assertEquals(-1, list.get(0).getExecTime());

        phone().setCallState(TelephonyManager.CALL_STATE_RINGING);
        // answered, the call lasts until the line is idle again
        waitFor(() -> call.progress == 0.6f);
        phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook alone does not end the call.
        Thread.sleep(300);
        assertEquals(-1, list.get(0).getExecTime());
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> !MainActivity.getExecutor().isRunning());
        assertTrue(list.get(0).getExecTime() >= 1000);
    }
}
