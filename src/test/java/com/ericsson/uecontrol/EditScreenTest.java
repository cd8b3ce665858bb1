/*
 * Drives the behaviour editor screen under Robolectric through its options menu, list rows and
 * dialogs, then checks both the shared list returned by MainActivity.getExecutor() and the rows
 * the editor renders. Each test seeds a list with saveList, starts the main screen and only then
 * the editor, so behaviours() reads the same executor list the editor changes. The helpers build
 * the options menu by hand, find dialogs by their fragment tag and pair each configurator label
 * with its input field. Every action that posts work is followed by idle() before asserting, so
 * queued UI updates have run.
 */
package com.ericsson.uecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourFtpUpload;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSurfing;
import com.ericsson.uecontrol.core.logic.UeBehaviourIterator;
import com.ericsson.uecontrol.gui.EditActivity;
import com.ericsson.uecontrol.gui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class EditScreenTest extends AppTestBase {
    /**
     * Controller of the editor created by startEdit; clickEditMenu, list and dialog all read the
     * activity from it, so startEdit must run first in each test.
     */
    private ActivityController<EditActivity> edit;

    private EditActivity startEdit() {
        // setup() takes the activity through create, start and resume; idle then runs posted
        // main-looper work before the caller inspects the screen.
        edit = Robolectric.buildActivity(EditActivity.class).setup();
        idle();
        return edit.get();
    }

    private void clickEditMenu(int id) {
        // No real options menu is shown in the test, so a fresh MenuBuilder is filled through
        // onCreateOptionsMenu and the item with the given id is passed straight to
        // onOptionsItemSelected.
        MenuBuilder editMenu = new MenuBuilder(edit.get());
        edit.get().onCreateOptionsMenu(editMenu);
        edit.get().onOptionsItemSelected(editMenu.findItem(id));
        idle();
    }

    private ListView list() {
        return (ListView) edit.get().findViewById(android.R.id.list);
    }

    private List<UeBehaviour> behaviours() {
        return MainActivity.getExecutor().getBehaviourList();
    }

    private AlertDialog dialog(String tag) {
        // Dialogs live in DialogFragments found by tag; if no fragment with that tag was shown,
        // the call on the null fragment throws NullPointerException.
        return (AlertDialog) ((DialogFragment) edit.get().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The dialog's input fields with their labels, in the order shown. */
    private List<EditText> fields(AlertDialog dialog, List<String> labels) {
        // The custom view's first child wraps a container whose children alternate label, input,
        // label, input; the walk depends on exactly this nesting.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        layout = (ViewGroup) layout.getChildAt(0);
        List<EditText> inputs = new ArrayList<EditText>();
        // Stepping by two pairs child i, a TextView label, with child i+1, its EditText; for
        // example, five fields give ten children, read at indices 0, 2, 4, 6 and 8.
        for (int i = 0; i < layout.getChildCount(); i += 2) {
            // The labels list is appended to, not cleared, so callers pass a fresh list.
            labels.add(((TextView) layout.getChildAt(i)).getText().toString());
            inputs.add((EditText) layout.getChildAt(i + 1));
        }
        return inputs;
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time both come from the uptime clock the framework uses for input;
        // the final 0 is the meta state, meaning no modifier keys are held.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void editOpensOnlyWhileNothingRuns() throws Exception {
        // A 20-second sleep keeps the executor running through the second edit attempt.
        saveList(new UeBehaviourSleep(20000));
        MainActivity activity = startMain();
        clickMenu(R.id.action_edit);
        // The editor launch is checked through the queued intent instead of actually starting the
        // activity.
        assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once a run is going, the edit item shows a toast and queues no activity.
        clickMenu(R.id.action_execute);
        clickMenu(R.id.action_edit);
        assertEquals("Stop execution to edit behaviours", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addOffersEveryBehaviourAndCancelAddsNothing() throws Exception {
        saveList(new UeBehaviourSleep());
        startMain();
        startEdit();

        clickEditMenu(R.id.action_add);
        AlertDialog selector = dialog("behaviour_selector");
        ListView choices = selector.getListView();
        // The selector offers exactly one entry per string in R.array.behaviours.
        assertEquals(app.getResources().getStringArray(R.array.behaviours).length, choices.getAdapter().getCount());
        // The entry is found by its label rather than by a fixed position, so reordering the array
        // doesn't break the test.
        int ftpUpload = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("FTP Upload".equals(choices.getAdapter().getItem(i).toString())) {
                ftpUpload = i;
            }
        }
        // Clicking an item only selects it; the behaviour is appended when the positive button is
        // pressed, at the end of the list, which is index 1 after the single sleep.
        choices.performItemClick(null, ftpUpload, ftpUpload);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, behaviours().size());
        assertTrue(behaviours().get(1) instanceof UeBehaviourFtpUpload);
        assertEquals("FTP Upload", rowText(list(), 1, R.id.title));

        clickEditMenu(R.id.action_add);
        selector = dialog("behaviour_selector");
        // Selecting an entry and then pressing the negative button must leave the count at 2.
        selector.getListView().performItemClick(null, 0, 0);
        selector.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, behaviours().size());
    }

    @Test
    public void configureSavesOrCancels() throws Exception {
        saveList(new UeBehaviourFtpUpload(), new UeBehaviourSleep(2000));
        startMain();
        startEdit();

        // Row 0 is the FTP upload, so this click opens its configurator.
        list().performItemClick(null, 0, 0);
        idle();
        AlertDialog configure = dialog("behaviour_configurator");
        List<String> labels = new ArrayList<String>();
        List<EditText> inputs = fields(configure, labels);
        assertEquals("Host", labels.get(0));
        assertEquals("Remote Path", labels.get(1));
        // The size field is the fifth input; the labels at indices 2 and 3 aren't checked.
        assertEquals("Random data Size(Bytes) or Local File Path", labels.get(4));
        inputs.get(0).setText("ftp.example.net:2121");
        // 2048 bytes appears in the row as 2.0 KB, which is 2048 / 1024.
        inputs.get(4).setText("2048");
        configure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        UeBehaviourFtpUpload upload = (UeBehaviourFtpUpload) behaviours().get(0);
        assertEquals("ftp.example.net:2121", upload.getHost());
        assertEquals("Will upload 2.0 KB of random data.", rowText(list(), 0, R.id.description));

        // Editing the sleep and then cancelling must keep it at 2000 ms, still described as 2
        // seconds.
        list().performItemClick(null, 1, 1);
        idle();
        configure = dialog("behaviour_configurator");
        inputs = fields(configure, new ArrayList<String>());
        // The field is prefilled with the current value in milliseconds.
        assertEquals("2000", inputs.get(0).getText().toString());
        inputs.get(0).setText("9000");
        configure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Will sleep for 2 seconds", rowText(list(), 1, R.id.description));

        // Confirming 5000 ms updates both the behaviour and its row text to 5 seconds.
        list().performItemClick(null, 1, 1);
        idle();
        configure = dialog("behaviour_configurator");
        fields(configure, new ArrayList<String>()).get(0).setText("5000");
        configure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Will sleep for 5 seconds", rowText(list(), 1, R.id.description));
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        saveList(new UeBehaviourSleep(), new UeBehaviourSurfing());
        startMain();
        startEdit();
        // Clear must empty both the executor list and the editor's adapter.
        clickEditMenu(R.id.action_clear);
        assertEquals(0, behaviours().size());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void dragMovesAndSwipeRemovesRows() throws Exception {
        // Three behaviours are used so that, after the swap and the swipe, two remain and the
        // iterator has moved up to row 1.
        saveList(new UeBehaviourSleep(), new UeBehaviourSurfing(), new UeBehaviourIterator());
        startMain();
        startEdit();
        UeBehaviour sleep = behaviours().get(0);
        UeBehaviour surfing = behaviours().get(1);
        ListView list = list();
        // Child 0 is the first visible row; all coordinates are relative to the ListView, because
        // touch dispatches to the list itself.
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.draggable);
        // The x coordinate is the handle's horizontal centre in list coordinates: the row's left
        // edge plus the handle's left offset within the row plus half the handle's width.
        float handleX = first.getLeft() + handle.getLeft() + handle.getWidth() / 2f;

        // Pressing at row 0's centre, moving to row 1's centre and releasing there swaps the first
        // two rows; assertSame then checks that the same objects moved.
        touch(list, MotionEvent.ACTION_DOWN, handleX, first.getTop() + first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, handleX, list.getChildAt(1).getTop() + first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, handleX, list.getChildAt(1).getTop() + first.getHeight() / 2f);
        idle();
        assertSame(surfing, behaviours().get(0));
        assertSame(sleep, behaviours().get(1));
        assertEquals("Surfing", rowText(list, 0, R.id.title));

        // After the swap, row 1 holds the sleep, and a horizontal swipe across its centre by half
        // the list width removes it.
        float y = list.getChildAt(1).getTop() + first.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The pointer moves a quarter and then half of the list width, in two steps rather than
        // one jump.
        touch(list, MotionEvent.ACTION_MOVE, x + list.getWidth() / 4f, y);
        touch(list, MotionEvent.ACTION_MOVE, x + list.getWidth() / 2f, y);
        touch(list, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y);
        idle();
        assertEquals(2, behaviours().size());
        assertSame(surfing, behaviours().get(0));
        assertEquals("Iterator", rowText(list, 1, R.id.title));
    }

    @Test
    public void leavingSavesTheListForTheNextStart() throws Exception {
        saveList(new UeBehaviourSleep());
        startMain();
        startEdit();
        UeBehaviourFtpUpload upload = new UeBehaviourFtpUpload();
        // The upload is added directly to the executor, not through the menu, and is then
        // configured through its row at index 1.
        MainActivity.getExecutor().addBehaviour(upload);
        list().performItemClick(null, 1, 1);
        idle();
        AlertDialog configure = dialog("behaviour_configurator");
        fields(configure, new ArrayList<String>()).get(0).setText("ftp.example.net");
        configure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pausing, stopping and destroying the editor is the path of leaving the screen that this
        // test relies on to persist the list.
        edit.pause().stop().destroy();

        // After main is finished and started again, the checks expect the persisted list: the
        // unchanged sleep and the upload with its new host.
        finishMain();
        startMain();
        assertEquals(2, behaviours().size());
        assertTrue(behaviours().get(0) instanceof UeBehaviourSleep);
        assertEquals("Will sleep for 2 seconds", behaviours().get(0).toString());
        assertEquals("ftp.example.net", ((UeBehaviourFtpUpload) behaviours().get(1)).getHost());
    }
}
