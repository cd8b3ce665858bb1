/*
 * Covers CSV throughput logging, marks, the history screen and the settings screen, driven through
 * the main screen's menu and the shared preferences. Each test first sets external storage to
 * mounted. The main looper is advanced by explicit spans with idleFor, so periodic throughput and
 * logging work fires a predictable number of times. Logs are found in logDir by their .csv suffix,
 * and the history test writes its own files there with the same header the logger produces.
 */
package com.ericsson.uecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.util.StringUtil;
import com.ericsson.uecontrol.gui.HistoryActivity;
import com.ericsson.uecontrol.gui.MainActivity;
import com.ericsson.uecontrol.gui.SettingsActivity;
import com.jjoe64.graphview.GraphPoints;
import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

public class LoggingHistorySettingsTest extends AppTestBase {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given span and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private File[] csvFiles() {
        return logDir.listFiles((dir, name) -> name.endsWith(".csv"));
    }

    private void writeCsv(String name, String... rows) throws Exception {
        FileWriter out = new FileWriter(new File(logDir, name));
        // Uses the same header that loggingWritesThroughputRowsOnlyWhenOn checks: nine columns,
        // each ended by a semicolon. Rows are passed in already joined.
        out.write("Timestamp;Behaviour;RX Throughput(b/s);TX Throughput(b/s);RAT;CellIds;WIFI SSID;WIFI RSSI;Comment;\n");
        for (String row : rows) {
            out.write(row + "\n");
        }
        out.close();
    }

