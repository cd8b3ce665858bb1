/*
 * Runs the landing screen and controls one static UeControlExecutor that outlives individual
 * instances of the activity. onCreate sets up log4j and, the first time only, builds the executor
 * from preferences and either the saved behaviour file or three default behaviours. It then
 * connects the status fragment's throughput listener and the activity itself as the execution
 * listener. Menu actions start and stop runs, reset, import or export through FileBrowserDialog,
 * and write marks to the run's CSV logger. Execution callbacks update the menu, the notification
 * and the keep-screen-on flag. Preference changes are pushed into the executor and the log level
 * as they happen.
 */
package com.ericsson.uecontrol.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSleep;
import com.ericsson.uecontrol.core.behaviour.UeBehaviourSurfing;
import com.ericsson.uecontrol.core.util.CSVWriter;
import com.ericsson.uecontrol.gui.fragments.BehaviourListFragment;
import com.ericsson.uecontrol.gui.fragments.ExecNotification;
import com.ericsson.uecontrol.gui.fragments.FileBrowserDialog;
import com.ericsson.uecontrol.gui.fragments.StatusFragment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Main activity. Handles the default landing page for UeControl. Also handles controlling the execution of UeControl.
 */
public class MainActivity extends FragmentActivity 
    implements SharedPreferences.OnSharedPreferenceChangeListener, FileBrowserDialog.OnFileSelectionListener, UeControlExecutor.ExecutionListener {
	
	/**
	 * Read from the app's private files directory only when the executor is first created; import
	 * and export use paths the user picks.
	 */
	public static final String BEHAVIOUR_SAVE_FILE = "behaviour_list.json";
	/**
	 * Used both for the log4j file and as the executor's log path when "logging_path" is unset.
	 */
	public static final String DEFAULT_LOG_PATH = "/sdcard/uecontrol/";
	
	private final static Logger log = Logger.getLogger(MainActivity.class);
	/**
	 * Replaced on every onCreate, so it holds the most recently created activity; null until the
	 * first onCreate.
	 */
	private static Activity context = null;
	/**
	 * True for two seconds after the first BACK press; a second press in that window exits.
	 */
	private boolean backButtonPressed = false;
	
	/**
	 * Static so that recreating the activity, for example on rotation, reuses a running executor
	 * instead of replacing it; set back to null only when the activity is finishing.
	 */
	private static UeControlExecutor executor;
    private static int uid;
	
    // UI references
    private MenuItem action_execute;
    /**
     * Enabled only while a run is active and the "logging" preference is on.
     */
    private MenuItem action_mark;
    private BehaviourListFragment behaviourListFragment;
    private StatusFragment statusFragment;
    /**
     * True when none of the five mark texts is set; the plain mark item then records mark 0
     * itself.
     */
    private boolean defaultMark = false;
    
	/**
	 * Setup activity, load behaviours from disk. Initialise default behaviours if none found.
	 * @param savedInstanceState 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, XML defaults are applied only on the first call, so values the
        // user already saved are left as they are.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Lets changes made in SettingsActivity reach onSharedPreferenceChanged; the listener is
        // removed in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);
	    
	    uid = getApplicationInfo().uid;
	    context = this;
	    
        // Logging is configured before the executor is created, so its log lines already go to the
        // file.
        setupDebugLogging();

		// Creation and loading run only once; a recreated activity skips straight to rebinding the
		// listeners below.
		if (executor == null) {
	        log.info("Creating new instance of executor");
		    executor = new UeControlExecutor();
		    // The preference is stored as a string; parseBoolean returns true only for "true" in
		    // any case and false for anything else.
		    executor.setDeviceBasedThroughput(Boolean.parseBoolean(prefs.getString("throughput_type", "false")));
		    // parseFloat throws NumberFormatException on a non-numeric value, which would end
		    // onCreate.
		    executor.setThroughputFrequency(Float.parseFloat(prefs.getString("throughput_average_freq", "2.0")));
    
		    // Load saved state of behaviour list, otherwise create defaults
		    File input = new File(this.getFilesDir(), BEHAVIOUR_SAVE_FILE);
		    if (input.exists()) {
		        try {
    		        log.debug("Reading saved state");
    		        executor.read(input.getAbsolutePath());
		        } catch (Exception e) {
		            Toast.makeText(this, "Unable to load saved state", Toast.LENGTH_SHORT).show();
		            log.error(null, e);
                }
		    } else {
                log.debug("No saved state found, creating default behaviours");
		        // Default list: a sleep, a surfing behaviour, then a sleep built with the argument
		        // 4000.
		        executor.addBehaviour(new UeBehaviourSleep());
		        executor.addBehaviour(new UeBehaviourSurfing());
		        executor.addBehaviour(new UeBehaviourSleep(4000));
		    }
		} else {
	        log.info("Using existing executor");
		}
        
	    setContentView(R.layout.activity_main);
	    // The fragments are looked up only after setContentView. statusFragment is used on the
	    // next lines without a null check, so the layout must contain it.
	    statusFragment = (StatusFragment)getFragmentManager().findFragmentById(R.id.status_fragment);
	    behaviourListFragment = (BehaviourListFragment)getFragmentManager().findFragmentById(R.id.behaviour_list_fragment);
	    // Rebound on every creation so the executor calls this activity and fragment, not the ones
	    // that were destroyed.
	    executor.setThroughputListener(statusFragment.getThroughputListener());
        executor.setExecutionListener(this);
        // Does nothing if the menu does not exist yet; onCreateOptionsMenu repeats the call once
        // the items are found.
        updateExecutionState();
	}

    /**
     * Setup debug logging using log4j, will create a file-based logger using settings specified in the preferences.
     */
    public void setupDebugLogging() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String path = prefs.getString("logging_path", DEFAULT_LOG_PATH);
        // For example "/sdcard/logs" becomes "/sdcard/logs/", giving the file
        // "/sdcard/logs/uecontrol.log".
        if (! path.endsWith("/")) {
            path += File.separator;
        }
        
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(path + "uecontrol.log");
        // "debug" on sets the root level to DEBUG; otherwise it is WARN.
        if (prefs.getBoolean("debug", false)) {
            logConfigurator.setRootLevel(Level.DEBUG);
        } else {
            logConfigurator.setRootLevel(Level.WARN);
        }
        // Keeps org.apache loggers at ERROR whatever the root level is.
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.configure();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        log.debug("Preference changed: " + key); 
        // Only the level is changed live; a new logging_path takes effect when setupDebugLogging
        // runs again in the next onCreate.
        if (key.equals("debug")) {
            if (sharedPreferences.getBoolean("debug", false)) {
                Logger.getRootLogger().setLevel(Level.DEBUG);
                log.info("Enabling debug logging.");
            } else {
                log.info("Disabling debug logging.");
                Logger.getRootLogger().setLevel(Level.WARN);
            }
        } else if (key.equals("throughput_type")) {
            log.info("Device Throughput set to: " + sharedPreferences.getString("throughput_type", "false"));
            // The executor is null after a finishing onDestroy, so each update is guarded.
            if (executor != null) {
                executor.setDeviceBasedThroughput(Boolean.parseBoolean(sharedPreferences.getString("throughput_type", "false")));                
            }
        } else if (key.equals("throughput_average_freq")) {
            float frequency = Float.parseFloat(sharedPreferences.getString("throughput_average_freq", "2.0"));
            log.info("Device Throughput Frequency set to: " + frequency);
            if (executor != null) {
                executor.setThroughputFrequency(frequency);
            }     
            // Clears the status display and recomputes its graph length for the new frequency.
            if (statusFragment != null) {
                statusFragment.reset();
                statusFragment.updateGraphLength();                
            }
        } else if (key.startsWith("mark_")) {
            // Invalidating the menu makes onPrepareOptionsMenu recompute mark visibility and
            // defaultMark.
            log.info("Marks has changed, invalidating menu");
            invalidateOptionsMenu();
        }
    }
    
	  /**
     * Callback when the ActionBar is created.
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        action_execute = menu.findItem(R.id.action_execute);
        action_mark = menu.findItem(R.id.action_mark);
        updateExecutionState();
        return true;
    }
    
    /**
     * Callback when the options menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Show mark items only if the text is set
        MenuItem mark01  = menu.findItem(R.id.action_mark_01);
        // trim means text made only of spaces counts as unset, and the item stays hidden.
        mark01.setVisible(! prefs.getString("mark_01", "").trim().isEmpty());   
        
        MenuItem mark02  = menu.findItem(R.id.action_mark_02);
        mark02.setVisible(! prefs.getString("mark_02", "").trim().isEmpty());
       
        MenuItem mark03  = menu.findItem(R.id.action_mark_03);
        mark03.setVisible(! prefs.getString("mark_03", "").trim().isEmpty());
        
        MenuItem mark04  = menu.findItem(R.id.action_mark_04);
        mark04.setVisible(! prefs.getString("mark_04", "").trim().isEmpty());
        
        MenuItem mark05  = menu.findItem(R.id.action_mark_05);
        mark05.setVisible(! prefs.getString("mark_05", "").trim().isEmpty());
        
        // For example, if all five texts are empty, defaultMark is true and R.id.action_mark adds
        // mark 0 directly.
        defaultMark = !mark01.isVisible() && !mark02.isVisible() && !mark03.isVisible() && !mark04.isVisible() && !mark05.isVisible();
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection; items not returning here are also passed on to super
		int id = item.getItemId();
		if (id == R.id.action_execute) {
		    // The same item toggles between stop and start; updateExecutionState then sets its
		    // title.
		    if (executor.isRunning()) {
		        executor.terminate();
		    } else {
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            // The log path is read when the run starts, so changing logging settings during a
	            // run affects only the next run.
	            if (prefs.getBoolean("logging", false)) {
	                executor.setLogPath(prefs.getString("logging_path", DEFAULT_LOG_PATH));
	            } else {
	                executor.setLogPath(null);
	            }
		        executor.execute();
		    }
		    updateExecutionState();
		    return true;
		} else if (id == R.id.action_mark_01) {
            addMark(1);
        } else if (id == R.id.action_mark_02) {
            addMark(2);
        } else if (id == R.id.action_mark_03) {
            addMark(3);
        } else if (id == R.id.action_mark_04) {
            addMark(4);
        } else if (id == R.id.action_mark_05) {
            addMark(5);
        } else if (id == R.id.action_mark && defaultMark) {
            addMark(0);
        } else if (id == R.id.action_reset) {
		    // Terminate runs before reset. The fragments are then refreshed, and onResume is
		    // called directly to reload the behaviour list.
		    if (executor != null) {
		        executor.terminate();
                executor.reset();
		    }
		    if (statusFragment != null) {
		        statusFragment.reset();
		    }
		    if (behaviourListFragment != null) {
		        behaviourListFragment.onResume();
		    }
		    updateExecutionState();
        } else if (id == R.id.action_edit) {
            // Editing is refused while a run is active.
            if (! executor.isRunning()) {
                Intent intent = new Intent(this, EditActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Stop execution to edit behaviours", Toast.LENGTH_SHORT).show();
            }
            return true;
		} else if (id == R.id.action_import) {
		    // Call file-browser to import a new set of behaviours
            FileBrowserDialog browser = FileBrowserDialog.newInstance("/sdcard", FileBrowserDialog.BrowserMode.SELECT_FILE);
            // The tag "import" or "export" comes back as the tag argument of onFileSelection and
            // decides whether the file is read or saved.
            browser.show(getFragmentManager(), "import");
		} else if (id == R.id.action_export) {
		    // Call file-browser to export current behaviours
            FileBrowserDialog browser = FileBrowserDialog.newInstance("/sdcard", FileBrowserDialog.BrowserMode.NEW_FILE);
            browser.show(getFragmentManager(), "export");
		} else if(id == R.id.action_history) {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
            return true;
	    } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
		// Reached by the mark, reset, import and export branches and by unknown items, which also
		// go to super after any handling here.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 *  Add a mark or comment to the currently running csv logger
	 */
	private void addMark(int mark_id) {
	    // Marks are recorded only while the executor has a CSV logger. Otherwise the selection is
	    // ignored with no toast.
	    // Read once, as the logger is cleared when the run ends.
	    CSVWriter csvLogger = executor.getCsvLogger();
	    if(csvLogger != null) {
    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	    // For example, mark 3 with text "handover" gives "--- Mark 03 --- handover"; for mark
    	    // 0 the text is read from key "mark_00".
    	    String comment = "--- Mark 0" + mark_id +" --- " + prefs.getString("mark_0"+mark_id, ""); 
    	    log.info(comment);
    	    csvLogger.addComment(comment);
    	    Toast.makeText(this, "Mark 0"+mark_id+" added to log", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Callback when file selection complete (import/export). 
	 */
    @Override
    public void onFileSelection(String tag, File file) {
        try {
            if (tag.equals("import")) {
                executor.read(file.getAbsolutePath());
                if (behaviourListFragment != null) {
                    // The list fragment is reloaded so it shows what was imported.
                    behaviourListFragment.onResume();
                }
            } else if (tag.equals("export")) {
                executor.save(file.getAbsolutePath());
            }
        } catch (Exception e) {
            // The message is chosen from the tag, so a failed export says export and any other
            // failure says import.
            String msg = "Unable to import from file";
            if (tag.equals("export")) {
                msg = "Unable to export to file";
            }
            log.error(msg + ": " + file.getAbsolutePath(), e);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    /** 
     * Updates the execute menu item based on the executor's current state. 
     */
    private void updateExecutionState() {
        // Before the menu exists there is no item to update, so nothing happens.
        if (action_execute != null) {
            if (executor.isRunning()) {
                executionStarted();
            } else {
                executionStopped();
            }
        }
    }
    
    /**
     * Called when the executor starts running.
     */
    @Override
    public void executionStarted() {
        if (action_execute != null) {
            // Posted with runOnUiThread so this listener method can be called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    action_execute.setTitle(R.string.action_stop);
                    ExecNotification.create();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // The mark menu is enabled only when the "logging" preference is on.
                    if (action_mark != null && prefs.getBoolean("logging", false)) {
                        action_mark.setEnabled(true);                        
                    }
                    // Keeps the screen awake for the run only if the "screen_on" preference is
                    // set.
                    if(prefs.getBoolean("screen_on", false)) {
                        // Keep screen on
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    }

    /**
     * Called when the executor is stopped.
     */
    @Override
    public void executionStopped() {
        if (action_execute != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (action_execute != null) {
                        action_execute.setTitle(R.string.action_run);
                    }
                    ExecNotification.dismiss();
                    if (action_mark != null) {
                        action_mark.setEnabled(false);
                    }
                    // Cleared every time, whether or not the flag was added at start.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                 
                }
            });
        }
    }
    
    @Override
    public void onBackPressed() {
        // A second BACK press within 2000 ms goes to the default handling; otherwise the first
        // press only arms the window.
        if (backButtonPressed) {
            super.onBackPressed();
        } else {
            backButtonPressed = true;
            Toast.makeText(this, "Press BACK again to Exit", Toast.LENGTH_SHORT).show();
            // Posted to a Handler created on the calling thread, which clears the flag after 2000
            // ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButtonPressed = false;
                }
            }, 2000);
        }
    }
    
    @Override
    protected void onDestroy() {
        // isFinishing tells a real exit from a configuration change. Only on exit is the run
        // stopped without blocking and the executor dropped, so a later onCreate builds a new one.
        if (executor != null && isFinishing()) {
            executor.terminateNonBlock();
            executor.reset();
            executor = null;
        }
        // Balances the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
	
	/**
	 * @return current executor instance
	 */
	public static UeControlExecutor getExecutor() {
	    // Null before the first onCreate and after a finishing onDestroy.
	    return executor;
	}
	
	/**
	 * @return currently running user id
	 */
	public static int getUID() {
	    // Zero until onCreate has stored the application's uid.
	    return uid;
	}
	
	/**
	 * "Cheat static" to give access to static "this" context, IE activity Context. 
	 * @return this as an Activity
	 */
	public static Activity getContext() {
	    // Null until the first onCreate; after that it is the activity most recently created.
	    return context;
	}
}
