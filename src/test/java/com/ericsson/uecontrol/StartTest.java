/*
 * Checks what the main screen shows on startup in three cases: the default behaviour list when
 * nothing is saved, a list restored from the save file, and an empty list with a short toast when
 * the save file does not hold a list. Each test starts the main activity through the base class
 * and reads the list rows by index and view id.
 */
package com.ericsson.uecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Toast;

import com.ericsson.uecontrol.core.behaviour.UeBehaviourFtpDownload;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.gui.MainActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void startsWithDefaultList() {
        MainActivity activity = startMain();
        ListView list = behaviourList();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sleep", rowText(list, 0, R.id.title));
        assertEquals("Surfing", rowText(list, 1, R.id.title));
        assertEquals("Sleep", rowText(list, 2, R.id.title));
        // The sleep's description shows whole seconds. Here 4 seconds, and the saved 7000 ms sleep
        // in the next test reads as 7 seconds.
        assertEquals("Will sleep for 4 seconds", rowText(list, 2, R.id.description));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.status_fragment).getView());
    }

    @Test
    public void startsWithSavedList() throws Exception {
        // The list is saved before the activity starts, so that startup loads it instead of the
        // default three rows.
        saveList(new UeBehaviourFtpDownload(), new UeBehaviourSleep(7000));
        startMain();
        ListView list = behaviourList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("FTP Download", rowText(list, 0, R.id.title));
        assertEquals("Will sleep for 7 seconds", rowText(list, 1, R.id.description));
    }

    @Test
    public void startsDespiteBrokenSavedList() throws Exception {
        // The file holds valid JSON, but it is an object and not a list. The app must still start,
        // with an empty list.
        FileWriter out = new FileWriter(new File(app.getFilesDir(), MainActivity.BEHAVIOUR_SAVE_FILE));
        out.write("{\"not\": \"a list\"}");
        out.close();

        startMain();
        assertEquals("Unable to load saved state", ShadowToast.getTextOfLatestToast());
        // The failure is reported with a short toast, not a long one.
        assertTrue(ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_SHORT);
        assertEquals(0, behaviourList().getAdapter().getCount());
    }
}
