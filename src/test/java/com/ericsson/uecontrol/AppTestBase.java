package com.ericsson.uecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.core.logic.UeBehaviourStop;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.gui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does, with its log folder in a temporary folder, and
 * finishes it after each test so the next one starts with a new executor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected SharedPreferences prefs;
    protected File logDir;
    protected ActivityController<MainActivity> main;
    protected Menu menu;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        logDir = tmp.newFolder("logs");
        prefs.edit().putString("logging_path", logDir.getAbsolutePath() + "/").commit();
    }

    @After
    public void finishMain() {
        if (main != null) {
            if (MainActivity.getExecutor() != null) {
                MainActivity.getExecutor().terminate();
            }
            main.get().finish();
            main.pause().stop().destroy();
            idle();
            main = null;
        }
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // the menu as the action bar builds it
        menu = new MenuBuilder(main.get());
        main.get().onCreateOptionsMenu(menu);
        main.get().onPrepareOptionsMenu(menu);
        return main.get();
    }

    /**
     * Saves the list where MainActivity loads it from at its start.
     */
    protected void saveList(UeBehaviour... behaviours) throws Exception {
        UeControlExecutor executor = new UeControlExecutor();
        for (UeBehaviour behaviour : behaviours) {
            executor.addBehaviour(behaviour);
        }
        executor.save(new File(app.getFilesDir(), MainActivity.BEHAVIOUR_SAVE_FILE).getAbsolutePath());
    }

    /**
     * Starts MainActivity with the given list, followed by a Stop so that a run ends after one
     * pass, and gives the executor's copies of the behaviours.
     */
    protected List<UeBehaviour> startWith(UeBehaviour... behaviours) throws Exception {
        List<UeBehaviour> list = new ArrayList<UeBehaviour>(Arrays.asList(behaviours));
        list.add(new UeBehaviourStop());
        saveList(list.toArray(new UeBehaviour[list.size()]));
        startMain();
        return MainActivity.getExecutor().getBehaviourList();
    }

    /**
     * Runs the list from the menu until it has stopped.
     */
    protected void runOnce() throws Exception {
        clickMenu(R.id.action_execute);
        waitFor(() -> !MainActivity.getExecutor().isRunning());
        idle();
    }

    /**
     * Sets the behaviour's field that carries the given @Configurable label, as the configure
     * dialog does.
     */
    protected static <T extends UeBehaviour> T configure(T behaviour, String label, Object value) throws Exception {
        for (Class<?> c = behaviour.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Configurator.Configurable configurable = field.getAnnotation(Configurator.Configurable.class);
                if (configurable != null && configurable.value().equals(label)) {
                    field.setAccessible(true);
                    field.set(behaviour, value);
                    return behaviour;
                }
            }
        }
        throw new AssertionError("No field " + label);
    }

    /**
     * Reads a private field of the given class; owner is null for a static field.
     */
    protected static Object fieldValue(Class<?> clazz, String name, Object owner) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Listens to a behaviour in place of its row and keeps the exceptions it reports.
     */
    protected static class Recorder implements UeBehaviour.BehaviourExecutionListener {
        public final List<Exception> exceptions = new CopyOnWriteArrayList<Exception>();
        public volatile float progress;
        public volatile int started;

        public void executionStarted() {
            started++;
        }

        public void executionEnded(long timeTaken) {
        }

        public void executionStopped() {
        }

        public void progressChanged(float progress) {
            this.progress = progress;
        }

        public void exception(Exception e) {
            exceptions.add(e);
        }
    }

    protected static Recorder record(UeBehaviour behaviour) {
        Recorder recorder = new Recorder();
        behaviour.setExecutionListener(recorder);
        return recorder;
    }

    protected void clickMenu(int id) {
        main.get().onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most 20 seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected ListView behaviourList() {
        return ((ListFragment) main.get().getFragmentManager().findFragmentById(R.id.behaviour_list_fragment)).getListView();
    }

    /** The shown row of the main list at the position. */
    protected View row(int position) {
        ListView list = behaviourList();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected View status(int id) {
        return main.get().getFragmentManager().findFragmentById(R.id.status_fragment).getView().findViewById(id);
    }

    protected static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
