/*
 * Checks the main screen's run and stop cycle: the execute item's title, the ongoing notification,
 * per-row progress and timing, live throughput with reset, and how list rows follow behaviour
 * events. Each test observes the shared UeControlExecutor from MainActivity.getExecutor()
 * directly. waitFor polls for executor states that are reached later, and idle then applies the UI
 * updates that were posted.
 */
package com.ericsson.uecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.util.StringUtil;
import com.ericsson.uecontrol.gui.MainActivity;
import com.jjoe64.graphview.GraphPoints;
import com.jjoe64.graphview.GraphView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;

public class MainScreenTest extends AppTestBase {

    /**
     * The title of the execute item switches between Run and Stop.
     */
    private String runTitle() {
        return menu.findItem(R.id.action_execute).getTitle().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void runAndStopTheList() throws Exception {
        // The 300 ms sleep ends quickly and hands over to the 20-second one, which is still
        // running when the test stops the run.
        saveList(new UeBehaviourSleep(300), new UeBehaviourSleep(20000));
        startMain();
        final UeControlExecutor executor = MainActivity.getExecutor();
        final UeBehaviour first = executor.getBehaviourList().get(0);

        clickMenu(R.id.action_execute);
        assertTrue(executor.isRunning());
        assertEquals("Stop", runTitle());
        // The run's notification carries FLAG_ONGOING_EVENT, so the user can't dismiss it while
        // the run goes on.
        Notification notification = notifications().getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.progress).getVisibility());

        // Waits until the first sleep has ended and recorded a positive time; idle then lets the
        // row refresh before it is read.
        waitFor(() -> executor.getRunningBehaviour() != first && first.getExecTime() > 0);
        idle();
        TextView time = (TextView) row(0).findViewById(R.id.time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The row shows the recorded time as formatted by StringUtil.getTimeString.
        assertEquals(StringUtil.getTimeString(first.getExecTime()), time.getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.progress).getVisibility());

        clickMenu(R.id.action_execute);
        assertFalse(executor.isRunning());
        assertEquals("Run", runTitle());
        assertEquals(0, notifications().size());
    }

    @Test
    public void runWithEmptyListEndsAtOnce() throws Exception {
        // With no behaviours saved, execute starts and ends at once and leaves no notification.
        saveList();
        startMain();
        clickMenu(R.id.action_execute);
        assertFalse(MainActivity.getExecutor().isRunning());
        assertEquals("Run", runTitle());
        assertEquals(0, notifications().size());
    }

    @Test
    public void liveThroughputAndReset() throws Exception {
        prefs.edit().putString("throughput_type", "true").commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        saveList(new UeBehaviourSleep(20000));
        startMain();
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        clickMenu(R.id.action_execute);

        // 1000 bytes down and 500 up every 100 ms tick, averaged over 500 ms (2 updates a second)
        TextView down = (TextView) status(R.id.down_speed);
        // The loop runs at most 20 ticks, which is 2 seconds, and stops at the first displayed
        // value.
        for (int tick = 1; tick <= 20 && down.getText().length() == 0; tick++) {
            ShadowTrafficStats.setTotalRxBytes(tick * 1000);
            ShadowTrafficStats.setTotalTxBytes(tick * 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Down: 1000 bytes per 100 ms is 10000 bytes a second, or 80000 b/s; up: 500 bytes per
        // tick gives 40000 b/s.
        assertEquals(StringUtil.getBitThroughputString(80000), down.getText().toString());
        assertEquals(StringUtil.getBitThroughputString(40000), ((TextView) status(R.id.up_speed)).getText().toString());
        assertEquals("LTE", ((TextView) status(R.id.rat_type)).getText().toString());
        GraphView graph = (GraphView) ((ViewGroup) status(R.id.graph)).getChildAt(0);
        // Stopping at the first update leaves exactly one point in the RX series.
        assertEquals(1, GraphPoints.values(graph, 0).size());

        // Reset clears the speed and RAT texts and empties the graph, checked here on series 1,
        // the TX series.
        clickMenu(R.id.action_reset);
        assertEquals("", ((TextView) status(R.id.down_speed)).getText().toString());
        assertEquals("", ((TextView) status(R.id.rat_type)).getText().toString());
        assertEquals(0, GraphPoints.values(graph, 1).size());
    }

    @Test
    public void resetStopsAndStartsAgainAtTheFirstBehaviour() throws Exception {
        saveList(new UeBehaviourSleep(100), new UeBehaviourSleep(20000));
        startMain();
        final UeControlExecutor executor = MainActivity.getExecutor();
        final UeBehaviour first = executor.getBehaviourList().get(0);
        final UeBehaviour second = executor.getBehaviourList().get(1);
        clickMenu(R.id.action_execute);
        // Waits until the 100 ms sleep has handed over to the second behaviour.
        waitFor(() -> executor.getRunningBehaviour() == second);

        clickMenu(R.id.action_reset);
        assertFalse(executor.isRunning());
        assertEquals("Run", runTitle());
        // Reset sets the exec time of both behaviours to -1, including the one that had already
        // finished.
        assertEquals(-1, first.getExecTime());
        assertEquals(-1, second.getExecTime());

        clickMenu(R.id.action_execute);
        // The next run begins again at the first behaviour, not where the last run stopped.
        assertSame(first, executor.getRunningBehaviour());
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewBehaviour() throws Exception {
        saveList(new UeBehaviourSleep(100), new UeBehaviourSleep(200));
        startMain();
        UeBehaviour first = MainActivity.getExecutor().getBehaviourList().get(0);
        ListView list = behaviourList();
        // The row is created with no convertView and attached to the content view, so the test
        // holds a view it can later pass back as a convertView.
        View row = list.getAdapter().getView(0, null, list);
        ((ViewGroup) main.get().findViewById(android.R.id.content)).addView(row);
        // The listener that the adapter set for this row is read from the private execListener
        // field by reflection, so the test can fire events as the behaviour would.
        UeBehaviour.BehaviourExecutionListener rowListener =
                (UeBehaviour.BehaviourExecutionListener) fieldValue(UeBehaviour.class, "execListener", first);
        // An exception event makes the row's warning visible.
        rowListener.exception(new Exception());
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.warning).getVisibility());

        // scrolled, the row shows the second behaviour and the first one's events leave it alone
        list.getAdapter().getView(1, row, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.warning).getVisibility());
        // The first behaviour's old listener fires again and must not change the rebound row.
        rowListener.exception(new Exception());
        idle();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.warning).getVisibility());
    }
}
