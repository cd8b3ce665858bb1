/*
 * Runs the control steps (sleep, iterator, reset, stop and synchronize) through the main activity.
 * It checks how they steer the run: how often the steps around them start, how long a step took,
 * and when the executor stops. The synchronize tests read private static fields by reflection to
 * reach the Bluetooth server or client socket. They then act as the remote device through the
 * socket shadow's piped streams, trading SYNC REQ and SYNC ACK lines with the app.
 */
package com.ericsson.uecontrol.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.ericsson.uecontrol.AppTestBase;
import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.util.BluetoothClient;
import com.ericsson.uecontrol.core.util.BluetoothServer;
import com.ericsson.uecontrol.gui.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LogicBehaviourTest extends AppTestBase {
    /**
     * The service UUID the paired device advertises in the client test.
     */
    private static final String SERVICE_UUID = "5ef27dac-a003-11e4-89d3-123b93f75cba";

    /** Answers "SYNC REQ" lines until the other side's first line, which it returns. */
    private static String exchange(PipedOutputStream toApp, PipedInputStream fromApp, String send) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(fromApp));
        for (int i = 0; i < 400; i++) {
            if (send != null) {
                toApp.write((send + "\n").getBytes());
                toApp.flush();
            }
            Thread.sleep(25);
            // Checking available() keeps readLine from blocking while nothing has arrived. Once a
            // byte is there, readLine waits for the rest of the line.
            if (fromApp.available() > 0) {
                return in.readLine();
            }
        }
        throw new AssertionError("Nothing received");
    }

    @Test
    public void sleepLastsItsTimeAndStopEndsItEarly() throws Exception {
        List<UeBehaviour> list = startWith(new UeBehaviourSleep(500));
        runOnce();
        // A 500 ms sleep must take at least 500 ms and, allowing for delay, under 1500 ms.
        assertTrue(list.get(0).getExecTime() >= 500 && list.get(0).getExecTime() < 1500);
        // The first activity is finished before the next list is started.
        finishMain();

        list = startWith(new UeBehaviourSleep(20000));
        clickMenu(R.id.action_execute);
        Thread.sleep(300);
        // Pressing execute while a run is going stops it. The 20-second sleep then ends in under 2
        // seconds.
        clickMenu(R.id.action_execute);
        assertTrue(list.get(0).getExecTime() < 2000);
    }

    @Test
    public void iteratorRepeatsTheStepsBeforeIt() throws Exception {
        // With 3 iterations, the sleep before the iterator starts 3 times and the one after it
        // once.
        UeBehaviourIterator iterator = configure(new UeBehaviourIterator(), "Iterations", 3);
        List<UeBehaviour> list = startWith(new UeBehaviourSleep(50), iterator, new UeBehaviourSleep(50));
        Recorder first = record(list.get(0));
        Recorder last = record(list.get(2));
        runOnce();
        assertEquals(3, first.started);
        assertEquals(1, last.started);
    }

    @Test
    public void resetGoesBackToTheFirstStep() throws Exception {
        List<UeBehaviour> list = startWith(new UeBehaviourSleep(50), new UeBehaviourReset(), new UeBehaviourSleep(50));
        final Recorder first = record(list.get(0));
        Recorder last = record(list.get(2));
        clickMenu(R.id.action_execute);
        // Reset sends the run back to the first step, which keeps starting while the last step
        // never does. The second click stops the loop.
        waitFor(() -> first.started >= 3);
        clickMenu(R.id.action_execute);
        assertEquals(0, last.started);
    }

    @Test
    public void stopEndsTheRunAndThenLetsTheNextRunPass() throws Exception {
        List<UeBehaviour> list = startWith(new UeBehaviourSleep(50), new UeBehaviourStop(), new UeBehaviourSleep(50));
        Recorder last = record(list.get(2));
        // The first run ends at the stop step before the last sleep. The next run passes the stop
        // and reaches that sleep once.
        runOnce();
        assertTrue(list.get(0).getExecTime() >= 0);
        assertEquals(0, last.started);
        runOnce();
        assertEquals(1, last.started);
    }

    @Test
    public void synchronizeServerSendsRequestsUntilAcknowledged() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final List<UeBehaviour> list = startWith(new UeBehaviourSynchronize(), new UeBehaviourSynchronize());
        final Recorder second = record(list.get(1));
        clickMenu(R.id.action_execute);
        // The server is kept in a static field, so it is read with no instance. It is set once the
        // first step starts listening.
        waitFor(() -> fieldValue(UeBehaviourSynchronize.class, "server", null) != null);

        final BluetoothServer server = (BluetoothServer) fieldValue(UeBehaviourSynchronize.class, "server", null);
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) fieldValue(BluetoothServer.class, "serverSocket", server);
        // The shadow accepts a connection from that address. The socket's feeder is what the app
        // reads, and its sink is what the app writes.
        BluetoothSocket peer = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        PipedOutputStream toApp = shadowOf(peer).getInputStreamFeeder();
        final PipedInputStream fromApp = shadowOf(peer).getOutputStreamSink();
        // With null nothing is sent, so this only reads the app's first line, which must be SYNC
        // REQ.
        assertEquals("SYNC REQ", exchange(toApp, fromApp, null));
        toApp.write("SYNC ACK\n".getBytes());
        // the next step shares the connection and ends on the next acknowledgement; what it sends
        // meanwhile is read, so its writes never block
        waitFor(() -> second.progress > 0.5f);
        // The second ack ends the second step. The wait keeps draining fromApp so that the app's
        // writes cannot fill the pipe while the run ends.
        toApp.write("SYNC ACK\n".getBytes());
        waitFor(() -> fromApp.skip(fromApp.available()) >= 0 && !MainActivity.getExecutor().isRunning());
        assertTrue(list.get(0).getExecTime() >= 0);

        // the peer hangs up: its connection is closed and leaves the server
        toApp.close();
        waitFor(() -> server.getNrOfConnections() == 0);
    }

    @Test
    public void synchronizeClientAcknowledgesThePairedDevicesRequest() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The bonded device advertises the service UUID, which the client needs in order to
        // connect to it.
        shadowOf(device).setUuids(new ParcelUuid[] { ParcelUuid.fromString(SERVICE_UUID) });
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        startWith(new UeBehaviourSynchronize());
        clickMenu(R.id.action_execute);
        waitFor(() -> fieldValue(UeBehaviourSynchronize.class, "client", null) != null);

        Object client = fieldValue(UeBehaviourSynchronize.class, "client", null);
        BluetoothSocket socket = (BluetoothSocket) fieldValue(BluetoothClient.class, "socket", client);
        // As the server side, the test sends SYNC REQ until the client's first line arrives, which
        // must be SYNC ACK.
        assertEquals("SYNC ACK", exchange(shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink(), "SYNC REQ"));
        waitFor(() -> !MainActivity.getExecutor().isRunning());

        // Reset clears the static client field and disconnects the client.
        clickMenu(R.id.action_reset);
        assertNull(fieldValue(UeBehaviourSynchronize.class, "client", null));
        assertFalse(((BluetoothClient) client).connected());
    }
}
