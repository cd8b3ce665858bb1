/*
 * Exercises the main screen's export and import menu items through their file-browser dialogs,
 * moving through real temporary folders the way a user would. Export is verified by reading the
 * written file back into a separate UeControlExecutor. Import is verified by checking that a saved
 * file's behaviours are appended to the shared list and shown in the list fragment. A file that
 * isn't a behaviour list must leave both unchanged and show a toast.
 */
package com.ericsson.uecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourFtpDownload;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.logic.UeBehaviourIterator;
import com.ericsson.uecontrol.gui.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ImportExportTest extends AppTestBase {

    /**
     * Opens the file browser from the menu, goes up from its start folder /sdcard to the root,
     * then down to the given folder, as a user would.
     */
    private AlertDialog browseTo(int menuItem, String tag, File folder) {
        // The tag must match the one the menu action uses for its dialog fragment, such as
        // "export" or "import".
        clickMenu(menuItem);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.get().getFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView list = files(dialog);
        // Entry 0 must be the root folder, so the test fails at once if the browser doesn't offer
        // it there.
        assertEquals(new File("/"), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The leading slash is dropped before splitting, so a path like /tmp/a/export yields tmp,
        // a and export instead of an empty first name.
        for (String name : folder.getAbsolutePath().substring(1).split("/")) {
            click(list, name);
        }
        return dialog;
    }

    private static void click(ListView list, String name) {
        // Rows are matched by File.getName and the first match is clicked; a missing name fails
        // the test with an AssertionError instead of clicking the wrong row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static ListView files(AlertDialog dialog) {
        // The file list is child 0 of the custom view's container; the export test reads the
        // file-name field from child 1 of the same container.
        return (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    private int shownRows() {
        // Counts the rows in the main screen's list fragment, to check that the shown list follows
        // the executor.
        return ((ListFragment) main.get().getFragmentManager().findFragmentById(R.id.behaviour_list_fragment))
                .getListAdapter().getCount();
    }

    @Test
    public void exportWritesTheListToANewFile() throws Exception {
        saveList(new UeBehaviourFtpDownload(), new UeBehaviourSleep(3000));
        startMain();
        File folder = tmp.newFolder("export");

        AlertDialog dialog = browseTo(R.id.action_export, "export", folder);
        EditText name = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
        name.setText("list.json");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A separate executor reads the file, so the check depends only on the file's content and
        // not on the app's shared list.
        UeControlExecutor exported = new UeControlExecutor();
        exported.read(new File(folder, "list.json").getAbsolutePath());
        List<UeBehaviour> list = exported.getBehaviourList();
        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof UeBehaviourFtpDownload);
        // The 3000 ms sleep is described as 3 seconds.
        assertEquals("Will sleep for 3 seconds", list.get(1).toString());
    }

    @Test
    public void importAppendsTheFilesBehaviours() throws Exception {
        saveList(new UeBehaviourSleep());
        startMain();
        File folder = tmp.newFolder("import");
        UeControlExecutor exported = new UeControlExecutor();
        exported.addBehaviour(new UeBehaviourIterator());
        exported.addBehaviour(new UeBehaviourSleep(6000));
        // The file is written with the executor's own save, so it has the format the import reads,
        // holding an iterator followed by a 6-second sleep.
        exported.save(new File(folder, "list.json").getAbsolutePath());

        AlertDialog dialog = browseTo(R.id.action_import, "import", folder);
        click(files(dialog), "list.json");
        idle();

        List<UeBehaviour> list = MainActivity.getExecutor().getBehaviourList();
        // The existing sleep stays first and the imported behaviours follow in file order, at
        // indices 1 and 2.
        assertEquals(3, list.size());
        assertTrue(list.get(1) instanceof UeBehaviourIterator);
        assertEquals("Will sleep for 6 seconds", list.get(2).toString());
        assertEquals(3, shownRows());
    }

    @Test
    public void importOfAnotherFileLeavesTheList() throws Exception {
        saveList(new UeBehaviourSleep());
        startMain();
        File folder = tmp.newFolder("import");
        FileWriter out = new FileWriter(new File(folder, "notes.txt"));
        out.write("not a behaviour list");
        out.close();

        AlertDialog dialog = browseTo(R.id.action_import, "import", folder);
        click(files(dialog), "notes.txt");
        idle();

        // The failure shows a toast, and neither the executor list nor the shown rows change.
        assertEquals("Unable to import from file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.getExecutor().getBehaviourList().size());
        assertEquals(1, shownRows());
    }
}