    private SettingsActivity openSettings() {
        clickMenu(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Only the intent is checked from the menu; the settings activity is then built
        // separately, because Robolectric records started activities without running them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void loggingWritesThroughputRowsOnlyWhenOn() throws Exception {
        // Before logging is enabled, a 1.2-second run must leave no CSV file.
        saveList(new UeBehaviourSleep(2000));
        startMain();
        clickMenu(R.id.action_execute);
        idleFor(1200);
        clickMenu(R.id.action_execute);
        assertEquals(0, csvFiles().length);

        prefs.edit().putBoolean("logging", true).commit();
        // a CDMA cell, and a moment with no active behaviour, still give rows
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
        clickMenu(R.id.action_execute);
        idleFor(1200);
        MainActivity.getExecutor().setNextBehaviour(-1);
        idleFor(300);
        clickMenu(R.id.action_execute);
        File[] files = csvFiles();
        assertEquals(1, files.length);
        // The file name embeds the start time in the form log_yyyy-MM-dd_HH-mm-ss.csv.
        assertTrue(files[0].getName().matches("log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("Timestamp;Behaviour;RX Throughput(b/s);TX Throughput(b/s);RAT;CellIds;WIFI SSID;WIFI RSSI;Comment;", lines.get(0));
        // Expects the header and at least two data rows; the second column of the first row names
        // the running behaviour.
        assertTrue(lines.size() >= 3);
        assertEquals("Sleep", lines.get(1).split(";")[1]);
    }

    @Test
    public void marksGoIntoTheNextRow() throws Exception {
        // mark_01 holds the label text for the first numbered mark.
        prefs.edit().putBoolean("logging", true).putString("mark_01", "handover").commit();
        saveList(new UeBehaviourSleep(20000));
        startMain();
        // Only marks with a label appear as menu items; mark_02 has no label.
        assertTrue(menu.findItem(R.id.action_mark_01).isVisible());
        assertFalse(menu.findItem(R.id.action_mark_02).isVisible());

        clickMenu(R.id.action_execute);
        // The generic mark item is enabled once the run has started.
        assertTrue(menu.findItem(R.id.action_mark).isEnabled());
        idleFor(600);
        clickMenu(R.id.action_mark_01);
        idleFor(600);
        // A label of a single space counts as no label, so after the menu is prepared again the
        // item is hidden.
        prefs.edit().putString("mark_01", " ").commit();
        main.get().onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_mark_01).isVisible());
        clickMenu(R.id.action_mark);
        idleFor(600);
        clickMenu(R.id.action_execute);

        List<String> lines = Files.readAllLines(csvFiles()[0].toPath());
        String comments = "";
        for (String line : lines.subList(1, lines.size())) {
            String[] columns = line.split(";");
            // String.split drops trailing empty strings, so rows with an empty comment column
            // split into fewer than nine parts, and only rows with a mark add to comments.
            if (columns.length > 8) {
                comments += columns[8] + "|";
            }
        }
        // Each mark lands in exactly one row: Mark 01 with its label, then the generic mark as
        // Mark 00 with nothing after its prefix.
        assertEquals("--- Mark 01 --- handover|--- Mark 00 --- |", comments);
    }

    @Test
    public void historyGraphsTheLogsNewestFirst() throws Exception {
        // Writes two valid logs with three rows and with two rows, plus one whose throughput
        // columns aren't numbers.
        writeCsv("log_2026-01-01_10-00-00.csv", "10:00:00.000;Sleep;1000;500;LTE;1;n/a;n/a;;",
                "10:00:00.500;Sleep;2000;600;LTE;1;n/a;n/a;;", "10:00:01.000;Sleep;3000;700;LTE;1;n/a;n/a;;");
        writeCsv("log_2026-02-01_10-00-00.csv", "10:00:00.000;Sleep;1000;500;LTE;1;n/a;n/a;;",
                "10:00:00.500;Sleep;2000;600;LTE;1;n/a;n/a;;");
        writeCsv("log_2025-12-01_10-00-00.csv", "10:00:00.000;Sleep;fast;slow;LTE;1;n/a;n/a;;");
        startMain();
        clickMenu(R.id.action_history);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();

        // Logging is not enabled yet, so the screen-level warning is visible.
        assertEquals(View.VISIBLE, history.findViewById(R.id.warning).getVisibility());
        ListView list = (ListView) history.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are ordered by the timestamp in the file name, newest first: the two-row log, then
        // the three-row log, then the oldest, which is the broken one.
        View newest = list.getChildAt(0);
        assertEquals("log_2026-02-01_10-00-00.csv", ((TextView) newest.findViewById(R.id.file_name)).getText().toString());
        GraphView graph = (GraphView) ((ViewGroup) newest.findViewById(R.id.graph)).getChildAt(0);
        // Series 0 holds the RX column values and series 1 the TX values, in row order.
        assertEquals(List.of(1000.0, 2000.0), GraphPoints.values(graph, 0));
        graph = (GraphView) ((ViewGroup) list.getChildAt(1).findViewById(R.id.graph)).getChildAt(0);
        assertEquals(List.of(500.0, 600.0, 700.0), GraphPoints.values(graph, 1));
        View broken = list.getChildAt(2);
        // A file with values that can't be parsed gets its own warning and no graph view.
        assertEquals(View.VISIBLE, broken.findViewById(R.id.warning).getVisibility());
        assertEquals(0, ((ViewGroup) broken.findViewById(R.id.graph)).getChildCount());

        prefs.edit().putBoolean("logging", true).commit();
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(View.GONE, history.findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void debugSettingSetsTheLogLevel() throws Exception {
        startMain();
        // Changing the checkbox sets the root log4j level at once: DEBUG when checked, WARN when
        // cleared.
        CheckBoxPreference debug = (CheckBoxPreference) openSettings().findPreference("debug");
        debug.setChecked(true);
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
        debug.setChecked(false);
        assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
    }

    @Test
    public void throughputSettingsReachTheExecutorAndTheGraph() throws Exception {
        saveList(new UeBehaviourSleep(200000));
        startMain();
        SettingsActivity settings = openSettings();
        ((ListPreference) settings.findPreference("throughput_type")).setValue("true");
        ((ListPreference) settings.findPreference("throughput_average_freq")).setValue("0.5");
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        clickMenu(R.id.action_execute);

        // device counters rise by 1000 bytes every 100 ms tick; one update every 2 seconds
        TextView down = (TextView) status(R.id.down_speed);
        // tick is declared outside the loop so the count reached can go into the failure message.
        int tick = 1;
        // The loop stops at the first displayed text, or after 30 ticks, which is 3 seconds.
        for (; tick <= 30 && down.getText().length() == 0; tick++) {
            ShadowTrafficStats.setTotalRxBytes(tick * 1000);
            idleFor(100);
        }
        // More than 20 ticks means the text didn't appear within the first 2 seconds; because tick
        // is incremented after its last idle, an update right after 20 ticks leaves it at 21.
        assertTrue("updated after " + tick + " ticks", tick > 20);
        // 1000 bytes per 100 ms is 10000 bytes a second, times 8 gives 80000 b/s.
        assertEquals(StringUtil.getBitThroughputString(80000), down.getText().toString());

        // the graph keeps 60 seconds of updates: 30 at 0.5 a second
        idleFor(70000);
        // 70 seconds runs past the 60-second window, so the series must have been trimmed to
        // exactly 30 points.
        GraphView graph = (GraphView) ((ViewGroup) status(R.id.graph)).getChildAt(0);
        assertEquals(30, GraphPoints.values(graph, 0).size());
    }

    @Test
    public void screenOnKeepsTheScreenOnWhileRunning() throws Exception {
        prefs.edit().putBoolean("screen_on", true).commit();
        saveList(new UeBehaviourSleep(20000));
        startMain();
        clickMenu(R.id.action_execute);
        // The keep-screen-on flag is set on the main window when the run starts and cleared when
        // it stops.
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        clickMenu(R.id.action_execute);
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
